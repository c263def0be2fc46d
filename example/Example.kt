/*
 * A command-line driver for AgentHub. main builds a hub rooted at EXAMPLE_HOME, passes the
 * arguments to command, and turns the result into the exit code: 0 for success, 1 for an
 * AgentException and 2 for bad usage. The providers command prints the list, then prints it again
 * once the background catalog loads settle, which it detects by watching sessionFlow change. run
 * prepares one launch and streams its events through PrintingListener, which asks on stdin for
 * approvals. Reported limits go into an AgentLimits instance that is printed after the turn.
 */
package example

import app.agent.AgentCommandStore
import app.agent.AgentEventListener
import app.agent.AgentException
import app.agent.AgentHub
import app.agent.LimitsListener
import app.agent.PendingApproval
import com.altatix.agent.AgentLimits
import com.altatix.agent.runtime.AgentSettings
import com.altatix.agent.runtime.Decision
import com.altatix.agent.runtime.KeptChange
import com.altatix.client.request.AgentLaunchRequest
import com.altatix.client.response.AgentItemResponse
import com.altatix.client.response.AgentLimitsResponse
import com.altatix.client.response.AgentUsageResponse
import java.nio.file.Path
import kotlin.system.exitProcess
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The example: drives [AgentHub] from the command line. The hub gets this process's environment,
 * and keeps its launch settings under EXAMPLE_HOME (default `target/example-home`).
 */
fun main(args: Array<String>) {
    // The path is made absolute once, so the settings file path passed to the hub is absolute too.
    val home = Path.of(System.getenv("EXAMPLE_HOME") ?: "target/example-home").toAbsolutePath()
    val hub = AgentHub(home = home, settings = AgentCommandStore(home.resolve("agent-commands.json")))
    // Only AgentException is mapped to exit code 1, with its code printed. Other exceptions
    // propagate, but finally still closes the hub before they leave main.
    val code = try {
        runBlocking { command(hub, args.toList()) }
    } catch (e: AgentException) {
        println("${e.code}: ${e.message}")
        1
    } finally {
        hub.close()
    }
    // This is reached only after finally has closed the hub, so the process never exits with the
    // hub still open.
    exitProcess(code)
}

private suspend fun command(hub: AgentHub, args: List<String>): Int {
    when (args.firstOrNull()) {
        "providers" -> {
            val dir = args.getOrNull(1)?.let { Path.of(it).toAbsolutePath() }
            // The value is captured before the first listing, so a catalog that lands during that
            // listing still counts as a change.
            val revision = hub.sessionFlow.value
            hub.listProviders(dir, true).forEach(::println)
            // Catalogs load in the background; when one lands, the list is printed again.
            var moved = withTimeoutOrNull(5_000) { hub.sessionFlow.first { it != revision } }
            // If sessionFlow does not change within 5 seconds, moved stays null and the list is
            // printed only once.
            if (moved != null) {
                // Waits until no further catalog lands for a while.
                while (true) moved = withTimeoutOrNull(1_500) { hub.sessionFlow.first { it != moved } } ?: break
                // For example, changes 0.4 s and 1.2 s after the first one each restart the 1.5 s
                // wait. The loop breaks 1.5 s after the last change, when withTimeoutOrNull yields
                // null.
                println("-- after the catalogs loaded:")
                hub.listProviders(dir, true).forEach(::println)
            }
        }
        "launches" -> hub.describeLaunches().forEach(::println)
        "save-launch" -> {
            // Provider and command are required. resumeArgs and label are optional and passed as
            // null when absent.
            if (args.size < 3) return usage()
            hub.saveLaunch(AgentLaunchRequest(args[1], args[2], args.getOrNull(3), args.getOrNull(4))).forEach(::println)
        }
        "health" -> hub.checkHealth { 10_000 }.forEach(::println)
        "mcp" -> hub.listMcpServers(Path.of(args.getOrNull(1) ?: return usage()).toAbsolutePath()).forEach(::println)
        "run" -> return run(hub, args.drop(1))
        else -> return usage()
    }
    // Every branch that does not return early ends here with exit code 0.
    return 0
}

