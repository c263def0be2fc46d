package app.agent

import com.altatix.agent.LaunchCommand
import com.altatix.agent.health.SignIn
import com.altatix.agent.runtime.acp.AcpCatalog
import com.altatix.ai.provider.acp.AcpAgentSpec
import com.altatix.client.response.AgentModeOption
import com.altatix.client.response.AgentModelOption
import com.altatix.client.response.AgentProviderResponse
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.runBlocking

/**
 * Base for agents spoken to over the Agent Client Protocol. Modes, models and efforts come
 * from the catalog the adapter reports once a session connects, else from the curated values.
 */
abstract class AcpAgentProvider(
    private val spec: AcpAgentSpec,
    private val env: Map<String, String>,
    private val probe: HealthProbe = ProcessHealthProbe(timeout = 20.seconds),
) : PromptChoices, AgentProvider {
    override val id: String get() = spec.id
    override val label: String get() = spec.label

    protected abstract val modes: List<AgentModeOption>

    /** The ACP adapter to launch. */
    override val command: String get() = spec.command
    override val options: List<String> get() = spec.acpArgs

    override val executable: String get() = spec.install
    override val installCommand: String get() = spec.installCommand
    override val kind: String get() = spec.signInCommand

    override val resumeArgs: String get() = spec.resumeArgs
    override val resumeCommand: String get() = spec.resumeCommand
    override val installHint: String get() = "$id-cli"

    protected open val defaultModeId: String get() =
        modes.firstOrNull { it.label == "Ask before edits" }?.id ?: modes.firstOrNull()?.id ?: "default"

    protected open val fallbackEfforts: List<String> = emptyList()

    override val mcpServerLister: McpServerLister = McpServerLister { emptyList() }

    /** Modes from the connected catalog, else the curated ones, else a single default mode. */
    override val availableModes: List<AgentModeOption>
        get() = catalog?.options?.modes?.takeIf { it.isNotEmpty() } ?: modes.ifEmpty { listOf(defaultModeOption()) }

    /** Initial mode: the catalog's "Ask before edits" mode, else its current mode, else its first. */
    override val defaultMode: String get() =
        catalog?.options?.modes?.takeIf { it.isNotEmpty() }?.let { it.firstOrNull { mode -> mode.label == "Ask before edits" }?.id
            ?: catalog?.options?.currentMode ?: it.first().id }
            ?: defaultModeId

    override fun buildLaunch(command: LaunchCommand, cwd: Path, cache: RefreshingCache): AgentSession =
        AcpSession(
            provider = this,
            tool = command.path,
            cwd = cwd,
            adapter = command.args,
            resume = command.resume,
            env = env,
            onConnected = { if (rememberCatalog(cwd, it)) cache.bump() },
        )

    /** Remembers the catalog for [cwd]; true when it differs from the one stored before. */
    fun rememberCatalog(cwd: Path, catalog: AcpCatalog): Boolean {
        // put returns the previous entry, compared by equals; the first catalog for a path always
        // counts as changed. The shared fallback is replaced whatever the result.
        val changed = catalogsByPath.put(cwd.toString(), catalog) != catalog
        this.catalog = catalog
        return changed
    }

    /**
     * Keyed by the text of cwd, so two spellings of one directory are separate entries.
     */
    private val catalogsByPath = ConcurrentHashMap<String, AcpCatalog>()

    /** The most recently connected catalog, used when a path has none of its own. */
    @Volatile private var catalog: AcpCatalog? = null

    /**
     * When the parser finds no label, the id is used as the label.
     */
    protected open fun parseModels(output: String): List<AgentModelOption> =
        ModelIdParser.parse(output).map { model -> AgentModelOption(model.id, model.label ?: model.id) }

    /** Arguments that make `<tool>` print its models; null when it has none. */
    private val modelsArgs: List<String>? get() = spec.modelsArgs

    private fun probeModels(tool: String, args: List<String>): List<AgentModelOption>? =
        runBlocking {
            val r = probe.probe(listOf(tool) + args) ?: return@runBlocking null
            // A failed or timed-out probe, or a non-zero exit, yields null. An empty parse also
            // yields null, so callers fall back instead of showing no models.
            if (r.exitCode != 0) return@runBlocking null
            parseModels(r.output).takeIf { it.isNotEmpty() }
        }

    private val modelCache = ConcurrentHashMap<String, RefreshingCache.CacheEntry<List<AgentModelOption>>>()

    // Models: the connected catalog's, else the probed ones, else only the default entry
    override fun buildResponse(tool: String?, cwd: Path, cache: RefreshingCache, force: Boolean): AgentProviderResponse {
        // probe the CLI for its models only when it is installed and has a models command
        val args = modelsArgs
        // Without an installed tool or a models command, the probe cache is not refreshed, so only
        // catalog or already cached models remain.
        if (tool != null && args != null) {
            cache.refresh("$id-models", tool, cwd, modelCache, force) { probedTool, _ -> probeModels(probedTool, args) }
        }
        // Prefer the catalog connected for this exact cwd; otherwise use the last one from any
        // path.
        val catalog = catalogsByPath[cwd.toString()] ?: catalog
        val options = catalog?.options
        val adapterModels = options?.models?.takeIf { it.isNotEmpty() }
        // Adapter models win over probed ones; an empty list from either source counts as none.
        val models = adapterModels ?: modelCache[cwd.toString()]?.value?.takeIf { it.isNotEmpty() }
        val defaultModel = AgentModelOption("default", "As $label is configured", "The model in $label's own settings")
        // The "default" entry always comes first, and any model with that id from the sources is
        // dropped so it appears only once.
        val modelOptions = listOf(defaultModel) + models.orEmpty().filter { it.id != "default" }
        return AgentProviderResponse(
            id = id, label = label,
            installed = tool != null,
            executable = tool ?: "Install $label ($site), then run `$kind` once to sign in.",
            models = modelOptions,
            modelSource = if (models != null) "live" else "curated",
            efforts = options?.efforts?.takeIf { it.isNotEmpty() } ?: fallbackEfforts,
            modes = availableModes,
            defaultModel = "default",
            defaultMode = defaultMode,
            commands = catalogsByPath[cwd.toString()]?.commands.orEmpty(),
            singleSession = false,
            backend = "acp",
        )
    }

    /**
     * Sign-in state is never checked here and is always reported as unknown.
     */
    override suspend fun signIn(executable: String, probe: HealthProbe) = SignIn.UNKNOWN

    private fun defaultModeOption() =
        AgentModeOption("default", "As configured", "Asks as $label's own settings say.")

    private val site: String get() = spec.site

    companion object
}
