package app.agent

import com.altatix.agent.health.SignIn
import com.altatix.agent.runtime.acp.AcpOptions
import kotlin.time.Duration.Companion.seconds

/**
 * Cursor Agent CLI over ACP. Its modes are Agent, Plan and Ask, with Agent the
 * default; sign-in is probed headlessly with the `status` command, which says
 * whether the user is logged in.
 */
class CursorAgent(
    env: Map<String, String>,
    probe: HealthProbe = ProcessHealthProbe(timeout = 20.seconds),
) : AcpAgentProvider(AgentKind.CURSOR, env, probe) {

    override val modes = listOf(
        AcpOptions.mode("agent", "Agent", "Edits and runs commands, asking as your Cursor permissions say."),
        AcpOptions.mode("plan", "Plan", "Plans and asks before it builds."),
        AcpOptions.mode("ask", "Ask", "Reads and answers; changes nothing."),
    )

    /**
     * Must equal one of the mode ids above.
     */
    override val defaultModeId = "agent"

    override suspend fun signIn(executable: String, probe: HealthProbe): SignIn {
        // No probe result or no output gives UNKNOWN.
        val out = probe.probe(listOf(executable, "status"))?.output ?: return SignIn.UNKNOWN
        // The match ignores case and scans the whole status text.
        val lower = out.lowercase()
        // Order matters: "not logged in" contains "logged in", so the signed-out tests must come
        // first.
        return when {
            "not logged in" in lower || "not authenticated" in lower -> SignIn.SIGNED_OUT
            "logged in" in lower -> SignIn.READY
            else -> SignIn.UNKNOWN
        }
    }
}
