package app.agent

import com.altatix.agent.runtime.AgentSettings
import com.altatix.agent.runtime.LaunchIdentity
import com.altatix.client.request.AgentImage

// A session with one agent engine.
interface AgentSession : AutoCloseable {
    val isActive: Boolean

    /**
     * Sessions count as resumable unless an implementation overrides this.
     */
    val canResume: Boolean get() = true

    // Returns whether the follow-up was taken by the running session.
    fun submit(text: String, images: List<AgentImage>): Boolean

    // Returns whether the settings were applied.
    fun reconfigure(settings: AgentSettings, force: Boolean): Boolean

    /**
     * Implementations without a launch identity keep NONE.
     */
    val launchIdentity: LaunchIdentity get() = LaunchIdentity.NONE

    // Does nothing by default.
    fun attachHook(limitsListener: LimitsListener) {}

    fun resolveSessionId(settings: AgentSettings, cwd: String): String
    /**
     * May return null for a session id.
     */
    fun resolveSessionPath(settings: AgentSettings, sessionId: String): String?

    fun start(
        prompt: String,
        sessionId: String?,
        images: List<AgentImage>,
        settings: AgentSettings,
        cwd: String?,
        listener: AgentEventListener,
        isCancelled: () -> Boolean
    )

    /**
     * Unlike start, takes no session id or images and returns an Int; listenerFor is called with a
     * String to get the listener.
     */
    fun run(prompt: String, settings: AgentSettings, cwd: String?, listenerFor: (String) -> AgentEventListener): Int
}
