/*
 * Implements AgentEventListener with empty bodies for every callback except onEvent, which is the
 * only one that does any work.
 */
package app.agent

import com.altatix.agent.runtime.Decision
import com.altatix.agent.runtime.KeptChange
import com.altatix.client.response.AgentItemResponse
import com.altatix.client.response.AgentUsageResponse

/**
 * Listener that drops all output and refuses every approval request it is handed.
 */
internal object SilentAgentListener : AgentEventListener {
  override fun onItem(item: AgentItemResponse) = Unit

  override fun onUsage(usage: AgentUsageResponse) = Unit

  /**
   * Invokes the approval's callback at once with a deny Decision, so the permission request still
   * gets an answer even though nothing shows it.
   */
  override fun onEvent(event: PendingApproval) = event.callback(Decision("deny", "nobody is there to answer"))

  override fun onToolCall(toolCallId: String, title: String, kind: String) = Unit

  override fun onText(text: String) = Unit

  override fun onSessionInfo(sessionId: String, info: String?) = Unit

  override fun onKeptChange(tool: String, change: KeptChange) = Unit
}
