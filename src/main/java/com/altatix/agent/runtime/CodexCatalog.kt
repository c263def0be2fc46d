package com.altatix.agent.runtime

import com.altatix.client.response.AgentCommand
import com.altatix.client.response.AgentModelOption

/** Codex's models and skills, as data. */
public data class CodexCatalog(
    val models: List<AgentModelOption>,
    val skills: List<AgentCommand>,
)
