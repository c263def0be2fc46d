/*
 * Runs one Claude Code process per launch configuration, writing user messages to it as
 * stream-json lines and turning the lines it prints into listener events for the current turn.
 * start connects, reusing or relaunching the process, then sends the prompt and blocks in
 * awaitTurn until a result line, an exit or a timeout ends the turn. onMessage runs on the
 * connection's callback and shares the turn, sessionId and launched fields with start, which is
 * why they are volatile. Tool calls are followed from their tool_use block to their tool_result so
 * that file edits can be reported as diffs. Permission prompts arrive as control requests and are
 * answered through PendingApproval.
 */
package app.agent

import com.altatix.agent.runtime.AgentSettings
import com.altatix.agent.runtime.ClaudeCatalog
import com.altatix.agent.runtime.KeptChange
import com.altatix.agent.runtime.McpLaunch
import com.altatix.agent.runtime.MessageCorrelation
import com.altatix.agent.runtime.TrustedCommand
import com.altatix.client.request.AgentImage
import com.altatix.client.response.AgentApprovalResponse
import com.altatix.client.response.AgentCommand
import com.altatix.client.response.AgentItemResponse
import com.altatix.client.response.AgentModelOption
import com.altatix.client.response.AgentUsageResponse
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import tools.jackson.databind.JsonNode

/**
 * A session with Claude Code through `claude -p`, stream-json in and out. The process lives
 * while its launch (model, permission mode, MCP servers) stays the same; a new launch resumes the
 * same conversation. [onCatalog] gets the model and commands each `system/init` line reports.
 */
