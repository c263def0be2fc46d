package app.agent

import com.altatix.agent.LaunchCommand
import com.altatix.agent.health.SignIn
import com.altatix.client.response.AgentModeOption
import com.altatix.client.response.AgentProviderResponse
import java.nio.file.Path

/**
 * The seam between the application and the agents it runs.
 *
 * [availableModes] lists the engine's modes, [mcpServerLister] surfaces the
 * MCP servers it has configured, and [buildLaunch] produces an [AgentSession].
 */
interface AgentProvider {

    /** the provider's id. */
    val id: String

    /** human-facing name. */
    val label: String

    /** the engine command. */
    val command: String

    /** shown in place of the executable's path when it is missing: how to install it and sign in. */
    val executable: String

    /** the command that installs this provider. */
    val installCommand: String

    /** the command that signs in to this provider. */
    val kind: String

    /** args that resume an existing engine conversation. */
    val resumeArgs: String

    /** `null` unless the provider overrides it. */
    val defaultModel: String?
        // Callers get null when the provider sets no default model.
        get() = null

    /** the program that resumes a conversation; `null` resumes with [command]. */
    val resumeCommand: String?
        get() = null

    /** how to install and sign in to this provider. */
    val installHint: String

    /** the engine's modes. */
    val availableModes: List<AgentModeOption>

    /** the id of the mode a new session starts in. */
    val defaultMode: String

    /** lister for the MCP servers this provider has configured. */
    val mcpServerLister: McpServerLister

    /**
     * Builds the session for one launch. cache comes from the caller, not from the provider.
     */
    fun buildLaunch(command: LaunchCommand, workingDirectory: Path, cache: RefreshingCache): AgentSession

    /**
     * Describes this provider for the providers list. The caller supplies the executable's path
     * (null when it is not installed), the working directory, the cache and the refresh flag.
     */
    fun buildResponse(
        executable: String?,
        cwd: Path,
        cache: RefreshingCache,
        refresh: Boolean,
    ): AgentProviderResponse

    /**
     * Signs in against executable and is judged through the same HealthProbe that health checks
     * use, so both read the same kind of probe answer.
     */
    suspend fun signIn(executable: String, probe: HealthProbe): SignIn
}
