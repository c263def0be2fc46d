package com.altatix.agent.health

/** Exit code and output of one probe. */
data class ProbeAnswer(
    val exitCode: Int,
    val output: String,
)