internal class ClaudeSession(
    private val claude: String,
    private val extraArgs: List<String>,
    private val cwd: Path,
    private val env: Map<String, String>,
    /** Claude's config folder, where it keeps its conversations. */
    private val claudeDir: Path,
    private val onCatalog: (ClaudeCatalog) -> Unit,
) : AgentClientBase<ClaudeSession.Turn>() {

    /**
     * Per-turn state: tools holds each requested tool by its tool_use id until its result arrives,
     * and reported makes session info reach the listener at most once per turn, even if more than
     * one init line is seen.
     */
    class Turn(turnId: String, listener: AgentEventListener, val settings: AgentSettings) :
        AgentClientBase.PendingTurn(turnId, listener) {
        val tools = ConcurrentHashMap<String, ToolUse>()
        @Volatile var reported = false
    }

    /** A tool the model asked for, with the file's text from before it ran. */
    class ToolUse(val name: String, val input: JsonNode, val file: Path?, val before: String?)

    /**
     * Records the ids of the user messages sent; onMessage ignores assistant, user and result
     * lines that it does not count as correlated, and connect resets it for each new process.
     */
    private val correlation = MessageCorrelation()
    private val paths = WorkspacePaths(cwd)
    override val workDir get() = cwd
    /**
     * The conversation id: chosen by resolveSessionId, set to the resumed id by connect, and
     * overwritten by the id Claude reports in system/init.
     */
    @Volatile private var sessionId: String? = null
    /**
     * The arguments the running process was launched with; launchArgs of new settings is compared
     * against them to decide whether the process can be reused.
     */
    @Volatile private var launched: List<String>? = null

    /**
     * Only adds a message to a turn already running; with no process or no turn it sends nothing
     * and returns false.
     */
    override fun submit(text: String, images: List<AgentImage>): Boolean {
        val c = conn ?: return false
        if (turn == null) return false
        sendUser(c, text, images)
        return true
    }

    /** A changed launch takes effect with the next prompt, in a new process that resumes this conversation. */
    override fun reconfigure(settings: AgentSettings, force: Boolean): Boolean {
        // A turn in flight is never torn down, so this refuses while one runs; otherwise the
        // process is closed when forced or when the new settings change the launch, and the next
        // connect starts a fresh one.
        if (turn != null) return false
        if (force || launchArgs(settings) != launched) close()
        return true
    }

    /** The id of this conversation; a new one is chosen here and given to Claude with `--session-id`. */
    override fun resolveSessionId(settings: AgentSettings, cwd: String): String =
        sessionId ?: UUID.randomUUID().toString().also { sessionId = it }

    /** Where Claude keeps the conversation: a JSONL file under its config folder's `projects`. */
    override fun resolveSessionPath(settings: AgentSettings, sessionId: String): String? =
        claudeDir.resolve("projects").resolve(cwd.toString().replace(Regex("[^A-Za-z0-9]"), "-"))
            .resolve("$sessionId.jsonl").toString()

    /**
     * The turn is published before the prompt is sent so that onMessage can route the replies, and
     * it is cleared in finally whether awaitTurn returns, throws or is cancelled.
     */
    override fun start(
        prompt: String,
        sessionId: String?,
        images: List<AgentImage>,
        settings: AgentSettings,
        cwd: String?,
        listener: AgentEventListener,
        isCancelled: () -> Boolean,
    ) {
        val c = connect(settings, sessionId)
        val turn = Turn(UUID.randomUUID().toString(), listener, settings)
        this.turn = turn
        try {
            // The prompt goes through McpLaunch.joinHints with the configured tools before it is
            // sent.
            sendUser(c, McpLaunch.joinHints(prompt, settings.tools), images)
            awaitTurn(turn, isCancelled)
        } finally {
            this.turn = null
        }
    }

    /**
     * Sends an interrupt control_request; the result line Claude then prints completes the turn
     * through onMessage.
     */
    override fun onTimeout(turn: Turn) {
        conn?.send(mapOf("type" to "control_request", "request_id" to UUID.randomUUID().toString(), "request" to mapOf("subtype" to "interrupt")))
    }

    /** The running process when its launch still fits; else a new one, resuming [wanted] or this conversation. */
    private fun connect(settings: AgentSettings, wanted: String?): AgentConnection {
        val current = conn
        // Reuse needs a live process, no other conversation asked for, and identical launch
        // arguments; for example, switching the mode from default to plan changes
        // --permission-mode and so forces a relaunch.
        if (current != null && current.isAlive && (wanted == null || wanted == sessionId) && launchArgs(settings) == launched) {
            return current
        }
        close()
        // An explicit wanted id wins; otherwise the current conversation continues, or there is
        // none when no id has been chosen yet.
        val resume = wanted ?: sessionId
        val args = launchArgs(settings)
        // A conversation this session has not started yet is begun under the id it chose.
        val idArgs = when {
            resume == null -> emptyList()
            // Example: resolveSessionId picked an id and nothing has been launched yet, so the id
            // goes out with --session-id; after any launch, or when a caller names a conversation,
            // it goes with --resume instead.
            wanted == null && launched == null -> listOf("--session-id", resume)
            else -> listOf("--resume", resume)
        }
        // Environment keys that ProcessHealthProbe lists for Claude, by exact name or by prefix,
        // are removed before the child starts.
        val clean = env.filterKeys { key ->
            key !in ProcessHealthProbe.claudeEnvKeys && ProcessHealthProbe.claudeEnvPrefixes.none(key::startsWith)
        }
        correlation.reset()
        val c = AgentConnection(listOf(claude) + extraArgs + args + idArgs, cwd, clean, jsonrpc = null, onMessage = ::onMessage, onExit = ::onExit)
        conn = c
        // These are set only after the connection is built, so a constructor that throws leaves
        // them unchanged.
        launched = args
        sessionId = resume
        return c
    }

    /**
     * Stream-json on both sides, permission prompts over stdio, the mode, --model only for a model
     * other than default, and --mcp-config only when tools are configured; e.g. mode plan, model
     * default and no tools give just the base list, ending in --permission-mode plan.
     */
    private fun launchArgs(settings: AgentSettings): List<String> = listOf(
        "-p", "--input-format", "stream-json", "--output-format", "stream-json", "--verbose",
        "--permission-prompt-tool", "stdio", "--permission-mode", settings.mode,
    ) + listOfNotNull(settings.model?.takeIf { it != "default" }).flatMap { listOf("--model", it) } +
        (if (settings.tools.isEmpty()) emptyList() else listOf("--mcp-config", McpLaunch.toMcpServersJson(settings.tools)))

    /**
     * Each message gets a fresh uuid, recorded with the tracker before the line is written; images
     * follow the text block as base64 content blocks.
     */
    private fun sendUser(c: AgentConnection, text: String, images: List<AgentImage>) {
        val id = UUID.randomUUID().toString()
        correlation.track(id)
        val content = listOf(mapOf("type" to "text", "text" to text)) + images.map {
            mapOf("type" to "image", "source" to mapOf("type" to "base64", "media_type" to it.mimeType, "data" to it.data))
        }
        c.send(mapOf(
            "type" to "user", "uuid" to id, "session_id" to sessionId.orEmpty(), "parent_tool_use_id" to null,
            "message" to mapOf("role" to "user", "content" to content),
        ))
    }

    /**
     * An exit fails the running turn with the tail of the connection's error text; when no turn is
     * running it does nothing.
     */
    private fun onExit() {
        turn?.done?.completeExceptionally(AgentException("AGENT_EXITED", tailSummary(conn?.errorText ?: "", "Claude stopped")))
    }

    /**
     * Control requests, rate limit events and system/init lines are handled whatever the turn;
     * every other line is dropped unless the tracker correlates it, and even then it needs a
     * running turn.
     */
    private fun onMessage(line: JsonNode) {
        correlation.observe(line)
        val type = line.path("type").asString("")
        when {
            type == "control_request" -> return onControl(line)
            // The trailing ?: Unit gives this branch a value when the parser finds no limits.
            type == "rate_limit_event" -> return RateLimitParser.parseLimits("claude", line)?.let(::forwardLimits) ?: Unit
            type == "system" && line.path("subtype").asString("") == "init" -> return onInit(line)
            !correlation.isCorrelated(line) -> return
        }
        val turn = turn ?: return
        val content = line.path("message").path("content")
        when (type) {
            "assistant" -> content.values().forEach { block ->
                when (block.path("type").asString("")) {
                    "text" -> turn.listener.onText(block.path("text").asString(""))
                    "tool_use" -> onToolUse(turn, block)
                }
            }
            "user" -> content.values().filter { it.path("type").asString("") == "tool_result" }.forEach { onToolResult(turn, it) }
            "result" -> {
                // A result line ends the turn: usage goes out first, then done completes, failing
                // with AGENT_FAILED only when Claude flags an error on a turn that was not
                // cancelled, so a stopped turn ends normally.
                val usage = line.path("usage")
                turn.listener.onUsage(AgentUsageResponse(usage.path("input_tokens").asLong(0), usage.path("output_tokens").asLong(0)))
                if (line.path("is_error").asBoolean(false) && !turn.cancelled) {
                    turn.done.completeExceptionally(AgentException("AGENT_FAILED", line.path("result").asString("Claude stopped with an error.")))
                } else {
                    turn.done.complete(Unit)
                }
            }
        }
    }

    /**
     * A line without session_id is ignored; otherwise its id replaces sessionId, so the next
     * launch resumes the conversation Claude reported, and onCatalog gets the model and the slash
     * commands with a slash put in front of each name.
     */
    private fun onInit(line: JsonNode) {
        val id = line.path("session_id").asString(null) ?: return
        sessionId = id
        val model = line.path("model").asString(null)
        onCatalog(ClaudeCatalog(
            models = listOfNotNull(model).map { AgentModelOption(it, it, "The model this session runs") },
            commands = line.path("slash_commands").values().map { AgentCommand("/" + it.asString("")) },
        ))
        val turn = turn ?: return
        if (!turn.reported) {
            turn.reported = true
            turn.listener.onSessionInfo(id, model)
        }
    }

    /**
     * Stores the tool under its id together with the target file's text read now, before the tool
     * runs, for onToolResult to compare against; a tool without file_path stores null for both.
     */
    private fun onToolUse(turn: Turn, block: JsonNode) {
        val id = block.path("id").asString("")
        val name = block.path("name").asString("")
        val input = block.path("input")
        val file = input.path("file_path").asString(null)?.let(paths::resolve)
        turn.tools[id] = ToolUse(name, input, file, file?.let(DiffHelper::readTextFile))
        turn.listener.onToolCall(id, titleOf(name, input), name)
    }

    /**
     * A result whose id has no recorded tool_use is ignored.
     */
    private fun onToolResult(turn: Turn, block: JsonNode) {
        val id = block.path("tool_use_id").asString("")
        val tool = turn.tools[id] ?: return
        val failed = block.path("is_error").asBoolean(false)
        // Content may be a string or an array of blocks whose text parts are joined with newlines;
        // e.g. two text blocks a and b give a and b on two lines.
        val result = block.path("content").let { if (it.isArray) it.values().joinToString("\n") { c -> c.path("text").asString("") } else it.asString("") }
        val after = tool.file?.takeIf { !failed }?.let(DiffHelper::readTextFile)
        val relative = tool.file?.let { paths.toRelative(it.toString()) }
        // A change counts only when the tool had a file, did not fail and left text different from
        // before; e.g. an Edit that rewrote x to y yields a diff and a KeptChange, while a Read
        // leaves the text equal and yields neither.
        val changed = tool.file != null && !failed && after != tool.before
        turn.listener.onItem(AgentItemResponse(
            id = id, tool = tool.name, title = titleOf(tool.name, tool.input), status = if (failed) "failed" else "completed",
            command = tool.input.path("command").asString(null), path = relative, input = tool.input.toString(),
            output = truncate(result),
            changes = if (changed) listOf(DiffHelper.diffToChange(relative!!, tool.before, after, false, true)) else emptyList(),
        ))
        if (changed) turn.listener.onKeptChange(tool.name, KeptChange(tool.file, tool.before, after))
    }

    /**
     * Every control request gets a success control_response carrying the same request_id, sent on
     * the process that asked.
     */
    private fun onControl(line: JsonNode) {
        val c = conn ?: return
        val requestId = line.path("request_id").asString("")
        val request = line.path("request")
        fun answer(response: Map<String, Any?>) = c.send(mapOf(
            "type" to "control_response",
            "response" to mapOf("subtype" to "success", "request_id" to requestId, "response" to response),
        ))
        val input = request.path("input")
        val deny = mapOf("behavior" to "deny", "message" to "The turn was stopped.")
        val turn = turn
        // Subtypes other than can_use_tool are acknowledged with an empty response.
        if (request.path("subtype").asString("") != "can_use_tool") return answer(emptyMap())
        // With no turn, or a cancelled one, every tool is denied.
        if (turn == null || turn.cancelled) return answer(deny)
        val allow = mapOf("behavior" to "allow", "updatedInput" to input)
        val name = request.path("tool_name").asString("")
        val command = input.path("command").asString(null)
        // Bash commands matching the turn's trusted list are allowed at once, with their input
        // unchanged and no approval shown.
        if (name == "Bash" && command != null && TrustedCommand.isTrusted(command, turn.settings.trusted)) return answer(allow)
        val file = input.path("file_path").asString(null)?.let(paths::resolve)
        val relative = file?.let { paths.toRelative(it.toString()) }
        // content is the full text a Write proposes; when it and a file path are present, the
        // approval shows a diff from the file's current text to it.
        val proposed = input.path("content").asString(null)
        val approval = AgentApprovalResponse(
            sessionId = sessionId.orEmpty(), requestId = requestId, turnId = turn.turnId,
            toolCallId = request.path("tool_use_id").asString(null),
            category = when (name) {
                "Bash" -> "command"
                "Write", "Edit", "MultiEdit", "NotebookEdit" -> "edit"
                "ExitPlanMode" -> "plan"
                else -> "tool"
            },
            title = titleOf(name, input), tool = name, command = command, path = relative, input = input.toString(),
            changes = if (file != null && proposed != null) listOf(DiffHelper.diffToChange(relative!!, DiffHelper.readTextFile(file), proposed, false, true)) else emptyList(),
            plan = input.path("plan").asString(null), hasAllowAlways = false,
        )
        // The callback sends the answer only once a decision arrives, so Claude waits until then;
        // a denial without a message gets a default one.
        turn.listener.onEvent(PendingApproval(approval) { decision ->
            answer(if (decision.allowed) allow else mapOf("behavior" to "deny", "message" to (decision.message ?: "The person refused.")))
        })
    }

    /**
     * The title is the description, else Run with the command, else the tool name with the
     * relative path, else the bare name; e.g. a Bash call with command ls and no description is
     * titled Run ls.
     */
    private fun titleOf(name: String, input: JsonNode): String =
        input.path("description").asString(null)
            ?: input.path("command").asString(null)?.let { "Run $it" }
            ?: input.path("file_path").asString(null)?.let { "$name ${paths.toRelative(it)}" }
            ?: name
}
