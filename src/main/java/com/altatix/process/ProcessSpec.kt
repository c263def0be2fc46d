package com.altatix.process

/**
 * One command to run: [removeEnv] and [removeEnvPrefixes] name variables left out of its environment, and
 * [merge] sends its stderr into its output.
 */
data class ProcessSpec(
    val command: List<String>,
    val removeEnv: Set<String> = emptySet(),
    val removeEnvPrefixes: Set<String> = emptySet(),
    val merge: Boolean = false,
)
