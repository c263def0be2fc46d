/*
 * Unit tests for helpers that work without a hub: usage limits, diffs and patches, the browser
 * launcher and screenshots, shell unwrapping and trusted commands, MCP launch formats, message
 * correlation and transcript replay. Each test feeds literal inputs to a helper and asserts exact
 * outputs, using a per-test temporary directory for files.
 */
package app.agent

import com.altatix.agent.AgentLimits
import com.altatix.agent.runtime.LaunchIdentity
import com.altatix.agent.runtime.McpLaunch
import com.altatix.agent.runtime.MessageCorrelation
import com.altatix.agent.runtime.TrustedCommand
import com.altatix.client.Json
import com.altatix.client.response.AgentLimitWindow
import com.altatix.client.response.AgentLimitsResponse
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.setPosixFilePermissions
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

/** Limits, file changes, the browser tool and the helpers callers use directly. */
class HelpersTest {
    @TempDir lateinit var dir: Path

    /**
     * Parses JSON with the shared mapper so tests compare trees, unaffected by key order or
     * spacing.
     */
    private fun node(json: String) = Json.mapper.readTree(json)

    @Test
    fun `limits merge windows per bucket and a new identity drops the provider's limits`() {
        val limits = AgentLimits()
        // Records acct-1 at generation 1 for that provider, so updates under acct-2 are refused
        // further down.
        limits.recordIdentity("codex", LaunchIdentity("acct-1", 1))
        limits.updateLimits("acct-1", AgentLimitsResponse("codex", null, listOf(
            AgentLimitWindow("5h", 300, 0.2, 100), AgentLimitWindow("week", 10080, 0.1, null))))
        // The week window keeps its 10080 minutes from the first update because the new value is
        // null, and takes 0.5 and 900 from the second; month is appended after the existing
        // windows.
        val merged = limits.updateLimits("acct-1", AgentLimitsResponse("codex", null, listOf(
            AgentLimitWindow("week", null, 0.5, 900), AgentLimitWindow("month", 43200, 0.3, 1000))))!!
        assertEquals(listOf(AgentLimitWindow("5h", 300, 0.2, 100), AgentLimitWindow("week", 10080, 0.5, 900),
            AgentLimitWindow("month", 43200, 0.3, 1000)), merged.windows)
        // These two entries differ only in bucket, so both stay; sortedLimits orders by provider
        // and puts the null bucket first.
        limits.updateLimits("claude", AgentLimitsResponse("claude", "opus", emptyList()))
        limits.updateLimits("claude", AgentLimitsResponse("claude", null, emptyList()))
        assertEquals(listOf("claude" to null, "claude" to "opus", "codex" to null),
            limits.sortedLimits().map { it.provider to it.bucket })
        // Another account may not write, and an older generation changes nothing.
        assertNull(limits.updateLimits("acct-2", AgentLimitsResponse("codex", null, emptyList())))
        // The revision shows that the next two records change nothing: generation 0 is older, and
        // acct-1 at 2 is the same account.
        val revision = limits.getRevisionFlow().value
        limits.recordIdentity("codex", LaunchIdentity("acct-2", 0))
        limits.recordIdentity("codex", LaunchIdentity("acct-1", 2))
        assertEquals(revision, limits.getRevisionFlow().value)
        assertEquals(3, limits.sortedLimits().size)
        // A different account at a newer generation drops that provider's limits and raises the
        // revision.
        limits.recordIdentity("codex", LaunchIdentity("acct-2", 3))
        assertEquals(listOf("claude", "claude"), limits.sortedLimits().map { it.provider })
        assertTrue(limits.getRevisionFlow().value > revision)
        // acct-2 may now write, and its windows start from an empty list.
        assertEquals(1, limits.updateLimits("acct-2", AgentLimitsResponse("codex", null, listOf(
            AgentLimitWindow("5h", 300, 0.9, null))))!!.windows.size)
    }

    @Test
    fun `a diff of a change reverses to the text before it, and patches become changes`() {
        // From a,b,c to a,B,c,d: B and d are added and b is removed, giving 2 additions and 1
        // deletion.
        val change = DiffHelper.diffToChange("f.txt", "a\nb\nc\n", "a\nB\nc\nd\n", false, true)
        assertEquals("update" to (2 to 1), change.kind to (change.additions to change.deletions))
        // Reversing the diff on the new text restores the old text; on text whose lines do not
        // match the hunks it gives null.
        assertEquals("a\nb\nc\n", DiffHelper.applyUnifiedPatch("a\nB\nc\nd\n", change.diff))
        assertNull(DiffHelper.applyUnifiedPatch("x\ny\n", change.diff))
        assertEquals("add", DiffHelper.diffToChange("n.txt", null, "hi\n", false, true).kind)
        assertEquals("delete", DiffHelper.diffToChange("n.txt", "hi\n", null, false, true).kind)

        assertEquals(listOf("@@ -0,0 +1,2 @@", "+hi", "+there"), DiffHelper.patchToChange("n.txt", "add", "hi\nthere\n", true).diff)
        // The ---/+++ header lines of an update patch are dropped, and only the hunk lines remain.
        val update = DiffHelper.patchToChange("f.txt", "update", "--- a/f.txt\n+++ b/f.txt\n@@ -1 +1 @@\n-a\n+b\n", false)
        assertEquals(listOf("@@ -1 +1 @@", "-a", "+b"), update.diff)
        assertEquals(1 to 1, update.additions to update.deletions)

        Files.writeString(dir.resolve("crlf.txt"), "a\r\nb\r\n")
        Files.write(dir.resolve("bin"), byteArrayOf(1, 0, 2))
        // CRLF line ends come back as LF; the binary file and the directory both give null.
        assertEquals("a\nb\n", DiffHelper.readTextFile(dir.resolve("crlf.txt")))
        assertNull(DiffHelper.readTextFile(dir.resolve("bin")))
        assertNull(DiffHelper.readTextFile(dir))
    }

