/*
 * Turns a JSON limits payload into an AgentLimitsResponse by reading the primary and secondary
 * windows under rateLimits, skipping any that are not objects and returning null when neither is
 * present.
 */
package app.agent

import com.altatix.client.response.AgentLimitWindow
import com.altatix.client.response.AgentLimitsResponse
import tools.jackson.databind.JsonNode

/** Normalizes the agent backend limits response into the app's shared backend-neutral shape. */
object AgentLimitsParser {

    fun parseLimits(providerId: String, limits: JsonNode): AgentLimitsResponse? {
        val rateLimits = limits.path("rateLimits")
        // A field that is absent or not a number becomes null, and usedPercent is divided by 100,
        // so a value of 42 gives a utilization of 0.42.
        val windows = listOf("primary", "secondary").mapNotNull { key ->
            val window = rateLimits.path(key).takeIf { it.isObject } ?: return@mapNotNull null
            AgentLimitWindow(
                id = key,
                minutes = window.path("windowDurationMins").takeIf { it.isNumber }?.asLong(),
                utilization = window.path("usedPercent").takeIf { it.isNumber }?.asDouble()?.div(100.0),
                resetsAt = window.path("resetsAt").takeIf { it.isNumber }?.asLong(),
            )
        }
        // When no window is usable, callers get null instead of an empty response.
        if (windows.isEmpty()) return null
        return AgentLimitsResponse(
            provider = providerId,
            bucket = rateLimits.path("limitId").asString(null),
            windows = windows,
        )
    }
}
