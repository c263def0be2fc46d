package app.agent

/**
 * A selectable entry with a display label, a kind and a list of options.
 */
interface PromptChoices {
  /**
   * Implementations must supply options, label and kind; only pickOption has a default.
   */
  val options: List<String>

  /**
   * Pick one of [candidates], or null when none applies. By default nothing is picked.
   */
  fun pickOption(candidates: List<String>): String? = null

  val label: String
  val kind: String
}
