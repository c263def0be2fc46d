package app.agent

import com.altatix.agent.runtime.McpLaunch
import java.net.URLEncoder
import java.nio.file.Path

/**
 * Decides whether the embedded chat gets a wtfcode-browser MCP server, and if so, its launch
 * description, joined to the browser through the server's DevTools-protocol endpoint.
 *
 * Fail soft: a failed command lookup means a chat without the browser tool (with a note on
 * stderr).
 */
class BrowserLauncher(
    private val port: Int,
    private val outputDir: Path,
    /**
     * How to discover the launch command: the executable first, then its leading arguments.
     * Run once, on first use.
     */
    private val commandSource: () -> List<String> = { CommandCatalog.defaults() },
) {
    /** The launch command, or null when the lookup failed. */
    private val commands: List<String>? by lazy {
        // runCatching catches any Throwable. The lazy value is cached, so a failed lookup stays
        // null and is never retried.
        runCatching { commandSource() }
            .onFailure { System.err.println("The agent's browser tool is not available: $it") }
            .getOrNull()
    }

    /** The launch description folded into a chat's spawn spec; empty when unavailable. */
    fun launches(workspace: Path): List<McpLaunch> {
        // An empty command counts as unavailable, which also keeps first() below from throwing.
        val command = commands?.takeIf { it.isNotEmpty() } ?: return emptyList()
        // The remaining elements are leading arguments and go before the flags added here.
        val runner = command.first()
        return listOf(
            McpLaunch(
                "wtfcode-browser",
                runner,
                command.drop(1) + listOf(
                    "--cdp-endpoint",
                    cdpEndpoint(workspace),
                    "--caps",
                    "devtools",
                    // Where the tool writes its files.
                    "--output-dir",
                    outputDir.toString(),
                ),
                // Tells the agent when to use this browser.
                "To open or check a web app running on this machine, use the wtfcode-browser tools " +
                    "rather than another browser: the person watches that browser in wtfcode beside this " +
                    "conversation, signed in as they left it. It opens only pages on this machine " +
                    "(localhost, 127.0.0.1, [::1]).",
            ),
        )
    }

    /** The DevTools-protocol endpoint for a workspace, which rides in the query string. */
    fun cdpEndpoint(workspace: Path): String =
        "http://127.0.0.1:$port/api/agent/browser/cdp" +
            "?workspace=" + URLEncoder.encode(workspace.toAbsolutePath().normalize().toString(), Charsets.UTF_8)

    companion object
}
