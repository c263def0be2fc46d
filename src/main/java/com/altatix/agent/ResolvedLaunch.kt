/*
 * Holds a resolved launch: its label, command, resume settings, optional words and optional
 * problem.
 */
package com.altatix.agent

internal data class ResolvedLaunch(
    val label: String,
    val command: String,
    val resumeCommand: String,
    val resumeArgs: String,
    val words: List<String>?,
    val resume: List<String>,
    val problem: String?,
)
