package app.agent

/**
 * Decides which events it handles and renders them. The default
 * declines every event.
 */
interface Reconciler {
  /** Whether this reconciler handles [event] for [agentId]. */
  fun matches(event: String, agentId: String): Boolean

  /**
   * The rendering for [event], or null when this reconciler has nothing
   * to say for it.
   */
  fun render(event: String, update: String): String?

  companion object Defaults {
    /** Declines every event. */
    val NONE: Reconciler = object : Reconciler {
      // Always false, so callers that check matches first never reach render.
      override fun matches(event: String, agentId: String): Boolean = false
      // Null means nothing to render for this event.
      override fun render(event: String, update: String): String? = null
    }
  }
}
