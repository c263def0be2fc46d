package app.agent

/**
 * Adapts [AgentHub.indexOf] to a `(String) -> Int` function.
 */
internal class IndexLookup(
  private val receiver: AgentHub,
) : (String) -> Int {
  /**
   * Delegates on every call and returns the Int from indexOf unchanged.
   */
  override fun invoke(id: String): Int = receiver.indexOf(id)
}
