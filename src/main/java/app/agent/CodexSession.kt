/*
 * Drives a codex app-server process over JSON-RPC. connect starts and initializes the process,
 * open starts or resumes a thread on it, and start sends turn/start, then waits in awaitTurn until
 * a turn/completed notification, an exit or a timeout. onMessage runs on the connection's
 * callback; it sends notifications to the current turn's listener and server requests to onRequest
 * for approval. The volatile threadId, threadPath and tools fields are shared by both sides: open
 * sets threadId, and submit, onTimeout and approvals read it. File edits are snapshotted when
 * their item starts so that the kept text can be reported when it completes.
 */
package app.agent

import com.altatix.agent.runtime.AgentSettings
import com.altatix.agent.runtime.CodexCatalog
import com.altatix.agent.runtime.KeptChange
import com.altatix.agent.runtime.McpLaunch
import com.altatix.agent.runtime.TrustedCommand
import com.altatix.client.request.AgentImage
import com.altatix.client.response.AgentApprovalResponse
import com.altatix.client.response.AgentChangeResponse
import com.altatix.client.response.AgentCommand
import com.altatix.client.response.AgentItemResponse
import com.altatix.client.response.AgentModelOption
import com.altatix.client.response.AgentUsageResponse
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import tools.jackson.databind.JsonNode

/**
 * A session with `codex app-server`: JSON-RPC without the version field on its stdio. One
 * process serves one thread; each [start] runs one turn on it.
 */
