/*
 * Declares the callbacks an agent session reports to: session info, approval events, tool calls,
 * items, text, usage, limits and kept changes. Only onMessage and onLimits have empty default
 * bodies, so implementers may skip them.
 */
package app.agent

import com.altatix.agent.runtime.KeptChange
import com.altatix.client.response.AgentItemResponse
import com.altatix.client.response.AgentLimitsResponse
import com.altatix.client.response.AgentUsageResponse

// Receives the events of an agent session.
interface AgentEventListener {
    fun onSessionInfo(sessionId: String, info: String?)
    fun onEvent(event: PendingApproval)
    fun onToolCall(toolCallId: String, title: String, kind: String)
    fun onItem(item: AgentItemResponse)
    fun onMessage(text: String) {}
    fun onText(text: String)
    fun onUsage(usage: AgentUsageResponse)
    fun onLimits(limits: AgentLimitsResponse) {}

    fun onKeptChange(tool: String, change: KeptChange)
}
