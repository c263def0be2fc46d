/*
 * Describes an agent launch with an optional label, command and resume arguments.
 */
package com.altatix.agent

data class AgentLaunch(
    val label: String? = null,
    val command: String? = null,
    val resumeArgs: String? = null
)
