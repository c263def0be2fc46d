package com.altatix.agent.runtime

import com.altatix.client.response.AgentCommand
import com.altatix.client.response.AgentModelOption

/** Claude's models and commands, as data. */
public data class ClaudeCatalog(
    val models: List<AgentModelOption>,
    val commands: List<AgentCommand>,
)
