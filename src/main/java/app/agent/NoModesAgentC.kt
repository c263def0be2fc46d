package app.agent

import com.altatix.client.response.AgentModeOption
import kotlin.time.Duration.Companion.seconds

// An ACP agent without modes of its own. See NoModesAgentA.
class NoModesAgentC(
    env: Map<String, String>,
    probe: HealthProbe = ProcessHealthProbe(timeout = 20.seconds),
) : AcpAgentProvider(AgentKind.NO_MODES_C, env, probe) {
    /**
     * Empty: this agent declares no modes. Unlike NoModesAgentA, it passes a 20-second command
     * probe.
     */
    override val modes = emptyList<AgentModeOption>()
}