internal class CodexSession(
    private val codex: String,
    private val path: Path,
    private val extraArgs: List<String>,
    private val resumeSessionId: List<String>,
    private val env: Map<String, String>,
    private val loadSkills: () -> List<AgentCommand>,
) : AgentClientBase<CodexSession.Turn>() {

    /**
     * codexTurnId is Codex's own id for the turn, which steering and interrupting need; changes
     * holds each file change item's diffs by item id so that approval requests naming the item can
     * show them.
     */
    class Turn(turnId: String, listener: AgentEventListener, val settings: AgentSettings) :
        AgentClientBase.PendingTurn(turnId, listener) {
        @Volatile var codexTurnId: String? = null
        /** File contents from before each file change item, by item id. */
        val before = ConcurrentHashMap<String, Map<Path, String?>>()
        val changes = ConcurrentHashMap<String, List<AgentChangeResponse>>()
    }

    override val workDir get() = path
    @Volatile private var threadId: String? = null
    @Volatile private var threadPath: String? = null
    /**
     * The MCP tools the running process was launched with; reconfigure compares new settings
     * against them.
     */
    @Volatile private var tools: List<McpLaunch> = emptyList()
    private val paths = WorkspacePaths(path)

    /**
     * Extra input steers the running turn only once Codex's turn id is known; before that, or with
     * no turn, nothing is sent and the result is false.
     */
    override fun submit(text: String, images: List<AgentImage>): Boolean {
        val c = conn ?: return false
        val current = turn?.codexTurnId ?: return false
        c.request("turn/steer", mapOf("threadId" to threadId, "expectedTurnId" to current, "input" to input(text, images)))
        return true
    }

    /** Model, effort and mode go with each turn; other MCP servers need a new process, which resumes the thread. */
    override fun reconfigure(settings: AgentSettings, force: Boolean): Boolean {
        // Changed MCP tools close the process only when no turn is running, and the next open
        // connects anew and resumes the thread; the result is always true because the other
        // settings apply per turn.
        if ((force || settings.tools != tools) && turn == null) close()
        return true
    }

    /**
     * Opening a thread with a listener that ignores events yields the id up front, starting Codex
     * if needed.
     */
    override fun resolveSessionId(settings: AgentSettings, cwd: String): String = open(null, settings, SilentAgentListener)

    /**
     * A path is known only for the thread open now; any other id gives null.
     */
    override fun resolveSessionPath(settings: AgentSettings, sessionId: String): String? =
        threadPath.takeIf { sessionId == threadId }

    override fun start(
        prompt: String,
        sessionId: String?,
        images: List<AgentImage>,
        settings: AgentSettings,
        cwd: String?,
        listener: AgentEventListener,
        isCancelled: () -> Boolean,
    ) {
        // The thread id also serves as the Turn's turnId.
        val thread = open(sessionId, settings, listener)
        val c = conn ?: throw AgentException("AGENT_EXITED", "Codex stopped")
        val turn = Turn(thread, listener, settings)
        this.turn = turn
        try {
            // Example: a prompt of /compact with surrounding spaces still matches COMPACT and
            // sends thread/compact/start instead of turn/start.
            if (prompt.trim() == COMPACT.name) {
                // Compaction runs as a turn of its own, reported through the same notifications.
                c.call("thread/compact/start", mapOf("threadId" to thread))
                return awaitTurn(turn, isCancelled)
            }
            // The mode maps to the approval policy and sandbox sent with every turn, so a change
            // of mode needs no new process.
            val (approval, sandbox) = policyOf(settings.mode)
            // A prompt that starts with `$name` of a skill Codex listed carries that skill.
            val skill = loadSkills().firstOrNull { prompt.startsWith("$" + it.name) }
            // A model of default is sent as null.
            val started = c.call("turn/start", mapOf(
                "threadId" to thread,
                "input" to input(prompt, images) + listOfNotNull(skill?.let { mapOf("type" to "skill", "name" to it.name) }),
                "model" to settings.model?.takeIf { it != "default" },
                "effort" to settings.effort,
                "approvalPolicy" to approval,
                "sandboxPolicy" to mapOf("type" to sandboxType(sandbox)),
            ))
            // The answer's turn id is stored here, though turn/started may already have set it.
            turn.codexTurnId = started.path("turn").path("id").asString(null)
            awaitTurn(turn, isCancelled)
        } catch (e: AgentException) {
            // Failures are rethrown with the same code, adding the tail of Codex's error text.
            throw AgentException(e.code, tailSummary(c.errorText, e.message ?: ""))
        } finally {
            this.turn = null
        }
    }

    /**
     * Asks Codex to interrupt this turn, naming the thread and Codex's turn id.
     */
    override fun onTimeout(turn: Turn) {
        conn?.request("turn/interrupt", mapOf("threadId" to threadId, "turnId" to turn.codexTurnId))
    }

    /** Start Codex when needed, then start a thread, or resume [wanted]; returns the thread id. */
    private fun open(wanted: String?, settings: AgentSettings, listener: AgentEventListener): String {
        // The current thread is reused when the process is alive and no other thread was asked
        // for; nothing is sent then, and the listener gets no session info.
        threadId?.let { current -> if ((wanted == null || wanted == current) && conn?.isAlive == true) return current }
        // A dead or missing process is replaced before the thread is started or resumed.
        val c = conn?.takeIf { it.isAlive } ?: connect(settings)
        val (approval, sandbox) = policyOf(settings.mode)
        val params = mapOf(
            "cwd" to path.toString(),
            "model" to settings.model?.takeIf { it != "default" },
            "approvalPolicy" to approval,
            "sandbox" to sandbox,
        )
        // A named thread wins over the current one; with neither, a new thread starts.
        val resumed = wanted ?: threadId
        val result = try {
            if (resumed != null) c.call("thread/resume", params + ("threadId" to resumed))
            else c.call("thread/start", params)
        } catch (e: AgentException) {
            throw AgentException(e.code, tailSummary(c.errorText, e.message ?: ""))
        }
        val thread = result.path("thread")
        threadId = thread.path("id").asString()
        threadPath = thread.path("path").asString(null)
        // The listener hears the thread id and the model Codex reports.
        listener.onSessionInfo(threadId!!, result.path("model").asString(null))
        return threadId!!
    }

    /**
     * The tools are recorded first so that reconfigure compares against this launch; the MCP
     * servers go on the command line before app-server.
     */
    private fun connect(settings: AgentSettings): AgentConnection {
        tools = settings.tools
        val command = listOf(codex) + extraArgs + McpLaunch.toCliArgs(settings.tools) + "app-server"
        val c = AgentConnection(command, path, env, jsonrpc = null, onMessage = ::onMessage, onExit = ::onExit)
        conn = c
        try {
            // The initialize request is answered before the initialized notification is sent; a
            // failure in either closes the process and reports AGENT_START_FAILED with the tail of
            // Codex's error text.
            c.call("initialize", mapOf("clientInfo" to mapOf("name" to "altatix", "title" to "Agent tab", "version" to "1")))
            c.notify("initialized", null)
        } catch (e: Exception) {
            close()
            throw AgentException("AGENT_START_FAILED", tailSummary(c.errorText, "Codex did not start: ${e.message}"))
        }
        return c
    }

    /**
     * An exit fails the running turn with the tail of the error text; when no turn is running it
     * does nothing.
     */
    private fun onExit() {
        turn?.done?.completeExceptionally(AgentException("AGENT_EXITED", tailSummary(conn?.errorText ?: "", "Codex stopped")))
    }

    /**
     * Rate limit updates are forwarded whatever the state; a message with an id is a request from
     * Codex that needs an answer; the rest are notifications for the running turn and are dropped
     * when there is none.
     */
    private fun onMessage(message: JsonNode) {
        val method = message.path("method").asString("")
        val params = message.path("params")
        if (method == "account/rateLimits/updated") {
            AgentLimitsParser.parseLimits("codex", params)?.let(::forwardLimits)
            return
        }
        if (message.has("id")) return onRequest(message.path("id"), method, params)
        val turn = turn ?: return
        val listener = turn.listener
        when (method) {
            // The turn id arrives here too, and may come before turn/start's answer is read.
            "turn/started" -> turn.codexTurnId = params.path("turn").path("id").asString(null)
            "item/agentMessage/delta" -> listener.onText(params.path("delta").asString(""))
            "item/started" -> onItemStarted(turn, params.path("item"))
            "item/completed" -> onItemCompleted(turn, params.path("item"))
            "thread/tokenUsage/updated" -> params.path("tokenUsage").path("last").let {
                listener.onUsage(AgentUsageResponse(it.path("inputTokens").asLong(0), it.path("outputTokens").asLong(0)))
            }
            "turn/completed" -> {
                // A failed status fails the turn with Codex's error message; any other status
                // completes it normally.
                val done = params.path("turn")
                if (done.path("status").asString("") == "failed") {
                    turn.done.completeExceptionally(
                        AgentException("AGENT_FAILED", done.path("error").path("message").asString("The turn failed.")),
                    )
                } else {
                    turn.done.complete(Unit)
                }
            }
        }
    }

    /**
     * A file change item snapshots the current text of each target file, keyed by item id, and
     * keeps its diffs for approval requests; command items are announced as tool calls.
     */
    private fun onItemStarted(turn: Turn, item: JsonNode) {
        val id = item.path("id").asString("")
        when (item.path("type").asString("")) {
            "commandExecution" -> turn.listener.onToolCall(id, commandOf(item), "command")
            "fileChange" -> {
                val files = item.path("changes").values().map { paths.resolve(it.path("path").asString("")) }
                turn.before[id] = files.associateWith { DiffHelper.readTextFile(it) }
                turn.changes[id] = changesOf(item)
                turn.listener.onToolCall(id, "Edit ${files.joinToString { paths.toRelative(it.toString()).orEmpty() }}", "edit")
            }
        }
    }

    /**
     * The status counts as completed when it is missing.
     */
    private fun onItemCompleted(turn: Turn, item: JsonNode) {
        val id = item.path("id").asString("")
        val status = item.path("status").asString("completed")
        val listener = turn.listener
        when (item.path("type").asString("")) {
            "agentMessage" -> listener.onMessage(item.path("text").asString(""))
            "commandExecution" -> listener.onItem(AgentItemResponse(
                id = id, tool = "command", title = commandOf(item), status = status, command = commandOf(item),
                output = truncate(item.path("aggregatedOutput").asString(null)),
            ))
            "fileChange" -> {
                val changes = changesOf(item)
                listener.onItem(AgentItemResponse(
                    id = id, tool = "edit", title = "Edit ${changes.joinToString { it.path }}", status = status,
                    path = changes.firstOrNull()?.path, changes = changes,
                ))
                // Only a completed file change reports kept changes, one per file snapshotted at
                // start, pairing the earlier text with the file's text now.
                if (status == "completed") turn.before[id].orEmpty().forEach { (file, before) ->
                    listener.onKeptChange("edit", KeptChange(file, before, DiffHelper.readTextFile(file)))
                }
            }
        }
    }

    /**
     * Only command and file change approvals are handled; any other method gets the JSON-RPC
     * method-not-found error.
     */
    private fun onRequest(id: JsonNode, method: String, params: JsonNode) {
        val c = conn ?: return
        val turn = turn
        val category = when (method) {
            "item/commandExecution/requestApproval" -> "command"
            "item/fileChange/requestApproval" -> "edit"
            else -> return c.respondError(id, -32601, "$method is not supported")
        }
        // With no turn, or a cancelled one, the request is answered cancel.
        if (turn == null || turn.cancelled) return c.respond(id, mapOf("decision" to "cancel"))
        val itemId = params.path("itemId").asString("")
        // The command is unwrapped from its shell wrapper before the trusted check and the title,
        // so the trusted patterns see the inner command.
        val command = params.path("command").asString(null)?.let(ShellCommands::unwrapShellCommand)
        if (command != null && TrustedCommand.isTrusted(command, turn.settings.trusted)) {
            return c.respond(id, mapOf("decision" to "accept"))
        }
        // The diffs come from the file change item's start, looked up by itemId; there are none
        // when that item was not seen.
        val changes = turn.changes[itemId].orEmpty()
        val approval = AgentApprovalResponse(
            sessionId = threadId.orEmpty(), requestId = id.toString(), turnId = turn.turnId, toolCallId = itemId,
            category = category, title = if (command != null) "Run $command" else "Edit ${changes.joinToString { it.path }}",
            tool = if (command != null) "execute" else "edit", command = command, path = changes.firstOrNull()?.path,
            input = params.path("reason").asString(null), changes = changes, plan = null, hasAllowAlways = true,
        )
        // allow maps to accept and allow_session to acceptForSession; any other kind declines.
        // hasAllowAlways is true because the session-wide answer exists here.
        turn.listener.onEvent(PendingApproval(approval) { decision ->
            val answer = when (decision.kind) {
                "allow" -> "accept"
                "allow_session" -> "acceptForSession"
                else -> "decline"
            }
            c.respond(id, mapOf("decision" to answer))
        })
    }

    private fun commandOf(item: JsonNode) = ShellCommands.unwrapShellCommand(item.path("command").asString(""))

    /**
     * The path as given is used when toRelative returns null, and a change without a kind counts
     * as update.
     */
    private fun changesOf(item: JsonNode): List<AgentChangeResponse> = item.path("changes").values().map {
        val file = it.path("path").asString("")
        DiffHelper.patchToChange(paths.toRelative(file) ?: file, it.path("kind").path("type").asString("update"), it.path("diff").asString(""), false)
    }

    /**
     * Images go as data URLs, built from the mime type followed by base64 and the encoded data.
     */
    private fun input(text: String, images: List<AgentImage>): List<Map<String, String>> =
        listOf(mapOf("type" to "text", "text" to text)) +
            images.map { mapOf("type" to "image", "url" to "data:${it.mimeType};base64,${it.data}") }

    /**
     * Example for policyOf: mode ask gives untrusted approvals in a workspace-write sandbox, and
     * an unknown mode falls back to on-request with workspace-write.
     */
    companion object {
        /** The approval policy and sandbox each of [CodexProvider]'s modes means. */
        fun policyOf(mode: String): Pair<String, String> = when (mode) {
            "read-only" -> "on-request" to "read-only"
            "ask" -> "untrusted" to "workspace-write"
            "full-access" -> "never" to "danger-full-access"
            else -> "on-request" to "workspace-write"
        }

        /**
         * turn/start takes the sandbox as a camel-case type, while thread/start and thread/resume
         * take the kebab-case name that policyOf returns.
         */
        private fun sandboxType(sandbox: String) = when (sandbox) {
            "read-only" -> "readOnly"
            "danger-full-access" -> "dangerFullAccess"
            else -> "workspaceWrite"
        }

        /**
         * Its name /compact is what start compares a trimmed prompt against.
         */
        private val COMPACT = AgentCommand("/compact", "Compacts this conversation to free its context.")

        /** The commands this session handles itself, beside the skills Codex lists. */
        fun builtinSkills(): List<AgentCommand> = listOf(COMPACT)

        /** Codex's live models, with their efforts, and its skills for [path]; null when Codex does not answer. */
        fun loadCatalog(codex: String, env: Map<String, String>, path: Path): CodexCatalog? = runCatching {
            // A short-lived process, closed by use, with each call given a limit of 20; any
            // failure, including the start itself, gives null, except skills/list, whose failure
            // leaves the skill list empty.
            AgentConnection(listOf(codex, "app-server"), path, env, jsonrpc = null, onMessage = {}).use { c ->
                c.call("initialize", mapOf("clientInfo" to mapOf("name" to "altatix", "version" to "1")), 20)
                c.notify("initialized", null)
                // A model with a blank displayName is labelled by its id.
                val models = c.call("model/list", emptyMap<String, Any>(), 20).path("data").values().map {
                    AgentModelOption(
                        id = it.path("id").asString(""),
                        label = it.path("displayName").asString("").ifBlank { it.path("id").asString("") },
                        note = it.path("description").asString(null),
                        efforts = it.path("supportedReasoningEfforts").values().map { e -> e.path("reasoningEffort").asString("") },
                    )
                }
                val skills = runCatching { c.call("skills/list", mapOf("cwds" to listOf(path.toString())), 20) }.getOrNull()
                    ?.path("data")?.values()?.flatMap { it.path("skills").values() }
                    ?.map { AgentCommand(it.path("name").asString(""), it.path("description").asString("")) }
                CodexCatalog(models, skills.orEmpty())
            }
        }.getOrNull()
    }
}
