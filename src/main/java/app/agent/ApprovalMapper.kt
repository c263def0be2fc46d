package app.agent

import com.altatix.agent.runtime.Decision
import com.altatix.agent.runtime.TrustedCommand
import com.altatix.client.response.AgentApprovalResponse
import com.altatix.client.response.AgentItemResponse
import tools.jackson.databind.JsonNode

/**
 * Translates between ACP permission requests, whose options are named like "allow_once" or
 * "reject_always", and the runtime's decisions ("allow", "allow_session", or a refusal).
 */
internal object ApprovalMapper {
  /** Build the approval for a permission request, filling blanks in its tool call from [item]. */
  fun buildApproval(
    sessionId: String,
    turnId: String,
    agentName: String,
    request: JsonNode,
    item: AgentItemResponse?,
  ): AgentApprovalResponse {
    val tc = request.path("toolCall")
    // Blank tool call fields fall back to the item, then to fixed defaults, so kind becomes
    // "other" when both are empty.
    val kind = tc.path("kind").asString("").ifBlank { item?.tool ?: "other" }
    val title = tc.path("title").asString("").ifBlank { item?.title ?: "$agentName asks to go on" }
    val id = tc.path("toolCallId").asString("").takeIf { it.isNotBlank() }
    // Edit, delete and move all count as edits; any other kind, including "other", is a generic
    // tool.
    val category = when (kind) {
      "edit", "delete", "move" -> "edit"
      "execute" -> "command"
      "switch_mode" -> "plan"
      else -> "tool"
    }
    val changes = item?.changes ?: emptyList()
    // Tells whether an allow_session decision would get a lasting option rather than falling back
    // to allow_once.
    val hasAllowAlways = parseOptions(request).any { it.second == "allow_always" }
    return AgentApprovalResponse(
      sessionId = sessionId,
      requestId = "",
      turnId = turnId,
      toolCallId = id,
      category = category,
      title = title,
      tool = kind,
      command = item?.command,
      path = item?.path,
      input = item?.input,
      changes = changes,
      plan = if (kind == "switch_mode") item?.output else null,
      hasAllowAlways = hasAllowAlways,
    )
  }

  /**
   * Pick the offered option matching [decision]: an allow prefers a one-time option, an
   * allow_session a lasting one, anything else a rejection. When none of them is offered, the
   * request is cancelled.
   */
  fun toOutcome(request: JsonNode, decision: Decision): Map<String, Any?> {
    val options = parseOptions(request)
    val preferred = when (decision.kind) {
      "allow" -> listOf("allow_once", "allow_always")
      "allow_session" -> listOf("allow_always", "allow_once")
      else -> listOf("reject_once", "reject_always")
    }
    // Preferences are tried in order, and within one the first offered option wins; an allow with
    // only allow_always offered selects allow_always.
    val chosen = preferred.firstNotNullOfOrNull { pref -> options.firstOrNull { it.second == pref }?.first }
    // A reject decision on a request offering only allow options ends up cancelled.
    return if (chosen != null) selectedOutcome(chosen) else cancelledOutcome
  }

  private fun selectedOutcome(optionId: String): Map<String, Map<String, String>> =
    mapOf("outcome" to mapOf("outcome" to "selected", "optionId" to optionId))

  val cancelledOutcome: Map<String, Any?> = mapOf("outcome" to mapOf("outcome" to "cancelled"))

  /** True only for an execute call that offers allow_once and whose command [TrustedCommand] accepts against [trusted]. */
  fun isTrustedCommand(request: JsonNode, item: AgentItemResponse?, trusted: List<String>): Boolean {
    // An empty trust list trusts nothing.
    if (trusted.isEmpty()) return false
    // The item's tool is used only when the request gives no kind of its own.
    val kind = request.path("toolCall").path("kind").asString(item?.tool ?: "")
    if (kind != "execute") return false
    val allowOnceOffered = parseOptions(request).any { it.second == "allow_once" }
    // A one-time option must be offered, since that is what an allow decision selects first.
    if (!allowOnceOffered) return false
    val command = item?.command ?: return false
    return TrustedCommand.isTrusted(command, trusted)
  }

  /** `(optionId, kind)` pairs the request offered, in order, skipping those without an id. */
  private fun parseOptions(node: JsonNode): List<Pair<String, String>> =
    node.path("options").values().map { toOptionPair(it) }.filter { it.first.isNotBlank() }

  /**
   * Missing fields read as empty, so parseOptions drops an option without an optionId.
   */
  private fun toOptionPair(node: JsonNode): Pair<String, String> = node.path("optionId").asString("") to node.path("kind").asString("")
}
