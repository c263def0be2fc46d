package com.altatix.agent.health

/** Whether a vendor is signed in. */
enum class SignIn {

    /**
     * Ordinals follow declaration order, so reordering changes ordinal-based comparisons.
     */
    READY,

    SIGNED_OUT,

    EXPIRED,

    UNKNOWN,
}
