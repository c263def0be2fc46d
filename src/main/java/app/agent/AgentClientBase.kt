package app.agent

import com.altatix.agent.runtime.AgentSettings
import com.altatix.client.response.AgentLimitsResponse
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Base for clients that drive an agent over a connection: holds the connection and the turn in
 * flight, routes limits to the right listener, and awaits turns with cancellation.
 */
internal abstract class AgentClientBase<T : AgentClientBase.PendingTurn> : AgentSession {

  @Volatile protected var conn: AgentConnection? = null

  /** The turn in flight, if any. */
  @Volatile protected var turn: T? = null

  /** The listener limits are delivered to when no turn is in flight. */
  @Volatile private var hook: LimitsListener? = null
  override fun attachHook(limitsListener: LimitsListener) {
    hook = limitsListener
  }

  /**
   * Deliver [limits] to the listener of the turn in flight, or to the attached hook when there is
   * none.
   */
  protected fun forwardLimits(limits: AgentLimitsResponse) {
    // Read the volatile once so the listener check and the delivery see the same turn.
    val current = turn
    val turnListener = current?.listener
    if (turnListener != null) {
      turnListener.onLimits(limits)
    } else {
      hook?.applyLimits(limits)
    }
  }

  override val isActive: Boolean get() = conn?.isAlive ?: false
  override fun close() {
    // Clearing the field before closing makes isActive report false while close is still running.
    val c = conn
    conn = null
    c?.close()
  }

  /** The folder the session works in when [run] is given none. */
  protected abstract val workDir: Path

  /** One turn, without images, in the session [resolveSessionId] gives; 0 when it ends well, else 1. */
  override fun run(prompt: String, settings: AgentSettings, cwd: String?, listenerFor: (String) -> AgentEventListener): Int =
    try {
      val id = resolveSessionId(settings, cwd ?: workDir.toString())
      start(prompt, id, emptyList(), settings, cwd, listenerFor(id)) { false }
      0
    } catch (e: Exception) {
      1
    }

  /**
   * Ask the agent to stop [turn] once the user has cancelled it. Anything it throws is ignored by
   * the caller.
   */
  protected abstract fun onTimeout(turn: T)

  /**
   * Block until [turn] completes, polling every 250 ms. Once [cancelled] reports true, the turn is
   * marked cancelled and [onTimeout] is called; if the turn still has not completed after the
   * grace period, the connection is closed.
   */
  protected fun awaitTurn(turn: T, cancelled: () -> Boolean) {
    var grace = 0L
    while (true) {
      try {
        turn.done.get(250, TimeUnit.MILLISECONDS)
        return
      } catch (_: TimeoutException) {
        // A grace of zero means no cancellation has been seen yet, so onTimeout runs at most once
        // per call.
        if (grace == 0L && cancelled()) {
          turn.cancelled = true
          grace = System.nanoTime()
          try {
            // A failure here must not end the wait; the grace period still decides when to give
            // up.
            onTimeout(turn)
          } catch (_: Throwable) {}
        }
        // After 15 s without completion the connection is closed and this returns normally, even
        // though the turn's future may never complete.
        if (grace != 0L && System.nanoTime() - grace > CANCEL_GRACE_NANOS) {
          close()
          return
        }
      } catch (e: ExecutionException) {
        // Rethrow the failure the turn was completed with, not the wrapper around it.
        throw e.cause ?: e
      }
    }
  }

  /** The last four non-blank lines of [text], joined and cut to 600 characters, or [fallback] when nothing is left. */
  fun tailSummary(text: String, fallback: String): String =
    text.lines().filter { it.isNotBlank() }.takeLast(4).joinToString(" ").take(600).ifBlank { fallback }

  companion object {
    /** How long a cancelled turn may keep running before the connection is closed. */
    private const val CANCEL_GRACE_NANOS = 15_000_000_000L // 15s
  }

  /** One turn in flight, and the state that makes awaiting it terminate. */
  open class PendingTurn(
    val turnId: String,
    /** The listener this turn's output is delivered to. */
    val listener: AgentEventListener
  ) {
    val done: CompletableFuture<Unit> = CompletableFuture()

    /** Set once the user has cancelled this turn. */
    @Volatile var cancelled = false
  }
}
