package com.altatix.agent.runtime

import com.altatix.client.Json

/**
 * A single MCP server launch, transport-agnostic: a local stdio server (command + args) or a remote HTTP server (url).
 * Each runtime adapter turns these into its CLI flags / MCP config.
 *
 * [hint] is an optional standalone block for the prompt. The serializers ([toMcpServersJson], [toCliArgs],
 * [toStdioConfigs]) skip it; [joinHints] appends it to the prompt.
 */
data class McpLaunch(
    val name: String,
    val command: String = "",
    val args: List<String> = emptyList(),
    val hint: String? = null,
    val url: String? = null,
) {
    /**
     * Hints are joined after the prompt with blank lines, e.g. prompt "P" and one hint "H" give
     * "P\n\nH"; with no hints the prompt is returned unchanged.
     */
    companion object {
        /** Combine the core prompt with every hint block from the launches that carry one. */
        fun joinHints(prompt: String, launches: List<McpLaunch>): String =
            (listOf(prompt) + launches.mapNotNull { it.hint }).joinToString("\n\n")

        /**
         * Serialize launches as `mcpServers` JSON, keyed by name.
         * `type` is `"http"` for remote servers, left unset (stdio) for local ones.
         */
        fun toMcpServersJson(launches: List<McpLaunch>): String {
            // associate keeps the last launch when two share a name, so duplicate names collapse
            // to one entry.
            val entries =
                launches.associate { launch ->
                    launch.name to
                        when (val url = launch.url) {
                            // With no url the launch is stdio: command and args are written even
                            // if blank, and no type key is set.
                            null -> mapOf("command" to launch.command, "args" to launch.args)
                            else -> mapOf("type" to "http", "url" to url)
                        }
                }
            return Json.mapper.writeValueAsString(mapOf("mcpServers" to entries))
        }

        /** Serialize launches as `-c mcp_servers.*` override args (for flag-based runtimes). */
        fun toCliArgs(launches: List<McpLaunch>): List<String> =
            launches.flatMap { launch ->
                when (val url = launch.url) {
                    // Values are JSON-encoded so spaces and quotes survive, e.g. command npx gives
                    // command="npx" and args [-y, pkg] gives args=["-y","pkg"]; the name is
                    // inserted raw.
                    null ->
                        listOf(
                            "-c",
                            "mcp_servers.${launch.name}.command=${Json.mapper.writeValueAsString(launch.command)}",
                            "-c",
                            "mcp_servers.${launch.name}.args=${Json.mapper.writeValueAsString(launch.args)}",
                        )
                    else -> listOf("-c", "mcp_servers.${launch.name}.url=${Json.mapper.writeValueAsString(url)}")
                }
            }

        /** Local stdio servers as `{name, command, args, env}` configs, skipping remote ones. */
        fun toStdioConfigs(launches: List<McpLaunch>): List<Map<String, Any>> =
            launches.filter { it.url == null }.map {
                // env is always an empty list.
                mapOf("name" to it.name, "command" to it.command, "args" to it.args, "env" to emptyList<String>())
            }
    }
}
