/*
 * Gathers MCP server entries from up to three JSON config files into one list. When a folder is
 * given, its .agents and .agent configs come first and are labelled "project", then configDir's
 * file is labelled "user". flatMap keeps that order and does not merge duplicate names.
 */
package app.agent

import com.altatix.client.Json
import com.altatix.client.response.AgentMcpServerResponse
import java.nio.file.Files
import java.nio.file.Path
import tools.jackson.databind.JsonNode
import tools.jackson.databind.node.MissingNode

class McpConfigReader(
    private val configDir: Path,
) : McpServerLister {
    override fun servers(folder: Path?): List<AgentMcpServerResponse> {
        val configFiles = buildList {
            if (folder != null) {
                add(folder.resolve(".agents/mcp_config.json") to "project")
                add(folder.resolve(".agent/mcp_config.json") to "project")
            }
            add(configDir.resolve("mcp_config.json") to "user")
        }
        return configFiles.flatMap { (path, source) ->
            val servers = readConfig(path).path("mcpServers")
            McpServerParser.parseServers(servers, "antigravity", source, ::statusOf)
        }
    }

    private fun readConfig(path: Path): JsonNode =
        runCatching {
            // A missing file, a read error or bad JSON all become MissingNode, so
            // path("mcpServers") still returns a node instead of failing.
            if (Files.isRegularFile(path)) Json.mapper.readTree(Files.readString(path)) else null
        }.getOrNull() ?: MissingNode.getInstance()

    // A server is enabled unless it is marked "disabled" or has "enabled" set to false.
    @Suppress("UNUSED_PARAMETER")
    private fun statusOf(name: String, node: JsonNode): String = when {
        // "disabled" is checked first, so {"disabled": true, "enabled": true} is reported as
        // disabled.
        node.path("disabled").asBoolean(false) -> "disabled"
        node.path("enabled").asBoolean(true) -> "enabled"
        else -> "disabled"
    }
}
