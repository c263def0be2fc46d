/*
 * Holds a decision as a free-form kind string with an optional message, answers and mode.
 */
package com.altatix.agent.runtime

public data class Decision(
    val kind: String,
    val message: String? = null,
    val answers: Map<String, String> = emptyMap(),
    val mode: String? = null,
) {
    /**
     * True only for ALLOW or ALLOW_SESSION; DENY and any other string give false.
     */
    public val allowed: Boolean get() = kind == ALLOW || kind == ALLOW_SESSION

    public companion object {
        public const val ALLOW: String = "allow"
        public const val ALLOW_SESSION: String = "allow_session"
        public const val DENY: String = "deny"
    }
}
