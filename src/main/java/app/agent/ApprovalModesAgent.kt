package app.agent

import com.altatix.agent.runtime.acp.AcpOptions

// An ACP agent with four approval modes: Default, Auto edit, Plan and YOLO.
class ApprovalModesAgent(env: Map<String, String>) :
    AcpAgentProvider(AgentKind.APPROVAL_MODES, env) {
    /**
     * No defaultModeId is set here, so the default is left to AcpAgentProvider.
     */
    override val modes = listOf(
        AcpOptions.mode("default", "Default", "Asks before edits and commands."),
        AcpOptions.mode("auto-edit", "Auto edit", "Edits files without asking; asks before commands."),
        AcpOptions.mode("plan", "Plan", "Reads and plans; changes nothing."),
        AcpOptions.mode("yolo", "YOLO", "Edits and runs anything without asking."),
    )
}
