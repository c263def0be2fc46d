/*
 * Test helpers that build an AgentHub over a private home and a PATH led by stubs/bin. A Recorder
 * listener stores every callback in synchronized collections, so a test can assert on them after a
 * session.
 */
package app.agent

import com.altatix.agent.runtime.AgentSettings
import com.altatix.agent.runtime.Decision
import com.altatix.agent.runtime.KeptChange
import com.altatix.client.response.AgentItemResponse
import com.altatix.client.response.AgentLimitsResponse
import com.altatix.client.response.AgentUsageResponse
import java.nio.file.Path
import java.util.Collections

/** The environment the tests give AgentHub: the stand-ins first on PATH, and a home of the test's own. */
fun stubEnv(home: Path): Map<String, String> = mapOf(
    "PATH" to Path.of("stubs/bin").toAbsolutePath().toString() + ":" + System.getenv("PATH"),
    "HOME" to home.toString(),
    "CODEX_HOME" to home.resolve(".codex").toString(),
)

/**
 * The same env goes to the hub and to the probe's DefaultRunner, so probed processes see the test
 * environment; passing a null store makes saving launches fail, as HubTest checks.
 */
fun stubHub(home: Path, store: AgentCommandStore? = AgentCommandStore(home.resolve("commands.json"))) =
    stubEnv(home).let { env -> AgentHub(env, home, settings = store, healthProbe = ProcessHealthProbe(DefaultRunner(env)), userHome = home) }

/**
 * Settings with null first two arguments, the given mode, and a trusted list that defaults to
 * empty.
 */
fun settings(mode: String, trusted: List<String> = emptyList()) = AgentSettings(null, null, mode, trusted = trusted)

/** Records what a session reports and answers each approval with [answer]. */
class Recorder(private val answer: (PendingApproval) -> Decision? = { Decision(Decision.ALLOW) }) : AgentEventListener {
    // Synchronized so that appends from callback threads and reads from the test do not race;
    // iterating one needs its lock held.
    val sessions = Collections.synchronizedList(ArrayList<String>())
    val approvals = Collections.synchronizedList(ArrayList<PendingApproval>())
    val items = Collections.synchronizedList(ArrayList<AgentItemResponse>())
    val kept = Collections.synchronizedList(ArrayList<KeptChange>())
    val limits = Collections.synchronizedList(ArrayList<AgentLimitsResponse>())
    val usage = Collections.synchronizedList(ArrayList<AgentUsageResponse>())
    // StringBuffer makes text appends synchronized for the same reason.
    val text = StringBuffer()

    override fun onSessionInfo(sessionId: String, info: String?) { sessions.add(sessionId) }
    override fun onEvent(event: PendingApproval) {
        approvals.add(event)
        // A null answer leaves the approval pending; otherwise the decision goes to the event's
        // callback.
        answer(event)?.let(event.callback)
    }
    override fun onToolCall(toolCallId: String, title: String, kind: String) {}
    override fun onItem(item: AgentItemResponse) { items.add(item) }
    override fun onText(text: String) { this.text.append(text) }
    override fun onUsage(usage: AgentUsageResponse) { this.usage.add(usage) }
    override fun onLimits(limits: AgentLimitsResponse) { this.limits.add(limits) }
    override fun onKeptChange(tool: String, change: KeptChange) { kept.add(change) }
}