    @Test
    fun `the browser tool launches through npx on PATH, and pictures stay in their folder`() = runBlocking {
        val workspace = dir.resolve("my app")
        val out = dir.resolve("out")
        assertEquals(emptyList(), BrowserLauncher(4321, out, { CommandCatalog.defaults(mapOf("PATH" to dir.toString())) }).launches(workspace))
        val npx = Files.writeString(dir.resolve("npx"), "#!/bin/sh\n")
        npx.setPosixFilePermissions(java.nio.file.attribute.PosixFilePermissions.fromString("rwxr-xr-x"))
        val launcher = BrowserLauncher(4321, out, { CommandCatalog.defaults(mapOf("PATH" to dir.toString())) })
        val launch = launcher.launches(workspace).single()
        assertEquals("wtfcode-browser" to npx.toString(), launch.name to launch.command)
        assertEquals(listOf("-y", "@playwright/mcp@0.0.86", "--cdp-endpoint", launcher.cdpEndpoint(workspace),
            "--caps", "devtools", "--output-dir", out.toString()), launch.args)
        // The workspace path is form-encoded into the query, with slashes as %2F and spaces as +,
        // on the launcher's port.
        assertEquals("http://127.0.0.1:4321/api/agent/browser/cdp?workspace=" +
            workspace.toString().replace("/", "%2F").replace(" ", "+"), launcher.cdpEndpoint(workspace))

        val pictures = dir.resolve("pictures")
        val picture = byteArrayOf(1, 2, 3)
        // coroutineScope waits for the async save, so the file exists before it is read; the label
        // "step 1/a" becomes step-1-a.jpg.
        val name = coroutineScope { ScreenshotStore(pictures, this, { picture }, 1.milliseconds).saveAsync("step 1/a") }
        assertEquals("step-1-a.jpg", name)
        assertContentEquals(picture, ScreenshotStore(pictures, this, { null }).readPicture(name))
        // A capture that throws still returns a name, but nothing is stored under it.
        val failing = coroutineScope { ScreenshotStore(pictures, this, { error("no window") }, 1.milliseconds).saveAsync("later") }
        val store = ScreenshotStore(pictures, this, { null })
        assertNull(store.readPicture(failing))
        assertEquals("x-y.jpg", store.save("x/y", picture))
        Files.write(dir.resolve("secret.jpg"), picture)
        // A name reaching outside the folder, like ../secret.jpg, and a bare .jpg both read as
        // null.
        assertNull(store.readPicture("../secret.jpg"))
        assertNull(store.readPicture(".jpg"))
        assertEquals(3L, store.pictureSize("x-y.jpg"))
    }

    @Test
    fun `trusted commands are plain words under an allowed prefix, found inside shell wrappers`() {
        val wrapped = ShellCommands.toShellCommand(listOf("/bin/bash", "-lc", "git status --short"))
        assertEquals("git status --short", wrapped)
        assertEquals("git status", ShellCommands.unwrapShellCommand("/bin/zsh -c 'git status'"))
        // A bare bash name, or words after the script, leave the text unchanged.
        assertEquals("bash -lc ls", ShellCommands.unwrapShellCommand("bash -lc ls"))
        assertEquals("/bin/sh -c ls extra", ShellCommands.unwrapShellCommand("/bin/sh -c ls extra"))
        // Words with spaces or quotes are single-quoted; an embedded quote closes the quote, is
        // escaped with a backslash, and reopens it.
        assertEquals("echo 'a b' 'it'\\''s'", ShellCommands.toShellCommand(listOf("echo", "a b", "it's")))
        assertEquals("ls; rm x", ShellCommands.unwrapShellCommand("/bin/sh -c \"ls; rm x\""))

        // Even with a blank entry in the list, the empty command is refused below, and lsblk fails
        // although it starts with ls.
        val allowed = listOf("git status", "ls", "cat", " ")
        assertTrue(TrustedCommand.isTrusted(wrapped, allowed))
        assertTrue(TrustedCommand.isTrusted("ls -la 'my dir'", allowed))
        // A heredoc whose delimiter is quoted, with a plain body, counts as trusted.
        assertTrue(TrustedCommand.isTrusted("cat <<'EOF'\nhi\nEOF\n", allowed))
        // Refused: a longer word, separators, pipes, variable expansion, an unclosed quote, an
        // unlisted command, extra commands after a heredoc or a newline, a piped heredoc, an
        // unquoted delimiter, and empty input.
        for (command in listOf("lsblk", "ls; rm x", "ls \"\$HOME\"", "ls 'open", "ls | sh", "rm x",
            "cat <<'EOF'\nEOF\nrm x\nEOF", "cat <<'EOF'|sh\nhi\nEOF", "cat <<EOF\nhi\nEOF", "ls\nrm x", "")) {
            assertFalse(TrustedCommand.isTrusted(ShellCommands.unwrapShellCommand(command), allowed), command)
        }
    }

