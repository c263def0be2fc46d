/*
 * Describes the Codex agent to the rest of the app. It checks sign-in by running the CLI's login
 * status and starts sessions. It also builds the provider response from a per-folder catalog of
 * models and skills. The catalog lives in the catalogs map, keyed by folder path. RefreshingCache
 * fills that map in the background through loadCatalog, while buildResponse and each session's
 * skill loader only read it.
 */
package app.agent

import com.altatix.agent.LaunchCommand
import com.altatix.agent.health.SignIn
import com.altatix.agent.runtime.CodexCatalog
import com.altatix.client.response.AgentCommand
import com.altatix.client.response.AgentModeOption
import com.altatix.client.response.AgentModelOption
import com.altatix.client.response.AgentProviderResponse
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

class CodexProvider(
    private val env: Map<String, String>,
    codexHome: Path,
) : AgentProvider {

    override val id = "codex"
    override val label = "Codex"

    override val command = "codex"
    override val executable = "Install the Codex CLI and run `codex login` once."
    override val installCommand = "npm install -g @openai/codex"
    override val kind = "codex login"
    override val resumeArgs = "resume"
    override val installHint = "codex-cli"
    override val defaultMode = "auto"
    override val availableModes = MODE_OPTIONS
    override val mcpServerLister = CodexServerSource(codexHome)

    /**
     * Holds one catalog entry per folder path string. Only RefreshingCache.refresh writes here;
     * readers may find no entry yet.
     */
    private val catalogs = ConcurrentHashMap<String, RefreshingCache.CacheEntry<CodexCatalog>>()

    override suspend fun signIn(executable: String, probe: HealthProbe): SignIn {
        // A null probe result yields UNKNOWN without looking at any output.
        val probed = probe.probe(listOf(executable, "login", "status")) ?: return SignIn.UNKNOWN
        val out = probed.output.lowercase()
        return when {
            // This is checked first because "not logged in" also contains "logged in". Otherwise a
            // signed-out CLI that exits 0 would be reported READY.
            out.contains("not logged in") -> SignIn.SIGNED_OUT
            probed.exitCode == 0 && out.contains("logged in") -> SignIn.READY
            else -> SignIn.UNKNOWN
        }
    }

    override fun buildLaunch(launch: LaunchCommand, path: Path, cache: RefreshingCache): AgentSession =
        CodexSession(
            codex = launch.path,
            path = path,
            extraArgs = launch.args,
            resumeSessionId = launch.resume,
            env = env,
            loadSkills = { loadSkills(path) },
        )

    override fun buildResponse(executable: String?, path: Path, cache: RefreshingCache, force: Boolean): AgentProviderResponse {
        // The refresh finishes later, so the lines below read the catalog from before it. When the
        // executable is null, nothing is refreshed.
        executable?.let { cache.refresh(id, it, path, catalogs, force, ::loadCatalog) }
        val cached = catalogs[path.toString()]?.value
        // An empty model list counts as absent, so the configured models are used.
        val live = cached?.models?.takeIf { it.isNotEmpty() }
        val configured = ConfigLoader.load(env).let { loaded ->
            loaded.models.filter { it.id != "default" }
                .map { AgentModelOption(it.id, it.label ?: it.id, it.note) }
        }
        val models = listOf(
            AgentModelOption("default", "As Codex is configured", "The model in ~/.codex/config.toml"),
        ) + (live ?: configured)

        // Efforts are merged across models in first-seen order. For example, [low, high] and
        // [high, xhigh] give [low, high, xhigh].
        val efforts = cached?.models?.flatMap { it.efforts }
            ?.distinct()?.takeIf { it.isNotEmpty() }
            ?: listOf("low", "medium", "high", "xhigh")

        return AgentProviderResponse(
            id = id,
            label = label,
            installed = executable != null,
            executable = executable ?: "Install the Codex CLI (developers.openai.com/codex), then run `codex login` once.",
            models = models,
            modelSource = if (live != null) "live" else "cli",
            efforts = efforts,
            modes = availableModes,
            defaultModel = "default",
            defaultMode = defaultMode,
            commands = CodexSession.builtinSkills() + (cached?.skills ?: emptyList()),
            backend = "codex",
        )
    }

    /**
     * Returns an empty list until a catalog exists for this path.
     */
    private fun loadSkills(path: Path): List<AgentCommand> = catalogs[path.toString()]?.value?.skills ?: emptyList()

    private fun loadCatalog(codex: String, path: Path) = CodexSession.loadCatalog(codex, env, path)

    private companion object {
        val MODE_OPTIONS = listOf(
            AgentModeOption("read-only", "Read only", "Reads and answers; asks before any edit or command."),
            AgentModeOption("ask", "Ask before edits", "Asks before edits and before commands it does not trust."),
            AgentModeOption("auto", "Approve edits", "Edits and runs commands inside the folder, sandboxed; asks to go beyond it."),
            AgentModeOption("full-access", "Full access", "No sandbox and no questions.", dangerous = true),
        )
    }
}
