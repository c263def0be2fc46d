package app.agent

import com.altatix.agent.runtime.AgentSettings
import com.altatix.agent.runtime.CodexCatalog
import com.altatix.client.request.AgentImage
import com.altatix.client.response.AgentCommand
import java.nio.file.Path

internal class CodexSession(
    private val codex: String,
    private val path: Path,
    private val extraArgs: List<String>,
    private val resumeSessionId: List<String>,
    private val env: Map<String, String>,
    private val loadSkills: () -> List<AgentCommand>,
) : AgentClientBase<AgentClientBase.PendingTurn>() {
    override fun submit(text: String, images: List<AgentImage>): Boolean = TODO()
    override fun reconfigure(settings: AgentSettings, force: Boolean): Boolean = TODO()
    override fun resolveSessionId(settings: AgentSettings, cwd: String): String = TODO()
    override fun resolveSessionPath(settings: AgentSettings, sessionId: String): String? = TODO()
    override fun start(prompt: String, sessionId: String?, images: List<AgentImage>, settings: AgentSettings, cwd: String?, listener: AgentEventListener, isCancelled: () -> Boolean): Unit = TODO()
    override fun run(prompt: String, settings: AgentSettings, cwd: String?, listenerFor: (String) -> AgentEventListener): Int = TODO()
    override fun onTimeout(turn: PendingTurn): Unit = TODO()
    companion object {
        fun builtinSkills(): List<AgentCommand> = emptyList()
        fun loadCatalog(codex: String, env: Map<String, String>, path: Path): CodexCatalog? = null
    }
}
