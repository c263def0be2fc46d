package app.agent

import com.altatix.agent.health.SignIn
import com.altatix.agent.runtime.acp.AcpOptions
import com.altatix.client.Json
import com.altatix.client.response.AgentModelOption
import java.nio.file.Path
import kotlin.time.Duration.Companion.seconds

/**
 * Gemini CLI over ACP. Its modes are its approval modes, models come from the
 * fixed catalog, the MCP list is read from `.gemini/config` under
 * `GEMINI_CLI_HOME` (or the home folder when that is unset or blank), and
 * sign-in is probed headlessly with the `usage --json` command.
 *
 * Sign-in: the JSON object starts at the first `{` of the output, after any
 * startup noise. A `SUCCESS` status means ready; an `error` that mentions auth,
 * signing in, logging in, credentials or being unauthorized means signed out.
 * No output, no JSON object, or anything else is reported as UNKNOWN.
 *
 * [fallbackEfforts] lists the reasoning effort levels.
 */
class GeminiAgent(
    env: Map<String, String>,
    home: Path = Path.of(env["HOME"]?.takeIf { it.isNotBlank() } ?: System.getProperty("user.home")),
    probe: HealthProbe = ProcessHealthProbe(timeout = 20.seconds),
) : AcpAgentProvider(AgentKind.GEMINI, env, probe) {

    // These ids are the Gemini CLI's approval modes.
    override val modes = listOf(
        AcpOptions.mode("default", "Default", "Asks before edits and commands, as your permission settings say."),
        AcpOptions.mode("accept-edits", "Accept edits", "Edits files in the folder without asking."),
        AcpOptions.mode("auto", "Auto", "Approves edits and safe commands; asks before irreversible actions."),
        AcpOptions.mode("plan", "Plan", "Plans carefully before it changes anything."),
    )

    override val fallbackEfforts = listOf("low", "medium", "high", "xhigh", "max")

    // A blank GEMINI_CLI_HOME falls back to home, the same as an unset one.
    override val mcpServerLister: McpServerLister =
        McpConfigReader(
            Path.of(
                env["GEMINI_CLI_HOME"]?.takeIf { it.isNotBlank() } ?: home.toString()
            ).resolve(".gemini/config"),
        )

    // Catalog models for the parsed ids; a model without a label shows its id.
    override fun parseModels(output: String): List<AgentModelOption> =
        ModelCatalog.lookup(ModelIdParser.parse(output))
            .map { AgentModelOption(it.id, it.label ?: it.id) }

    override suspend fun signIn(executable: String, probe: HealthProbe): SignIn {
        // No probe result or no output gives UNKNOWN.
        val out = probe.probe(listOf(executable, "usage", "--json"))?.output ?: return SignIn.UNKNOWN
        // The CLI may print startup lines first, so parsing starts at the first brace: noise, then
        // {...}, still parses.
        val start = out.indexOf('{')
        val root = if (start < 0) {
            null
        } else {
            // Malformed JSON becomes null, not an exception.
            runCatching { Json.mapper.readTree(out.substring(start)) }.getOrNull()
        }
        // An array or a bare value at the top is read as no answer.
        if (root == null || !root.isObject) return SignIn.UNKNOWN

        // This is checked before the error text, so SUCCESS wins even when an error is also
        // present. A missing status reads as empty.
        if (root.path("status").asString("").uppercase() == "SUCCESS") return SignIn.READY

        // Only an error that speaks of signing in counts as being signed out.
        val error = root.path("error").asString("").lowercase()
        // Substring tests on lowercased text: "Authentication failed" matches through "auth".
        return if ("auth" in error || "sign in" in error || "login" in error || "log in" in error ||
            "credential" in error || "unauthorized" in error
        ) {
            SignIn.SIGNED_OUT
        } else {
            SignIn.UNKNOWN
        }
    }
}
