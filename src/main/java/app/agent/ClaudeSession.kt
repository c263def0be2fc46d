package app.agent

import com.altatix.agent.runtime.AgentSettings
import com.altatix.agent.runtime.ClaudeCatalog
import com.altatix.client.request.AgentImage
import java.nio.file.Path

internal class ClaudeSession(
    private val claude: String,
    private val extraArgs: List<String>,
    private val cwd: Path,
    private val env: Map<String, String>,
    private val onCatalog: (ClaudeCatalog) -> Unit,
) : AgentClientBase<AgentClientBase.PendingTurn>() {
    override fun submit(text: String, images: List<AgentImage>): Boolean = TODO()
    override fun reconfigure(settings: AgentSettings, force: Boolean): Boolean = TODO()
    override fun resolveSessionId(settings: AgentSettings, cwd: String): String = TODO()
    override fun resolveSessionPath(settings: AgentSettings, sessionId: String): String? = TODO()
    override fun start(prompt: String, sessionId: String?, images: List<AgentImage>, settings: AgentSettings, cwd: String?, listener: AgentEventListener, isCancelled: () -> Boolean): Unit = TODO()
    override fun run(prompt: String, settings: AgentSettings, cwd: String?, listenerFor: (String) -> AgentEventListener): Int = TODO()
    override fun onTimeout(turn: PendingTurn): Unit = TODO()
}
