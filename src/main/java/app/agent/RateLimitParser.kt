/*
 * Builds an AgentLimitsResponse with one window for each key under unifiedWindows.
 */
package app.agent

import com.altatix.client.response.AgentLimitWindow
import com.altatix.client.response.AgentLimitsResponse
import tools.jackson.databind.JsonNode

// Reads the rate-limit windows under rate_limit_info.unifiedWindows.
object RateLimitParser {
    // Length in minutes of the known windows.
    private val windowMinutes = mapOf("five_hour" to 300L, "seven_day" to 10080L)

    fun parseLimits(providerId: String, stream: JsonNode): AgentLimitsResponse? {
        val unified = stream.path("rate_limit_info").path("unifiedWindows")
        // Only five_hour and seven_day get a length; other keys keep null minutes. A non-numeric
        // utilization or resetsAt becomes null rather than 0.
        val windows = unified.propertyNames().map { key ->
            val value = unified.path(key)
            AgentLimitWindow(
                id = key,
                minutes = windowMinutes[key],
                utilization = value.path("utilization").takeIf(JsonNode::isNumber)?.asDouble(),
                resetsAt = value.path("resetsAt").takeIf(JsonNode::isNumber)?.asLong(),
                status = value.path("status").asString(null)
            )
        }
        // A missing rate_limit_info or an empty unifiedWindows object gives null instead of a
        // response with no windows.
        return if (windows.isEmpty()) null else AgentLimitsResponse(providerId, windows = windows)
    }
}
