/*
 * Lists the MCP servers a Claude setup declares in three scopes: local entries under
 * projects.<folder> in the config file, project entries from the folder's .mcp.json, and user
 * entries at the config's top level. Files that are absent or fail to parse are read as
 * MissingNode and add no servers.
 */
package app.agent

import app.agent.McpServerParser.parseServers
import app.agent.McpServerParser.readStringArray
import com.altatix.client.Json
import com.altatix.client.response.AgentMcpServerResponse
import tools.jackson.databind.JsonNode
import tools.jackson.databind.node.MissingNode
import java.nio.file.Files
import java.nio.file.Path

class ClaudeServerSource(private val configFile: Path, private val claudeDir: Path) : McpServerLister {
    override fun servers(folder: Path?): List<AgentMcpServerResponse> {
        val config = readJsonOrMissing(configFile)
        // Without a folder, local is null, so no local or project servers are listed.
        val local = folder?.let { config.path("projects").path(it.toString()) }
        // Servers disabled for this project apply to local, project and user servers alike.
        val disabled = readStringArray(local, "disabledMcpServers")
        fun status(name: String, node: JsonNode) = if (name in disabled) "disabled" else "enabled"
        // Results keep the order local, project, user, and a name found in several scopes gives
        // one entry per scope.
        return (local?.let { parseServers(it.path("mcpServers"), "claude", "local", ::status).orEmpty() }.orEmpty()) +
            projectServers(folder, local, disabled) +
            parseServers(config.path("mcpServers"), "claude", "user", ::status)
    }

    // Servers from the project's .mcp.json need approval unless a settings file enables them or enables all of them.
    private fun projectServers(folder: Path?, local: JsonNode?, disabled: Set<String>): List<AgentMcpServerResponse> {
        folder ?: return emptyList()
        val settings = listOf(claudeDir.resolve("settings.json"), folder.resolve(".claude/settings.json"), folder.resolve(".claude/settings.local.json"))
            .map(::readJsonOrMissing)
        // A single settings file with enableAllProjectMcpServers set to true approves every
        // project server.
        val approveAll = settings.any { it.path("enableAllProjectMcpServers").asBoolean(false) }
        val allSettings = settings + listOfNotNull(local)
        val enabled = allSettings.flatMap { readStringArray(it, "enabledMcpjsonServers") }.toSet()
        val disabledJson = allSettings.flatMap { readStringArray(it, "disabledMcpjsonServers") }.toSet()
        val project = readJsonOrMissing(folder.resolve(".mcp.json")).path("mcpServers")
        // Disabling is checked first, so a name that is both enabled and disabled is reported as
        // disabled.
        return parseServers(project, "claude", "project") { name, _ ->
            when {
                name in disabled || name in disabledJson -> "disabled"
                approveAll || name in enabled -> "enabled"
                else -> "needs-approval"
            }
        }
    }

    private fun readJsonOrMissing(path: Path): JsonNode = runCatching {
        if (Files.isRegularFile(path)) Json.mapper.readTree(Files.readString(path)) else null
    }.getOrNull() ?: MissingNode.getInstance()
}
