package app.agent

import com.altatix.agent.runtime.acp.AcpOptions
import kotlin.time.Duration.Companion.seconds

/**
 * OpenCode over ACP, with two modes: one that edits and runs commands (build,
 * the default) and one that only reads and plans.
 */
class OpenCodeAgent(
    env: Map<String, String>,
    probe: HealthProbe = ProcessHealthProbe(timeout = 20.seconds),
) : AcpAgentProvider(AgentKind.OPEN_CODE, env, probe) {

    /**
     * Only "build" edits or runs anything; "plan" changes nothing.
     */
    override val modes = listOf(
        AcpOptions.mode("build", "Build", "Edits and runs commands, as your OpenCode permissions say."),
        AcpOptions.mode("plan", "Plan", "Reads and plans; changes nothing."),
    )

    /**
     * Must equal one of the mode ids above, here the editing one.
     */
    override val defaultModeId = "build"
}
