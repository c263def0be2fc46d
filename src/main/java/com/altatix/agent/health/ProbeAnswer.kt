package com.altatix.agent.health

/** Exit code and output of one probe. */
internal data class ProbeAnswer(
    val exitCode: Int,
    val output: String,
)
