package app.agent

import com.altatix.agent.AgentLaunch
import com.altatix.agent.LaunchCommand
import com.altatix.agent.ResolvedLaunch
import com.altatix.agent.health.SignIn
import com.altatix.agent.runtime.LaunchIdentity
import com.altatix.client.request.AgentLaunchRequest
import com.altatix.client.response.AgentHealthResponse
import com.altatix.client.response.AgentLaunchDefaults
import com.altatix.client.response.AgentLaunchResponse
import com.altatix.client.response.AgentMcpServerResponse
import com.altatix.client.response.AgentModeOption
import com.altatix.client.response.AgentProblem
import com.altatix.client.response.AgentProviderResponse
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.time.TimeSource

/**
 * A hub over every provider the Agent tab can drive.
 */
class AgentHub(
    private val environment: Map<String, String> = System.getenv(),
    private val home: Path,
    private val executableResolver: (String) -> String? = { name ->
        ExecutableLocator.locate(name, environment)?.toString()
    },
    enabled: Boolean = true,
    private val settings: AgentCommandStore? = null,
    private val healthProbe: HealthProbe = ProcessHealthProbe(),
    userHome: Path = Path.of(environment["HOME"]?.ifBlank { null } ?: System.getProperty("user.home")),
    val providers: List<AgentProvider> = ProviderLocator.resolveProviders(environment, userHome),
) : AutoCloseable {

    // This one cache is shared by every launch and provider response and is closed with the hub.
    private val sessions = RefreshingCache(enabled)
    // If two providers share an identifier, the later one in the list wins.
    private val providersById = providers.associateBy { it.id }
    private val launchCounter = AtomicLong()

    /** The revisions of the provider sessions cache. */
    val sessionFlow: StateFlow<Long>
        get() = sessions.revisions

    /** The position of a provider in [providers], or -1 when there is none with this identifier. */
    fun indexOf(id: String): Int = providers.indexOfFirst { it.id == id }

    /** Whether a provider with this identifier is registered. */
    fun hasProvider(id: String?) = id != null && id in providersById

    /** Find a provider by identifier, or throw an error that refuses the request. */
    fun findProvider(providerId: String): AgentProvider =
        providersById[providerId] ?: throw AgentException(
            "AGENT_BAD_PROVIDER",
            "The Agent tab does not drive “$providerId”. It drives ${providers.joinToString(", ") { it.label }}.",
        )

    /** The path to a provider's executable, or `null` when it is not on this machine. */
    fun resolveExecutable(providerId: String): String? =
        resolveLaunch(findProvider(providerId)).words?.firstOrNull()?.let(executableResolver)

    /** Report the label shown for a provider, including any user-set override. */
    fun providerLabel(providerId: String): String =
        resolveLaunch(findProvider(providerId)).label

    /**
     * Read the launch identity, or [LaunchIdentity.NONE] when the launch
     * cannot be resolved.
     */
    fun currentLaunchIdentity(providerId: String): LaunchIdentity {
        // Reading the counter before resolving means a save landing in between leaves this
        // identity on the older generation, so it reads as stale rather than as current.
        val generation = launchCounter.get()
        return runCatching {
            val provider = findProvider(providerId)
            val launch = resolveLaunch(provider)
            val executable = launch.words?.firstOrNull()?.let(executableResolver)
            launchIdentity(generation, launch.command, executable)
        }.getOrDefault(LaunchIdentity.NONE)
    }

    /**
     * Prepare the argument list and descriptor to launch a provider's agent,
     * given its working directory.
     */
    fun prepareLaunch(providerId: String, workingDirectory: Path): AgentSession {
        val provider = findProvider(providerId)

        // The launch identity is read before the launch is resolved.
        val generation = launchCounter.get()
        val launch = resolveLaunch(provider)
        val words = launch.words ?: throw AgentException(
            "AGENT_BAD_COMMAND",
            "${launch.label}'s command in Settings → Agents cannot be read: ${launch.problem}",
        )
        // Only the first word is looked up; the remaining words are passed as arguments.
        val resolved = executableResolver(words.first()) ?: throw AgentException(
            "AI_OFF",
            "${launch.label} was not found on this machine. ${provider.executable}",
        )
        // The identity uses the resolved path, so a different executable found for the same
        // command also gives a different identity.
        return DelegatingAgentClient(
            provider.buildLaunch(
                command = LaunchCommand(resolved, words.drop(1), launch.resume),
                workingDirectory = workingDirectory,
                cache = sessions,
            ),
            launchIdentity(generation, launch.command, resolved),
        )
    }

    /** Describe what starts for each provider. */
    fun describeLaunches(): List<AgentLaunchResponse> = providers.map { provider ->
        val launch = resolveLaunch(provider)
        AgentLaunchResponse(
            provider = provider.id,
            label = launch.label,
            command = launch.command,
            resumeArgs = launch.resumeArgs,
            defaults = AgentLaunchDefaults(
                label = provider.label,
                command = provider.command,
                resumeArgs = provider.resumeArgs,
            ),
            resolvedExecutable = launch.words?.firstOrNull()?.let(executableResolver),
            problem = launch.problem,
        )
    }

    /**
     * Validate, then persist, a provider's launch, and describe every launch
     * afterwards. A command that cannot be read is rejected.
     */
    suspend fun saveLaunch(request: AgentLaunchRequest): List<AgentLaunchResponse> {
        val provider = findProvider(request.provider)
        // A blank command, or one equal to the provider's default, is stored as null, so the
        // launch keeps following the default.
        val command = request.command?.trim()?.takeIf { it.isNotEmpty() && it != provider.command }
        if (command != null) {
            val words = try {
                CommandWords.split(command)
            } catch (e: Throwable) {
                throw AgentException("AGENT_BAD_COMMAND", "The command cannot be read: ${e.message}")
            }
            if (words.isEmpty() || words.first().isBlank()) {
                throw AgentException(
                    "AGENT_BAD_COMMAND",
                    "The command needs a program to start, such as `${provider.command}`.",
                )
            }
        }
        // An empty string is kept rather than dropped, so a saved empty value replaces the default
        // resume arguments with none. Only a value equal to the default becomes null.
        val resumeArgs = request.resumeArgs?.trim()?.takeIf { it != provider.resumeArgs }
        if (resumeArgs != null) {
            try {
                CommandWords.split(resumeArgs)
            } catch (e: Throwable) {
                throw AgentException("AGENT_BAD_COMMAND", "The resume arguments cannot be read: ${e.message}")
            }
        }
        val label = request.label?.trim()?.takeIf { it.isNotEmpty() && it != provider.label }
        // Bad input is rejected before the missing store is reported.
        val store = settings ?: throw AgentException(
            "AGENT_NO_SETTINGS",
            "How an agent is launched cannot be saved here.",
        )
        store.updateLaunch(provider.id, AgentLaunch(label, command, resumeArgs))

        // Invalidate every launch identity read before this save.
        launchCounter.incrementAndGet()
        return describeLaunches()
    }

    /**
     * Check every provider at once. The timeout is asked for per provider.
     */
    suspend fun checkHealth(timeoutFor: (String) -> Int): List<AgentHealthResponse> = coroutineScope {
        // The checks run concurrently but come back in provider order; a check that throws cancels
        // the others.
        providers.map { provider ->
            async { checkProvider(provider, timeoutFor(provider.id)) }
        }.awaitAll()
    }

    /**
     * List every provider's MCP servers for a working directory, in provider order.
     */
    fun listMcpServers(workingDirectory: Path): List<AgentMcpServerResponse> =
        providers.flatMap { it.mcpServerLister.servers(workingDirectory) }

    private fun resolveLaunch(provider: AgentProvider): ResolvedLaunch {
        val saved = settings?.getLaunches()?.get(provider.id) ?: AgentLaunch()
        // A blank saved label falls back to the provider's own label.
        val label = saved.label?.takeIf { it.isNotBlank() } ?: provider.label

        val customCommand = saved.command?.takeIf { it.isNotBlank() }
        val command = customCommand ?: provider.command

        // A custom command also resumes with itself; otherwise the provider's own
        // resume command is used when it has one.
        val resumeCommand =
            if (customCommand != null) command
            else provider.resumeCommand ?: command
        // Only null falls back to the default, so an empty saved value means no resume arguments.
        val resume = saved.resumeArgs ?: provider.resumeArgs

        // A split error in the command or resume arguments takes precedence; otherwise the problem
        // is set only when the command's first word is missing or blank.
        val problem = runCatching {
            CommandWords.split(command) + CommandWords.split(resume)
        }.exceptionOrNull()?.message
            ?: "No program to start.".takeIf { CommandWords.split(command).firstOrNull().isNullOrBlank() }

        return ResolvedLaunch(
            label = label,
            command = command,
            resumeCommand = resumeCommand,
            resumeArgs = resume,
            words = if (problem == null) CommandWords.split(command) else null,
            resume = if (problem == null) CommandWords.split(resumeCommand) + CommandWords.split(resume) else emptyList(),
            problem = problem,
        )
    }

    /** Provide the defaulted fields of a session definition in one call. */
    fun providerDefaults(providerId: String): Triple<String, String?, String> {
        val provider = findProvider(providerId)
        return Triple("default", null, provider.defaultMode)
    }

    /** List the modes a provider offers. */
    fun listModes(providerId: String): List<AgentModeOption> = findProvider(providerId).availableModes

    /**
     * Assemble the live picture of every provider, in provider order. The
     * working directory defaults to [home], which is created when missing.
     * [refresh] is passed on to each provider.
     */
    fun listProviders(workingDirectory: Path?, refresh: Boolean): List<AgentProviderResponse> {
        // The home directory is created only when no working directory is given.
        val directory = workingDirectory ?: home.also { Files.createDirectories(it) }
        return providers.map { provider ->
            val launch = resolveLaunch(provider)
            provider.buildResponse(resolveExecutable(provider.id), directory, sessions, refresh).copy(
                label = launch.label,
                resumeCommand = "${launch.resumeCommand} ${launch.resumeArgs}".trim(),
            )
        }
    }

    // For example, command "tool --fast" resolved to "/usr/bin/tool" gives the key "tool
    // --fast|/usr/bin/tool", and an unresolved executable puts "null" after the bar.
    private fun launchIdentity(generation: Long, command: String, executable: String?) =
        LaunchIdentity("$command|${executable}", generation)

    private suspend fun checkProvider(provider: AgentProvider, timeoutMillis: Int): AgentHealthResponse =
        coroutineScope {
            val started = TimeSource.Monotonic.markNow()
            fun elapsed() = started.elapsedNow().inWholeMilliseconds.toInt()
            // Reading settings and searching for the executable may block, so both run on the IO
            // dispatcher and can be cancelled.
            val launch = runInterruptible(Dispatchers.IO) { resolveLaunch(provider) }
            val words = launch.words ?: return@coroutineScope AgentHealthResponse(
                provider = provider.id,
                label = launch.label,
                status = "bad-command",
                problems = listOf(
                    AgentProblem("Its command cannot be read: ${launch.problem}"),
                ),
                latencyMillis = elapsed(),
            )

            val name = words.first()
            val executable = runInterruptible(Dispatchers.IO) { executableResolver(name) }
            if (executable == null) {
                // The recommended command and one the person set get different advice.
                val problem = if (name == provider.command) {
                    AgentProblem("${launch.label} is not installed on this machine.", provider.installCommand)
                } else {
                    AgentProblem("`$name` was not found on this machine. Check the command below.")
                }
                return@coroutineScope AgentHealthResponse(
                    provider = provider.id,
                    label = launch.label,
                    status = "not-installed",
                    problems = listOf(problem),
                    latencyMillis = elapsed(),
                )
            }

            // Both answers come by running the tool, so they are fetched together, each within the
            // timeout; a sign-in probe that runs out of time leaves the sign-in state unknown.
            val version = async { withTimeoutOrNull(timeoutMillis.toLong()) { versionOf(executable) } }
            val signIn = async { withTimeoutOrNull(timeoutMillis.toLong()) { provider.signIn(executable, healthProbe) } ?: SignIn.UNKNOWN }

            // The version probe keeps running while sign-in is awaited, and its result is also
            // reported for every status.
            val (status, problems) = when (signIn.await()) {
                SignIn.READY -> "ready" to emptyList<AgentProblem>()
                SignIn.SIGNED_OUT -> "signed-out" to listOf(AgentProblem("Not signed in.", provider.kind))
                SignIn.EXPIRED -> "expired" to listOf(AgentProblem("Sign-in expired.", provider.kind))
                SignIn.UNKNOWN -> {
                    // With the sign-in state unknown, an answer to `--version` is taken as proof
                    // that the tool starts.
                    val replied = version.await() != null
                    if (replied) "installed" to emptyList<AgentProblem>()
                    else "installed" to listOf(
                        AgentProblem(
                            "It did not answer. Run it once in a terminal to check that it starts.",
                            launch.command,
                        ),
                    )
                }
            }

            AgentHealthResponse(
                provider = provider.id,
                label = launch.label,
                executable = executable,
                version = version.await(),
                status = status,
                problems = problems,
                latencyMillis = elapsed(),
            )
        }

    private suspend fun versionOf(executable: String): String? {
        val answer = healthProbe.probe(listOf(executable, "--version"))
        // A missing answer or a nonzero exit code gives no version.
        return answer?.takeIf { it.exitCode == 0 }?.let { VersionExtractor.findVersion(it.output) }
    }

    override fun close() = sessions.close()
}