    @Test
    fun `MCP launches serialize for each runtime and hints join the prompt`() {
        val launches = listOf(McpLaunch("pw", "npx", listOf("-y", "a b"), hint = "Use pw."), McpLaunch("remote", url = "https://x/mcp"))
        // In mcpServers JSON the URL launch gets type http, and the stdio launch keeps command and
        // args.
        assertEquals(node("""{"mcpServers":{"pw":{"command":"npx","args":["-y","a b"]},"remote":{"type":"http","url":"https://x/mcp"}}}"""),
            node(McpLaunch.toMcpServersJson(launches)))
        // As CLI arguments each field is a -c key=value pair under mcp_servers.<name>, with
        // JSON-quoted values.
        assertEquals(listOf("-c", "mcp_servers.pw.command=\"npx\"", "-c", "mcp_servers.pw.args=[\"-y\",\"a b\"]",
            "-c", "mcp_servers.remote.url=\"https://x/mcp\""), McpLaunch.toCliArgs(launches))
        // Only the launch with a command appears among the stdio configs, with an empty env list.
        assertEquals(listOf(mapOf("name" to "pw", "command" to "npx", "args" to listOf("-y", "a b"), "env" to emptyList<String>())),
            McpLaunch.toStdioConfigs(launches))
        // Hints join the prompt after a blank line; with no launches the prompt is unchanged.
        assertEquals("P\n\nUse pw.", McpLaunch.joinHints("P", launches))
        assertEquals("P", McpLaunch.joinHints("P", emptyList()))
    }

    @Test
    fun `lines belong to the prompts sent by uuid from the baseline version, and all do before it`() {
        // Versions compare part by part as numbers, so 2.1.99 sorts below 2.1.330, and a
        // pre-release suffix gives null.
        assertEquals(listOf(true, true, false, null), listOf("2.1.330", "2.2", "2.1.99", "2.1.330-beta").map { MessageCorrelation.isAtLeastBaseline(it) })
        val plain = node("""{"type":"assistant"}""")
        val mine = node("""{"type":"result","user_message_uuids":["u1"]}""")
        val other = node("""{"type":"result","user_message_uuid":"u2"}""")
        val correlation = MessageCorrelation()
        correlation.track("u1")
        assertFalse(correlation.isCorrelated(plain))
        correlation.observe(node("""{"type":"system","subtype":"init","claude_code_version":"2.1.400"}"""))
        // At a new enough version only a result naming a tracked uuid correlates; the u2 result
        // and plain lines do not.
        assertEquals(listOf(false, true, false), listOf(plain, mine, other).map(correlation::isCorrelated))

        correlation.reset()
        correlation.observe(node("""{"type":"system","subtype":"init","claude_code_version":"2.0.9"}"""))
        // Under an older version uuids are not consulted, so the u2 result correlates; once it is
        // observed, the plain line that follows does not.
        assertTrue(correlation.isCorrelated(other))
        correlation.observe(other)
        assertFalse(correlation.isCorrelated(plain))

        correlation.reset()
        correlation.observe(node("""{"type":"system","subtype":"init","claude_code_version":"next"}"""))
        // With a non-numeric version, the plain line correlates and the u2 result does not.
        assertEquals(listOf(true, false), listOf(plain, other).map(correlation::isCorrelated))
    }

    @Test
    fun `a replayed transcript groups each prompt with the updates that answer it`() {
        val builder = TranscriptBuilder()
        // Agent text before any prompt forms an entry with empty text, and consecutive user chunks
        // join into one prompt; an image-only chunk starts an entry without text.
        listOf(
            """{"sessionUpdate":"agent_message_chunk","content":{"type":"text","text":"hello"}}""",
            """{"sessionUpdate":"user_message_chunk","content":{"type":"text","text":"write "}}""",
            """{"sessionUpdate":"user_message_chunk","content":{"type":"text","text":"a.txt"}}""",
            """{"sessionUpdate":"tool_call","toolCallId":"t1"}""",
            """{"sessionUpdate":"agent_message_chunk","content":{"type":"text","text":"done"}}""",
            """{"sessionUpdate":"user_message_chunk","content":{"type":"image","data":"AA=="}}""",
            """{"sessionUpdate":"agent_message_chunk","content":{"type":"text","text":"a picture"}}""",
        ).forEach { builder.append(node(it)) }
        // nodes counts only the updates that follow the prompt, so the second entry holds the tool
        // call and done.
        assertEquals(listOf("" to 1, "write a.txt" to 2, "" to 1), builder.entries.map { it.text to it.nodes.size })
    }
}
