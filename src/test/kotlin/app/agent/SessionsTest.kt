/*
 * Runs whole turns through AgentHub for the gemini, opencode, codex and claude providers. Each
 * turn is launched with prepareLaunch and started with a prompt, a settings mode and a Recorder.
 * The tests then check the files written under the temp home, plus the approvals, items, text,
 * limits, usage and session ids the recorder collected. Hubs and sessions are closed through `use`
 * or `close`. Resuming passes a session id from one recorder into a later turn, and the counters
 * that turn reports show the history carried over.
 */
package app.agent

import com.altatix.agent.runtime.Decision
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

/** A turn with each protocol's session, as AgentHub launches it, with its approvals. */
class SessionsTest {
    /**
     * JUnit gives each test a fresh directory, used both as the hub's home and as the folder whose
     * files the assertions read back.
     */
    @TempDir lateinit var home: Path

    /**
     * Refuses every approval with reason "no", so a resumed turn's write or command is blocked.
     */
    private val deny = { _: PendingApproval -> Decision(Decision.DENY, "no") }

    /**
     * A null sessionId starts fresh, while a value resumes that session; the caller owns the
     * returned session and must close it.
     */
    private fun turn(hub: AgentHub, provider: String, prompt: String, recorder: Recorder, mode: String, sessionId: String? = null,
                     trusted: List<String> = emptyList()): AgentSession =
        hub.prepareLaunch(provider, home).also {
            // Later starts on an already running session pass null here instead of the home path,
            // and the closing lambda always answers false.
            it.start(prompt, sessionId, emptyList(), settings(mode, trusted), home.toString(), recorder) { false }
        }

    @Test
    fun `an ACP turn asks before it writes, and a loaded session goes on`() = stubHub(home).use { hub ->
        val allow = Recorder()
        // The only session id the first turn reported is kept so the refused turn can resume the
        // same conversation.
        val id = turn(hub, "gemini", "write notes.txt hello there", allow, "default").use { allow.sessions.single() }
        assertEquals("hello there\n", Files.readString(home.resolve("notes.txt")))
        val approval = allow.approvals.single().response
        assertEquals("edit", approval.category)
        assertEquals("notes.txt", approval.changes.single().path)
        // Skips the first diff line and compares only the added text; `before` being null below
        // means notes.txt did not exist before the turn.
        assertEquals(listOf("+hello there"), allow.items.single().changes.single().diff.drop(1))
        assertEquals(null, allow.kept.single().before)
        assertTrue(allow.text.contains("Wrote 2 words"))
        // The catalog the agent reported now shapes the provider's entry.
        val gemini = hub.listProviders(home, false)[2]
        assertEquals(listOf("ask", "auto"), gemini.modes.map { it.id })
        assertEquals("summary", gemini.commands.single().name)

        val refused = Recorder(deny)
        val session = turn(hub, "gemini", "write notes.txt changed", refused, "default", sessionId = id)
        session.use {
            assertEquals(id, refused.sessions.single())
            assertEquals("hello there\n", Files.readString(home.resolve("notes.txt")))
            assertEquals("failed", refused.items.single().status)
            assertTrue(refused.kept.isEmpty())
            // The loaded history is kept apart, not reported as new text.
            assertFalse(refused.text.contains("Wrote"))
            assertTrue(refused.text.contains("permission was refused"))
            // Counting gives 3: the loaded first prompt, the refused second, and this one started
            // on the same session with no id.
            it.start("how far along", null, emptyList(), settings("default"), null, refused) { false }
            assertTrue(refused.text.contains("prompt 3 of this session"))
        }
    }

    @Test
    fun `a trusted command runs without asking in ACP and Codex`() = stubHub(home).use { hub ->
        for (provider in listOf("opencode", "codex")) {
            // Any approval request throws, so a trusted command that still asked would fail the
            // test.
            val recorder = Recorder { error("asked for a trusted command") }
            // Even in mode "ask", listing echo as trusted lets `echo` run without an approval for
            // both providers.
            turn(hub, provider, "run echo trusted-$provider", recorder, "ask", trusted = listOf("echo")).close()
            assertTrue(recorder.approvals.isEmpty())
            assertTrue(recorder.items.any { it.output.orEmpty().contains("trusted-$provider") }, "$provider: ${recorder.items}")
        }
    }

