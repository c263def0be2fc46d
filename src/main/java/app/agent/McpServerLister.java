package app.agent;

import com.altatix.client.response.AgentMcpServerResponse;

import java.nio.file.Path;
import java.util.List;

/**
 * Seam through which an {@link AgentProvider} exposes the MCP servers it has configured.
 */
public interface McpServerLister {
    /**
     * Lists the MCP servers configured for the working directory cwd.
     */
    List<AgentMcpServerResponse> servers(Path cwd);
}
