package com.altatix.ai.provider.acp

/**
 * What starts an ACP agent and how a person installs, signs in to and resumes it.
 * [modelsArgs] makes the CLI print its models; null when it has no such command.
 */
data class AcpAgentSpec(
    val id: String,
    val label: String,
    val command: String,
    val acpArgs: List<String>,
    val install: String,
    val installCommand: String,
    val signInCommand: String,
    val resumeArgs: String,
    val resumeCommand: String,
    val site: String,
    val modelsArgs: List<String>? = null,
)