    @Test
    fun `a Codex turn runs a command once approved, reports limits, and can be steered and resumed`() = stubHub(home).use { hub ->
        val recorder = Recorder()
        val first = turn(hub, "codex", "run ls", recorder, "auto")
        first.use {
            assertEquals("command", recorder.approvals.single().response.category)
            assertEquals("ls", recorder.items.single().command)
            assertEquals("completed", recorder.items.single().status)
            assertTrue(recorder.text.contains("`ls` exited with 0"))
            // One limits report arrives, and it carries two windows, in this order.
            assertEquals(listOf("primary", "secondary"), recorder.limits.single().windows.map { w -> w.id })
            assertEquals(1, recorder.usage.size)
        }
        val thread = recorder.sessions.single()

        // Steering while the approval waits; the refusal leaves the command unrun.
        lateinit var steered: AgentSession
        // The steer is submitted while the approval is pending, and the denial goes through
        // approval.callback; returning null leaves the decision to that callback.
        val refused = Recorder { approval ->
            assertTrue(steered.submit("mind the tests", emptyList()))
            approval.callback(Decision(Decision.DENY))
            null
        }
        // Assigned before start, because the approval lambda above reads `steered`, and lateinit
        // would throw if it were read unset.
        steered = hub.prepareLaunch("codex", home)
        steered.use {
            it.start("run touch made.txt", thread, emptyList(), settings("auto"), null, refused) { false }
            assertFalse(Files.exists(home.resolve("made.txt")))
            assertEquals("declined", refused.items.single().status)
            assertTrue(refused.text.contains("Steered: mind the tests."))
            assertEquals(thread, refused.sessions.single())
            assertNotNull(it.resolveSessionPath(settings("auto"), thread))
            it.start("and now", null, emptyList(), settings("auto"), null, refused) { false }
            assertTrue(refused.text.contains("turn 3 of this thread"))
        }
        // Once `use` has closed the session, submit returns false.
        assertFalse(steered.submit("too late", emptyList()))
    }

    @Test
    fun `a Codex file change is approved, diffed and kept`() = stubHub(home).use { hub ->
        Files.writeString(home.resolve("a.txt"), "old\n")
        val recorder = Recorder()
        turn(hub, "codex", "write a.txt new", recorder, "auto").close()
        assertEquals("new\n", Files.readString(home.resolve("a.txt")))
        assertEquals("edit", recorder.approvals.single().response.category)
        // The diff for a.txt is the removed "-old" then the added "+new", and kept records that
        // same before/after pair.
        assertEquals(listOf("-old", "+new"), recorder.items.single().changes.single().diff)
        assertEquals("old\n" to "new\n", recorder.kept.single().let { it.before to it.after })
    }

    @Test
    fun `a Claude turn asks before it writes, and a resumed session ignores the replayed lines`() = stubHub(home).use { hub ->
        val recorder = Recorder()
        turn(hub, "claude", "write a.txt hi", recorder, "default").close()
        assertEquals("hi\n", Files.readString(home.resolve("a.txt")))
        val approval = recorder.approvals.single().response
        assertEquals("edit", approval.category)
        assertEquals("a.txt", approval.path)
        assertEquals("a.txt", recorder.kept.single().file.fileName.toString())
        // The whole text equals the reply, so no other lines are mixed in.
        assertEquals("Wrote a.txt.", recorder.text.toString())
        assertEquals(listOf("five_hour", "seven_day"), recorder.limits.single().windows.map { it.id })
        assertEquals(3L, recorder.usage.single().inputTokens)
        val id = recorder.sessions.single()
        assertEquals("/review", hub.listProviders(home, false)[0].commands[1].name)

        val refused = Recorder(deny)
        // Resuming with deny leaves a.txt in place, and the reply names the refused command.
        turn(hub, "claude", "run rm a.txt", refused, "default", sessionId = id).use {
            assertTrue(Files.exists(home.resolve("a.txt")))
            assertEquals("I did not run `rm a.txt`: permission was refused.", refused.text.toString())
            assertEquals("failed", refused.items.single().status)
            assertEquals(id, refused.sessions.single())
        }
        val path = hub.prepareLaunch("claude", home).resolveSessionPath(settings("default"), id)
        // The session file found from the id holds the refused command, which shows the resumed
        // turn was saved under the same session.
        assertTrue(Files.readString(Path.of(path!!)).contains("rm a.txt"))
    }

    @Test
    fun `a Claude prompt sent during a turn joins it, and an unknown session fails with the CLI's words`() = stubHub(home).use { hub ->
        lateinit var session: AgentSession
        // Submits during the approval, then allows by returning the decision directly instead of
        // using the callback.
        val recorder = Recorder { approval ->
            assertTrue(session.submit("and be quick", emptyList()))
            Decision(Decision.ALLOW)
        }
        session = hub.prepareLaunch("claude", home)
        session.use {
            it.start("run echo hi", null, emptyList(), settings("default"), null, recorder) { false }
            // The prompt submitted mid-turn is acknowledged at the end of this turn's text.
            assertTrue(recorder.text.endsWith("Also noted: and be quick."))
        }
        // An unknown session id makes start throw AgentException, and its message carries the
        // CLI's own words.
        val error = assertFailsWith<AgentException> {
            turn(hub, "claude", "hello", Recorder(), "default", sessionId = "no-such-session")
        }
        assertTrue(error.message!!.contains("No conversation found"))
    }
}
