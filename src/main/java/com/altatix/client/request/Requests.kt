/*
 * Request payloads for the agent client: a launch to save, a base64 image, and five classes that
 * declare no properties at all.
 */
package com.altatix.client.request

/** A launch to save: null fields fall back to the provider's defaults. */
data class AgentLaunchRequest(
    val provider: String,
    val command: String? = null,
    val resumeArgs: String? = null,
    val label: String? = null,
)

/** An image sent with a prompt, as base64 data. */
data class AgentImage(val mimeType: String, val data: String)

/** Requests named only by [app.agent.AgentClient]. */
class AgentDecisionRequest
class AgentRevertRequest
class AgentSendRequest
class AgentSettingsRequest
class AgentSteerRequest
