package app.agent

import com.altatix.agent.runtime.Decision
import com.altatix.client.response.AgentApprovalResponse

/**
 * A permission request awaiting a decision: the approval as received and the [callback] that
 * answers it.
 */
class PendingApproval(val response: AgentApprovalResponse, val callback: (Decision) -> Unit)