private fun run(hub: AgentHub, args: List<String>): Int {
    // Example: `run p /tmp --session abc fix it` gives sessionId abc and prompt "fix it". Without
    // --session, the prompt starts at index 2.
    if (args.size < 3) return usage()
    val provider = args[0]
    val dir = Path.of(args[1]).toAbsolutePath()
    val sessionId = if (args[2] == "--session") args.getOrNull(3) else null
    val prompt = args.drop(if (sessionId != null) 4 else 2).joinToString(" ")
    // The session is prepared first because the limits are keyed by its launchIdentity.
    val session = hub.prepareLaunch(provider, dir)
    val limits = AgentLimits()
    limits.recordIdentity(provider, session.launchIdentity)
    // The same listener is attached as a hook and handed to PrintingListener, so both paths update
    // one AgentLimits.
    val feed = LimitsListener { limits.updateLimits(session.launchIdentity.identity, it) }
    session.attachHook(feed)
    // Only the mode comes from the provider defaults (the third value of the triple). Model and
    // effort stay null.
    val settings = AgentSettings(model = null, effort = null, mode = hub.providerDefaults(provider).third)
    // use closes the session whether start returns or throws. The cancel check always returns
    // false, so nothing here cancels the turn.
    session.use {
        it.start(prompt, sessionId, emptyList(), settings, dir.toString(), PrintingListener(feed)) { false }
    }
    println()
    limits.sortedLimits().forEach { println("limits: $it") }
    // Prints this provider's entry from a fresh listing taken after the session has closed.
    println(hub.listProviders(dir, true).first { it.id == provider })
    return 0
}

/** Prints each callback, and asks on stdin for each approval. */
private class PrintingListener(private val feed: LimitsListener) : AgentEventListener {
    override fun onSessionInfo(sessionId: String, info: String?) = println("session: $sessionId ($info)")
    override fun onToolCall(toolCallId: String, title: String, kind: String) = println("\ntool call: $toolCallId $title [$kind]")
    override fun onItem(item: AgentItemResponse) = println("item: $item")
    override fun onMessage(text: String) = println("message: $text")
    /**
     * Streamed chunks are printed without a newline and flushed at once, so the text appears as it
     * arrives.
     */
    override fun onText(text: String) = print(text).also { System.out.flush() }
    override fun onUsage(usage: AgentUsageResponse) = println("\nusage: $usage")
    /**
     * Limits go to the shared feed first and are printed after.
     */
    override fun onLimits(limits: AgentLimitsResponse) = feed.applyLimits(limits).also { println("\nlimits: $limits") }
    override fun onKeptChange(tool: String, change: KeptChange) = println("kept change: ${change.file}")

    override fun onEvent(event: PendingApproval) {
        val approval = event.response
        print("\n${approval.title} [${approval.category}] ${approval.command ?: approval.path ?: ""} — allow? y/n/a: ")
        System.out.flush()
        // readlnOrNull gives null at end of input. Null, or any answer other than y or a, becomes
        // a deny.
        val answer = readlnOrNull()?.trim()
        event.callback(
            when (answer) {
                "y" -> Decision(Decision.ALLOW)
                "a" -> Decision(Decision.ALLOW_SESSION)
                else -> Decision(Decision.DENY, "refused by the person")
            },
        )
    }
}

private fun usage(): Int {
    println(
        """
        usage: providers [dir] | launches | save-launch <provider> <command> [resumeArgs] [label]
             | health | mcp <dir> | run <provider> <dir> [--session <id>] <prompt...>
        """.trimIndent(),
    )
    // Code 2 marks bad arguments, which keeps it apart from the 1 used for an AgentException.
    return 2
}
