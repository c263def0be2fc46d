package com.altatix.agent.runtime

import tools.jackson.databind.JsonNode
import java.util.concurrent.ConcurrentHashMap

/**
 * Tracks the user message UUIDs that were sent and decides whether a control-stream line carries one of them
 * (`user_message_uuids` / `user_message_uuid`).
 *
 * The [Mode] is detected empirically: [Mode.CORRELATES] from the first UUID-bearing line, otherwise from the
 * `claude_code_version` of the first `{type:"system", subtype:"init"}` line — at/above 2.1.330 means
 * [Mode.CORRELATES], below means [Mode.LEGACY], where every line is accepted.
 */
class MessageCorrelation {
    companion object {
        /**
         * Whether a `claude_code_version` is at/above **2.1.330**. `null` = unparseable, so [observe] leaves the
         * mode unchanged.
         */
        fun isAtLeastBaseline(version: String): Boolean? {
            val current = parseVersion(version) ?: return null
            // The literal always parses, so the !! cannot throw.
            val baseline = parseVersion("2.1.330")!!
            val n = maxOf(current.size, baseline.size)
            for (i in 0 until n) {
                val a = current.getOrElse(i) { 0 }
                val b = baseline.getOrElse(i) { 0 }
                when {
                    a > b -> return true
                    a < b -> return false
                }
            }
            // All components equal means exactly the baseline, which counts as at/above.
            return true
        }

        private fun parseVersion(s: String): List<Int>? {
            // Any non-integer part, such as 2.1.330-beta or an empty string, makes the whole
            // version unparseable.
            val parts = s.trim().split('.').map { it.toIntOrNull() ?: return null }
            return parts.takeIf { it.all { n -> n >= 0 } }
        }
    }

    private enum class Mode {
        UNKNOWN,
        CORRELATES,
        LEGACY,
    }

    /**
     * A concurrent set, so track and isCorrelated can run on different threads.
     */
    private val correlationIds = ConcurrentHashMap.newKeySet<String>()

    @Volatile
    private var mode: Mode = Mode.UNKNOWN

    @Volatile
    private var sawSystemInit = false

    /** Add [id] to the correlation set. Thread-safe. */
    fun track(id: String) {
        correlationIds.add(id)
    }

    /** Clear the correlation set. */
    fun clearCorrelationIds() = correlationIds.clear()

    /**
     * Unlike clearCorrelationIds, this also forgets the detected mode and the init sighting.
     */
    fun reset() {
        mode = Mode.UNKNOWN
        sawSystemInit = false
        correlationIds.clear()
    }

    /** Update [mode] from a parsed control-stream line. A UUID-bearing line sets CORRELATES; a `system/init` line
     *  records that init was seen and, if its `claude_code_version` parses, sets CORRELATES or LEGACY — but never
     *  undoes a CORRELATES already set. */
    fun observe(line: JsonNode) {
        // A UUID-bearing line decides the mode before any init check.
        if (extractUserUuids(line).isNotEmpty()) {
            mode = Mode.CORRELATES
            return
        }
        if (line.path("type").asString("") == "system" && line.path("subtype").asString("") == "init") {
            sawSystemInit = true
            val v = isAtLeastBaseline(line.path("claude_code_version").asString(""))
            // An unparseable version leaves the mode unchanged; CORRELATES holds until reset.
            if (v != null && mode != Mode.CORRELATES) mode = if (v) Mode.CORRELATES else Mode.LEGACY
        }
    }

    /** Whether [line] belongs to a tracked message: always in LEGACY mode, or when it carries a tracked UUID. */
    fun isCorrelated(line: JsonNode): Boolean {
        if (mode == Mode.LEGACY) return true
        if (correlationIds.any { it in extractUserUuids(line) }) return true
        // No matching UUID: a line without any UUID is trusted only after system/init while the mode is still unknown.
        return mode == Mode.UNKNOWN && sawSystemInit && extractUserUuids(line).isEmpty()
    }

    // All non-blank UUIDs from the plural `user_message_uuids` list and the singular `user_message_uuid`, as a set.
    private fun extractUserUuids(line: JsonNode): Set<String> {
        val canonical = line.path("user_message_uuids").values().map { it.asString("") }
        val singular = line.path("user_message_uuid").asString("")
        // Blanks are dropped, so an absent singular field adds no empty UUID.
        return (canonical + singular).filterNot { it.isBlank() }.toSet()
    }
}
