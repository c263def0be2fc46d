/*
 * Pairs an options value with a command list; either argument left out takes its default.
 */
package com.altatix.agent.runtime.acp

import com.altatix.client.response.AgentCommand

data class AcpCatalog(
    val options: AcpOptions = AcpOptions(),
    val commands: List<AgentCommand> = emptyList(),
)
