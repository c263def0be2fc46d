package com.altatix.agent.runtime

/** The launched CLI's identity, with a [generation] number. */
data class LaunchIdentity(
    val identity: String,
    val generation: Long,
) {
    /**
     * NONE is one shared instance, but data-class equality also matches any equal copy.
     */
    companion object {
        /** Empty identity with generation `0`. */
        val NONE: LaunchIdentity = LaunchIdentity(identity = "", generation = 0L)
    }
}
