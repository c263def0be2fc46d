package app.agent

import java.nio.file.Path

/**
 * Adapts [AgentHub.prepareLaunch] to a `(name, cwd) -> AgentSession` function.
 */
internal class PrepareLaunchRef(
  private val receiver: AgentHub,
) : (String, Path) -> AgentSession {
  /**
   * Delegates on every call; no session is kept or reused here.
   */
  override fun invoke(name: String, cwd: Path): AgentSession = receiver.prepareLaunch(name, cwd)
}
