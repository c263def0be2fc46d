/*
 * Holds an executable path with arguments; args defaults to empty, but resume must be given.
 */
package com.altatix.agent

data class LaunchCommand(
    val path: String,
    val args: List<String> = emptyList(),
    val resume: List<String>
)
