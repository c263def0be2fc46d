/*
 * Runs one agent process over ACP and maps its JSON-RPC traffic onto AgentEventListener callbacks.
 * start opens or reuses a session through open, which connects lazily. It then sends
 * session/prompt and waits in awaitTurn until the prompt's reply settles the turn's done future,
 * or onExit fails it. Incoming messages arrive on the connection's reading thread through
 * onMessage. Updates either fill a transcript during session/load or become text, tool-call items
 * and kept changes for the current turn. Permission requests are answered automatically or handed
 * to the listener. The volatile fields are shared between the caller's thread and that reading
 * thread.
 */
package app.agent

import com.altatix.agent.runtime.AgentSettings
import com.altatix.agent.runtime.Decision
import com.altatix.agent.runtime.KeptChange
import com.altatix.agent.runtime.McpLaunch
import com.altatix.agent.runtime.acp.AcpCatalog
import com.altatix.agent.runtime.acp.AcpOptions
import com.altatix.client.request.AgentImage
import com.altatix.client.response.AgentCommand
import com.altatix.client.response.AgentItemResponse
import com.altatix.client.response.AgentModeOption
import com.altatix.client.response.AgentModelOption
import com.altatix.client.response.AgentUsageResponse
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import tools.jackson.databind.JsonNode

/**
 * A session with an agent over the Agent Client Protocol: JSON-RPC 2.0 on the agent's stdio.
 * One agent process serves one ACP session; [onConnected] gets the modes, models and commands
 * the agent reports.
 */
