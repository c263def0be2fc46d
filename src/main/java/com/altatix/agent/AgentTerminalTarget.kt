/*
 * Identifies a terminal by provider, CLI session id and display title.
 */
package com.altatix.agent

data class AgentTerminalTarget(
    val provider: String,
    val cliSessionId: String,
    val title: String
)
