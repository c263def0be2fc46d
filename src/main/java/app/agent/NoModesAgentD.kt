package app.agent

import com.altatix.client.response.AgentModeOption

// An ACP agent without modes of its own. See NoModesAgentA.
class NoModesAgentD(env: Map<String, String>) :
    AcpAgentProvider(AgentKind.NO_MODES_D, env) {
    /**
     * Empty: this agent declares no modes, and passes no probe of its own.
     */
    override val modes = emptyList<AgentModeOption>()
}
