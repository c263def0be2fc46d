/*
 * Lists the MCP servers declared in Codex TOML config files: the project's .codex/config.toml when
 * a folder is given, then config.toml under the Codex home. Each file's mcp_servers table goes
 * through parseServers, and a server is enabled unless its enabled key is false. Missing or
 * unparsable files give no servers.
 */
package app.agent

import app.agent.McpServerParser.parseServers
import com.altatix.client.response.AgentMcpServerResponse
import tools.jackson.databind.JsonNode
import tools.jackson.databind.node.MissingNode
import tools.jackson.dataformat.toml.TomlMapper
import java.nio.file.Files
import java.nio.file.Path

class CodexServerSource(private val codexHome: Path) : McpServerLister {
    override fun servers(folder: Path?): List<AgentMcpServerResponse> {
        val files = listOfNotNull(folder?.let { it.resolve(".codex/config.toml") to "project" }, codexHome.resolve("config.toml") to "user")
        return files.flatMap { (file, scope) ->
            val servers = readTomlOrMissing(file).path("mcp_servers")
            parseServers(servers, "codex", scope) { _, node -> if (node.path("enabled").asBoolean(true)) "enabled" else "disabled" }
        }
    }

    private fun readTomlOrMissing(path: Path): JsonNode = runCatching {
        if (Files.isRegularFile(path)) tomlMapper.readTree(Files.readString(path)) else null
    }.getOrNull() ?: MissingNode.getInstance()

    private companion object {
        // One mapper is built once and shared by every read.
        val tomlMapper: TomlMapper = TomlMapper.builder().build()
    }
}
