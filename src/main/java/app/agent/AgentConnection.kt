/*
 * Wraps an agent child process as a channel of JSON lines. Two daemon threads read it. One keeps a
 * rolling stderr tail. The other parses each stdout line in dispatch, completing the futures that
 * request registered or passing every other message to onMessage. When stdout ends, every pending
 * future fails with AGENT_EXITED and then onExit runs. All writes go through the synchronized
 * send, so several threads can send without mixing their lines.
 */
package app.agent

import com.altatix.client.Json
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import tools.jackson.databind.JsonNode

/**
 * One agent child process speaking newline-delimited JSON on stdin and stdout. Responses to the
 * requests sent here complete their futures; every other line (notifications, requests from the
 * agent, plain stream lines) goes to [onMessage] on the reading thread. Stderr is kept for errors.
 *
 * [jsonrpc] is the version field written on each message, or null for protocols that leave it out.
 */
internal class AgentConnection(
    command: List<String>,
    cwd: Path?,
    env: Map<String, String>,
    private val jsonrpc: String? = "2.0",
    private val onMessage: (JsonNode) -> Unit,
    private val onExit: () -> Unit = {},
) : AutoCloseable {
    private val process: Process = try {
        ProcessBuilder(command).apply {
            cwd?.let { directory(it.toFile()) }
            // Cleared first, so the child sees only env and inherits nothing from this process.
            environment().clear()
            environment().putAll(env)
        }.start()
    } catch (e: Exception) {
        // The failure is named after the executable, the first element of command.
        throw AgentException("AGENT_START_FAILED", "${command.first()} could not start: ${e.message}")
    }
    private val writer = process.outputStream.bufferedWriter()
    // A StringBuffer, since the stderr thread and dispatch on the stdout thread both append to it.
    private val stderr = StringBuffer()
    // Holds each request's future from send until its response arrives or stdout ends.
    private val pending = ConcurrentHashMap<Long, CompletableFuture<JsonNode>>()
    private val ids = AtomicLong()

    val isAlive: Boolean get() = process.isAlive

    /** What the agent wrote to stderr so far, at most its last 64 KB. */
    val errorText: String get() = stderr.toString()

    init {
        thread("stderr") {
            process.errorStream.bufferedReader().forEachLine { line ->
                stderr.append(line).append('\n')
                // Trims from the front so at most the last 65,536 characters remain. For example,
                // at 70,000 characters the first 4,464 are dropped.
                if (stderr.length > 65_536) stderr.delete(0, stderr.length - 65_536)
            }
        }
        thread("stdout") {
            process.inputStream.bufferedReader().forEachLine(::dispatch)
            // The stream ended: the agent is gone, so nothing pending will be answered.
            process.waitFor(2, TimeUnit.SECONDS)
            pending.values.forEach { it.completeExceptionally(AgentException("AGENT_EXITED", "${command.first()} stopped")) }
            pending.clear()
            // Runs after the pending futures have failed, so any wait on them is already over.
            onExit()
        }
    }

    private fun dispatch(line: String) {
        if (line.isBlank()) return
        val node = runCatching { Json.mapper.readTree(line) }.getOrNull()
        // Lines that are not JSON objects join stderr, so they show up in errorText.
        if (node == null || !node.isObject) {
            stderr.append(line).append('\n')
            return
        }
        val id = node.path("id")
        // Example: {"id":3,"result":{}} completes request 3. A message with both id and method is
        // a request from the agent and goes to onMessage.
        if (!node.has("method") && id.isIntegralNumber && (node.has("result") || node.has("error"))) {
            // A response to an unknown or already answered id is dropped.
            val future = pending.remove(id.asLong()) ?: return
            val error = node.path("error")
            if (error.isObject) {
                future.completeExceptionally(AgentException("AGENT_ERROR", error.path("message").asString("the agent refused")))
            } else {
                future.complete(node.path("result"))
            }
            return
        }
        try {
            // Handler failures are noted in stderr, so one bad message does not end the reading
            // thread.
            onMessage(node)
        } catch (e: Exception) {
            stderr.append("could not handle a message: $e\n")
        }
    }

    /** Send a request; the future completes with its result or fails with its error. */
    fun request(method: String, params: Any?): CompletableFuture<JsonNode> {
        // Ids start at 1 and increase for each request on this connection.
        val id = ids.incrementAndGet()
        val future = CompletableFuture<JsonNode>()
        // Registered before sending, so a fast response always finds its future.
        pending[id] = future
        try {
            send(message("id" to id, "method" to method, "params" to params))
        } catch (e: Exception) {
            // A failed write yields an already failed future instead of throwing.
            pending.remove(id)
            future.completeExceptionally(AgentException("AGENT_EXITED", "the agent is not running"))
        }
        return future
    }

    /** Send a request and wait for its result; the error carries the agent's own words. */
    fun call(method: String, params: Any?, timeoutSeconds: Long = 60): JsonNode = try {
        request(method, params).get(timeoutSeconds, TimeUnit.SECONDS)
    } catch (e: java.util.concurrent.ExecutionException) {
        // Unwraps the future's failure, so callers catch the AgentException itself.
        throw e.cause ?: e
    } catch (e: java.util.concurrent.TimeoutException) {
        throw AgentException("AGENT_TIMEOUT", "$method got no answer in $timeoutSeconds s.")
    }

    fun notify(method: String, params: Any?) = send(message("method" to method, "params" to params))

    /** Answer a request the agent sent. */
    fun respond(id: JsonNode, result: Any?) = send(message("id" to id, "result" to result))

    fun respondError(id: JsonNode, code: Int, text: String) =
        send(message("id" to id, "error" to mapOf("code" to code, "message" to text)))

    /** Write one line of JSON. */
    @Synchronized
    fun send(value: Any) {
        writer.write(Json.mapper.writeValueAsString(value))
        writer.write("\n")
        writer.flush()
    }

    private fun message(vararg fields: Pair<String, Any?>): Map<String, Any?> =
        (listOfNotNull(jsonrpc?.let { "jsonrpc" to it }) + fields).toMap()

    // Closing stdin lets the agent exit on its own. It gets 500 ms before destroy, then 2 s more
    // before a forced kill.
    override fun close() {
        runCatching { writer.close() }
        if (!process.waitFor(500, TimeUnit.MILLISECONDS)) process.destroy()
        if (!process.waitFor(2, TimeUnit.SECONDS)) process.destroyForcibly()
    }

    // runCatching ends the thread quietly on a broken stream. Daemon status keeps these threads
    // from holding the JVM open.
    private fun thread(name: String, body: () -> Unit) =
        Thread({ runCatching(body) }, "agent-$name").apply { isDaemon = true; start() }
}