internal class AcpSession(
    private val provider: AcpAgentProvider,
    private val tool: String,
    private val cwd: Path,
    private val adapter: List<String>,
    private val resume: List<String>,
    private val env: Map<String, String>,
    private val onConnected: (AcpCatalog) -> Unit,
) : AgentClientBase<AcpSession.Turn>() {

    /**
     * Per-prompt state. items is keyed by toolCallId, so each later update can fall back to the
     * fields an earlier one gave.
     */
    class Turn(turnId: String, listener: AgentEventListener, val settings: AgentSettings) :
        AgentClientBase.PendingTurn(turnId, listener) {
        val items = ConcurrentHashMap<String, AgentItemResponse>()
    }

    override val workDir get() = cwd
    @Volatile private var sessionId: String? = null
    /**
     * Set from the initialize reply. It gates both canResume and whether open sends session/load.
     */
    @Volatile private var canLoad = false
    /**
     * Always replaced through copy, never changed in place. It is written by open, by
     * applySettings and by the reading thread.
     */
    @Volatile private var catalog = AcpCatalog()

    /** What the agent replayed when the session was loaded, grouped by prompt; it is not reported again. */
    @Volatile var transcript: TranscriptBuilder? = null
        private set
    /**
     * Non-null only while session/load runs. During that window onUpdate diverts every update into
     * it.
     */
    @Volatile private var loading: TranscriptBuilder? = null

    override val canResume: Boolean get() = canLoad

    /** ACP takes no follow-up while a prompt runs. */
    override fun submit(text: String, images: List<AgentImage>): Boolean = false

    /**
     * Returns false until both a connection and a session exist. Otherwise it returns true even if
     * the agent rejected a change, because applySettings swallows call failures.
     */
    override fun reconfigure(settings: AgentSettings, force: Boolean): Boolean {
        val c = conn ?: return false
        val id = sessionId ?: return false
        applySettings(c, id, settings, force)
        return true
    }

    /**
     * Returns the current session id if one is open; otherwise it connects and creates a new
     * session, sending no prompt.
     */
    override fun resolveSessionId(settings: AgentSettings, cwd: String): String =
        open(null, settings, Path.of(cwd), SilentAgentListener)

    /** The agent keeps its sessions itself, so no file is known here. */
    override fun resolveSessionPath(settings: AgentSettings, sessionId: String): String? = null

    override fun start(
        prompt: String,
        sessionId: String?,
        images: List<AgentImage>,
        settings: AgentSettings,
        cwd: String?,
        listener: AgentEventListener,
        isCancelled: () -> Boolean,
    ) {
        // An explicit cwd sets the session's directory only. The agent process is started in the
        // constructor's cwd.
        val id = open(sessionId, settings, cwd?.let(Path::of) ?: this.cwd, listener)
        // Read again after open, which may have connected. A null conn fails the start with
        // AGENT_EXITED.
        val c = conn ?: throw AgentException("AGENT_EXITED", "${provider.label} stopped")
        // Not forced, so a mode that is already current is not sent again.
        applySettings(c, id, settings, false)
        val turn = Turn(UUID.randomUUID().toString(), listener, settings)
        // Published before the prompt is sent, so that updates and permission requests arriving on
        // the reading thread find this turn.
        this.turn = turn
        // One text block carries the prompt combined with settings.tools by McpLaunch.joinHints,
        // followed by one image block per image.
        val content = listOf(mapOf("type" to "text", "text" to McpLaunch.joinHints(prompt, settings.tools))) +
            images.map { mapOf("type" to "image", "mimeType" to it.mimeType, "data" to it.data) }
        // The reply arrives asynchronously. On success, usage is reported and only then is done
        // completed. On failure, done fails with AGENT_FAILED, summarised with the connection's
        // errorText.
        c.request("session/prompt", mapOf("sessionId" to id, "prompt" to content)).whenComplete { result, error ->
            if (error != null) {
                turn.done.completeExceptionally(AgentException("AGENT_FAILED", tailSummary(c.errorText, error.cause?.message ?: error.message ?: "")))
            } else {
                usageOf(result)?.let(listener::onUsage)
                turn.done.complete(Unit)
            }
        }
        try {
            awaitTurn(turn, isCancelled)
        } finally {
            // Cleared even when the wait throws, so later permission requests get the cancelled
            // outcome and later text is dropped.
            this.turn = null
        }
    }

    override fun onTimeout(turn: Turn) {
        // A notification with no reply awaited. It is skipped when there is no session or no
        // connection.
        sessionId?.let { conn?.notify("session/cancel", mapOf("sessionId" to it)) }
    }

    /** Start the agent when needed, then create a session, or load [wanted]; returns the session id. */
    private fun open(wanted: String?, settings: AgentSettings, dir: Path, listener: AgentEventListener): String {
        // Example: with session s1 open, wanted null or s1 returns s1 at once; wanted s2 falls
        // through to load or create.
        sessionId?.let { current -> if (wanted == null || wanted == current) return current }
        // A dead process is replaced by a new connection, which also reads canLoad again.
        val c = conn?.takeIf { it.isAlive } ?: connect()
        val servers = McpLaunch.toStdioConfigs(settings.tools)
        val result = try {
            // A wanted id is loaded only if initialize advertised loadSession. Otherwise it is
            // ignored and a new session is created.
            if (wanted != null && canLoad) {
                val replayed = TranscriptBuilder()
                // Set before the call, so the updates the agent replays during the load are
                // captured rather than treated as a live turn.
                loading = replayed
                c.call("session/load", mapOf("sessionId" to wanted, "cwd" to dir.toString(), "mcpServers" to servers))
                    .also { sessionId = wanted; transcript = replayed }
            } else {
                c.call("session/new", mapOf("cwd" to dir.toString(), "mcpServers" to servers))
                    .also { sessionId = it.path("sessionId").asString() }
            }
        } catch (e: AgentException) {
            throw AgentException(e.code, tailSummary(c.errorText, e.message ?: ""))
        } finally {
            // Cleared in finally so that a failed load does not keep swallowing later updates.
            loading = null
        }
        // Both branches set sessionId before returning normally, and a failure has already thrown,
        // so the assertion holds.
        val id = sessionId!!
        // Only options are replaced here. Commands from earlier available_commands_update messages
        // stay in the catalog.
        catalog = catalog.copy(options = optionsOf(result))
        onConnected(catalog)
        listener.onSessionInfo(id, provider.label)
        return id
    }

    private fun connect(): AgentConnection {
        // The command line is tool, then adapter, then the provider's options, run in the
        // constructor's cwd with exactly env.
        val c = AgentConnection(listOf(tool) + adapter + provider.options, cwd, env, onMessage = ::onMessage, onExit = ::onExit)
        conn = c
        val init = try {
            c.call("initialize", mapOf(
                "protocolVersion" to 1,
                "clientCapabilities" to mapOf("fs" to mapOf("readTextFile" to false, "writeTextFile" to false), "terminal" to false),
            ))
        } catch (e: Exception) {
            // Any failure, including the 60 s call timeout, closes the session before it is
            // rethrown as AGENT_START_FAILED.
            close()
            throw AgentException("AGENT_START_FAILED", tailSummary(c.errorText, "${provider.label} did not start: ${e.message}"))
        }
        // Counts as false when the agent omits the capability.
        canLoad = init.path("agentCapabilities").path("loadSession").asBoolean(false)
        return c
    }

    private fun onExit() {
        val c = conn
        // Fails the active turn's done future, if there is one. With no turn running, an exit
        // raises nothing here.
        turn?.done?.completeExceptionally(
            AgentException("AGENT_EXITED", tailSummary(c?.errorText ?: "", "${provider.label} stopped")),
        )
    }

    private fun applySettings(c: AgentConnection, id: String, settings: AgentSettings, force: Boolean) {
        val options = catalog.options
        // Example: with mode plan already current and force false, nothing is sent. The cached
        // currentMode changes only when set_mode succeeds.
        if (options.modes.any { it.id == settings.mode } && (force || options.currentMode != settings.mode)) {
            runCatching { c.call("session/set_mode", mapOf("sessionId" to id, "modeId" to settings.mode)) }
                .onSuccess { catalog = catalog.copy(options = options.copy(currentMode = settings.mode)) }
        }
        // A null model or the placeholder "default" stops here and leaves the agent's model as it
        // is.
        val model = settings.model?.takeIf { it != "default" } ?: return
        // Unlike the mode, the model is not remembered, so it is sent on every call as long as the
        // agent lists it.
        if (options.models.any { it.id == model }) {
            runCatching { c.call("session/set_model", mapOf("sessionId" to id, "modelId" to model)) }
        }
    }

    private fun onMessage(message: JsonNode) {
        val params = message.path("params")
        // -32601 is JSON-RPC's method-not-found code. Only messages that carry an id get that
        // answer; other unknown notifications are dropped.
        when (message.path("method").asString("")) {
            "session/update" -> onUpdate(params.path("update"))
            "session/request_permission" -> onPermission(message.path("id"), params)
            else -> if (message.has("id")) conn?.respondError(message.path("id"), -32601, "not supported")
        }
    }

    private fun onUpdate(update: JsonNode) {
        // While a load runs, every update goes to the transcript, including command and mode
        // updates.
        loading?.let { it.append(update); return }
        val kind = update.path("sessionUpdate").asString("")
        // Command and mode updates apply even when no turn is running; everything below needs a
        // turn.
        when (kind) {
            "available_commands_update" -> {
                val commands = update.path("availableCommands").values().map {
                    AgentCommand(it.path("name").asString(""), it.path("description").asString(""))
                }
                catalog = catalog.copy(commands = commands)
                onConnected(catalog)
                return
            }
            "current_mode_update" -> {
                catalog = catalog.copy(options = catalog.options.copy(currentMode = update.path("currentModeId").asString(null)))
                return
            }
        }
        // Without an active turn, text chunks and tool calls are dropped.
        val turn = turn ?: return
        when (kind) {
            "agent_message_chunk" -> update.path("content").takeIf { it.path("type").asString("") == "text" }
                ?.let { turn.listener.onText(it.path("text").asString("")) }
            "tool_call", "tool_call_update" -> onToolCall(turn, update, kind == "tool_call")
        }
    }

    private fun onToolCall(turn: Turn, update: JsonNode, isNew: Boolean) {
        val id = update.path("toolCallId").asString("")
        val previous = turn.items[id]
        val raw = update.path("rawInput")
        // An array is joined into one shell line by ShellCommands, and a string is used as it is.
        // Anything else gives null, so the previous command is kept.
        val command = raw.path("command").let { if (it.isArray) ShellCommands.toShellCommand(it.values().map { w -> w.asString("") }) else it.asString(null) }
        // Only the first location is used as the item's path.
        val location = update.path("locations").firstOrNull()?.path("path")?.asString(null)
        val diffs = update.path("content").filter { it.path("type").asString("") == "diff" }
        val paths = WorkspacePaths(cwd)
        val changes = diffs.map {
            val path = it.path("path").asString("")
            // The path is made relative to cwd when toRelative can do so; otherwise the raw path
            // is shown.
            DiffHelper.diffToChange(paths.toRelative(path) ?: path, it.path("oldText").asString(null), it.path("newText").asString(null), false, true)
        }
        // Text blocks are joined with newlines. No text at all gives null, so the earlier output
        // survives the merge.
        val output = update.path("content").filter { it.path("type").asString("") == "content" }
            .joinToString("\n") { it.path("content").path("text").asString("") }.ifEmpty { null }
        // Each field takes the update's value when present, then the previous item's, then a
        // default. For example, an update with only status completed keeps the earlier title and
        // command.
        val item = AgentItemResponse(
            id = id,
            tool = update.path("kind").asString(null) ?: previous?.tool ?: "other",
            title = update.path("title").asString(null) ?: previous?.title ?: "",
            status = update.path("status").asString(null) ?: previous?.status ?: "pending",
            command = command ?: previous?.command,
            path = paths.toRelative(location) ?: previous?.path,
            input = raw.takeIf { it.isObject }?.toString() ?: previous?.input,
            output = truncate(output) ?: previous?.output,
            changes = changes.ifEmpty { previous?.changes.orEmpty() },
        )
        // Stored before the callbacks, so onPermission's lookup right after this call sees the
        // merged item.
        turn.items[id] = item
        // Fires only for a first tool_call, never for updates or for the merge done for permission
        // requests.
        if (isNew) turn.listener.onToolCall(id, item.title, item.tool)
        // Reported again on every completed or failed update. Only completed ones emit kept
        // changes, one per diff carried in this update.
        if (item.status == "completed" || item.status == "failed") {
            turn.listener.onItem(item)
            if (item.status == "completed") diffs.forEach {
                val file = paths.resolve(it.path("path").asString(""))
                turn.listener.onKeptChange(item.tool, KeptChange(file, it.path("oldText").asString(null), it.path("newText").asString(null)))
            }
        }
    }

    private fun onPermission(requestId: JsonNode, params: JsonNode) {
        val c = conn ?: return
        val turn = turn
        // With no turn, or a cancelled one, the agent gets the cancelled outcome at once instead
        // of a question.
        if (turn == null || turn.cancelled) {
            c.respond(requestId, ApprovalMapper.cancelledOutcome)
            return
        }
        // The request's own tool call is newer than what the updates reported.
        onToolCall(turn, params.path("toolCall"), false)
        // Looked up after the merge above, so it combines the request's tool call with what
        // earlier updates reported.
        val item = turn.items[params.path("toolCall").path("toolCallId").asString("")]
        // Commands the turn's trusted settings cover are allowed without asking the listener.
        if (ApprovalMapper.isTrustedCommand(params, item, turn.settings.trusted)) {
            c.respond(requestId, ApprovalMapper.toOutcome(params, Decision(Decision.ALLOW)))
            return
        }
        // The JSON-RPC id is stored on the approval as its toString text.
        val approval = ApprovalMapper.buildApproval(sessionId.orEmpty(), turn.turnId, provider.label, params, item)
            .copy(requestId = requestId.toString())
        // The agent gets its answer only when the listener invokes the callback; until then its
        // request stays open.
        turn.listener.onEvent(PendingApproval(approval) { decision ->
            c.respond(requestId, ApprovalMapper.toOutcome(params, decision))
        })
    }

    /**
     * Missing modes or models give empty lists. Mode ids come from id, but model ids come from
     * modelId.
     */
    private fun optionsOf(result: JsonNode): AcpOptions {
        val modes = result.path("modes")
        val models = result.path("models")
        return AcpOptions(
            modes = modes.path("availableModes").values().map {
                AgentModeOption(it.path("id").asString(""), it.path("name").asString(""), it.path("description").asString(""))
            },
            models = models.path("availableModels").values().map {
                AgentModelOption(it.path("modelId").asString(""), it.path("name").asString(""), it.path("description").asString(null))
            },
            currentMode = modes.path("currentModeId").asString(null),
        )
    }

    /**
     * Usage is reported only when the prompt result holds a usage object. A missing token count
     * reads as 0.
     */
    private fun usageOf(result: JsonNode): AgentUsageResponse? = result.path("usage").takeIf { it.isObject }?.let {
        AgentUsageResponse(it.path("inputTokens").asLong(0), it.path("outputTokens").asLong(0))
    }
}
