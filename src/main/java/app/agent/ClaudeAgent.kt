/*
 * Presents the claude command line as an AgentProvider with a fixed list of permission modes. Each
 * ClaudeSession built by buildLaunch reports its catalog through a callback. That callback stores
 * the catalog per working directory and as the latest overall, and bumps the shared cache when a
 * directory's catalog changes. buildResponse prefers the catalog for the requested directory and
 * falls back to the latest one. It lists that catalog's models after a fixed default entry.
 */
package app.agent

import com.altatix.agent.LaunchCommand
import com.altatix.agent.health.SignIn
import com.altatix.agent.runtime.ClaudeCatalog
import com.altatix.client.response.AgentModeOption
import com.altatix.client.response.AgentModelOption
import com.altatix.client.response.AgentProviderResponse
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

/**
 * Claude Code, driven through `claude -p` with stream-json input and output. Its modes are its
 * permission modes; models and commands come from the catalog its sessions report.
 */
class ClaudeAgent(
    private val env: Map<String, String>,
    private val claudeDir: Path,
    claudeJsonFile: Path,
) : AgentProvider {

    override val id = "claude"
    override val label = "Claude"

    override val command = "claude"
    override val executable = "Install Claude Code and run `claude` once to sign in."
    override val installCommand = "npm install -g @anthropic-ai/claude-code"
    override val kind = "claude"
    override val resumeArgs = "--resume"
    override val installHint = "claude-code"
    override val defaultMode = "default"
    override val availableModes = listOf(
        AgentModeOption("plan", "Plan", "Reads and plans; changes nothing."),
        AgentModeOption("default", "Ask before edits", "Asks before edits and before commands it does not trust."),
        AgentModeOption("acceptEdits", "Accept edits", "Edits files without asking; asks before commands."),
        AgentModeOption("bypassPermissions", "Bypass permissions", "No questions.", dangerous = true),
    )
    override val mcpServerLister = ClaudeServerSource(claudeJsonFile, claudeDir)

    /**
     * Keyed by the directory's string form. catalog keeps the most recent report from any
     * directory.
     */
    private val catalogs = ConcurrentHashMap<String, ClaudeCatalog>()
    @Volatile private var catalog: ClaudeCatalog? = null

    override fun buildLaunch(command: LaunchCommand, workingDirectory: Path, cache: RefreshingCache): AgentSession =
        ClaudeSession(command.path, command.args, workingDirectory, env, claudeDir) { reported ->
            catalog = reported
            // put returns the old value, so the cache is bumped only when the new catalog is not
            // equal to the stored one, including on the first report.
            if (catalogs.put(workingDirectory.toString(), reported) != reported) cache.bump()
        }

    override fun buildResponse(
        executable: String?,
        cwd: Path,
        cache: RefreshingCache,
        refresh: Boolean,
    ): AgentProviderResponse {
        val reported = catalogs[cwd.toString()] ?: catalog
        // A reported model with id default is dropped, because a default entry is always listed
        // first. An empty remainder counts as no live models, so modelSource stays curated.
        val live = reported?.models?.filter { it.id != "default" }?.takeIf { it.isNotEmpty() }
        return AgentProviderResponse(
            id = id,
            label = label,
            installed = executable != null,
            executable = executable ?: "Install Claude Code (claude.com/claude-code), then run `claude` once to sign in.",
            models = listOf(AgentModelOption("default", "As Claude is configured", "The model in Claude's own settings")) + live.orEmpty(),
            modelSource = if (live != null) "live" else "curated",
            efforts = emptyList(),
            modes = availableModes,
            defaultModel = "default",
            defaultMode = defaultMode,
            commands = reported?.commands.orEmpty(),
            backend = "claude",
        )
    }

    /** Sign-in state is not probed for Claude. */
    override suspend fun signIn(executable: String, probe: HealthProbe) = SignIn.UNKNOWN
}
