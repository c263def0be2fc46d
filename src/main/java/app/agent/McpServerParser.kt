/*
 * Turns a JSON object of named server entries into AgentMcpServerResponse objects, and reads
 * string sets from config nodes, for the Claude and Codex sources.
 */
package app.agent

import com.altatix.client.response.AgentMcpServerResponse
import tools.jackson.databind.JsonNode
import java.net.URI

object McpServerParser {
    fun parseServers(servers: JsonNode, agent: String, scope: String, status: (String, JsonNode) -> String): List<AgentMcpServerResponse> =
        if (!servers.isObject) emptyList() else servers.properties().filter { it.value.isObject }.map { (name, node) ->
            val url = node.path("url").asString("").ifBlank { node.path("serverUrl").asString("") }
            // An absent or unrecognised type falls back on the url: any non-blank url means http,
            // and otherwise the server is stdio.
            val transport = when (node.path("type").asString("")) { "sse" -> "sse"; "http", "streamable_http", "streamable-http" -> "http"; else -> if (url.isNotBlank()) "http" else "stdio" }
            AgentMcpServerResponse(agent, name, scope, status(name, node), transport, serverLabel(node.path("command").asString(""), url))
        }

    /**
     * Blank entries are dropped and duplicates collapse into one. A null node or a non-array value
     * yields an empty set.
     */
    fun readStringArray(servers: JsonNode?, key: String): Set<String> {
        val array = servers?.path(key)
        return if (array != null && array.isArray) {
            array.mapNotNull { it.asString("").takeIf(String::isNotBlank) }.toSet()
        } else {
            emptySet()
        }
    }

    // Labels a server by its URL's host, or else by the command's file name.
    private fun serverLabel(command: String, url: String): String =
        if (url.isNotBlank()) runCatching { URI(url.trim()).host }.getOrNull() ?: "a remote server"
        else command.trim().substringAfterLast('/').substringAfterLast('\\')
}
