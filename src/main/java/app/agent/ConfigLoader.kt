/*
 * Collects the model names from Codex's config.toml into a CodexConfig, giving an empty list on
 * any problem.
 */
package app.agent

import java.nio.file.Files
import java.nio.file.Path
import tools.jackson.dataformat.toml.TomlMapper

/** Reads Codex's `config.toml`, under CODEX_HOME or else `~/.codex`. */
object ConfigLoader {
    class CodexConfig(val models: List<ParsedModel>)

    private val toml = TomlMapper.builder().build()

    /** The models the file names, top-level first, then each profile's; none when it is missing or unreadable. */
    fun load(env: Map<String, String>): CodexConfig {
        /**
         * CODEX_HOME wins when it is set and not blank; otherwise .codex is taken under HOME, or
         * under the user.home property.
         */
        val home = env["CODEX_HOME"]?.takeIf { it.isNotBlank() }?.let { Path.of(it) }
            ?: Path.of(env["HOME"]?.takeIf { it.isNotBlank() } ?: System.getProperty("user.home"), ".codex")
        val file = home.resolve("config.toml")
        /**
         * A missing file, a read error or bad TOML all give an empty config.
         */
        val root = runCatching { if (Files.isRegularFile(file)) toml.readTree(Files.readString(file)) else null }
            .getOrNull() ?: return CodexConfig(emptyList())
        val top = root.path("model").asString("").takeIf { it.isNotBlank() }
            ?.let { ParsedModel(it, note = "Set in config.toml") }
        val profiles = root.path("profiles").properties().mapNotNull { (name, profile) ->
            profile.path("model").asString("").takeIf { it.isNotBlank() }?.let { ParsedModel(it, note = "Profile $name") }
        }
        /**
         * Duplicates are dropped by id and the first is kept, so a model named both at top level
         * and in a profile keeps the Set in config.toml note.
         */
        return CodexConfig(listOfNotNull(top).plus(profiles).distinctBy { it.id })
    }
}
