/*
 * Groups one agent's settings: model and effort may be null, mode is required, and every list
 * defaults to empty.
 */
package com.altatix.agent.runtime

import java.nio.file.Path

public data class AgentSettings(
    val model: String?,
    val effort: String?,
    val mode: String,
    val skills: List<Path> = emptyList(),
    val trusted: List<String> = emptyList(),
    val carried: List<String> = emptyList(),
    val tools: List<McpLaunch> = emptyList(),
)
