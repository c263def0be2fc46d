/*
 * Immutable session record that pairs identifiers, workspace, provider and model settings with
 * optional usage data and timestamps.
 */
package com.altatix.agent

import com.altatix.client.response.AgentUsageResponse

/**
 * The last three fields default to null, so callers that construct it may leave them out.
 */
internal data class StoredSession(
    val id: String,
    val workspace: String,
    val provider: String,
    val title: String,
    val model: String,
    val effort: String?,
    val mode: String,
    val cliSessionId: String?,
    val actualModel: String?,
    val usage: AgentUsageResponse?,
    val createdAt: Long,
    val updatedAt: Long,
    val handoff: String? = null,
    val origin: String? = null,
    val launchArgs: List<String>? = null,
)
