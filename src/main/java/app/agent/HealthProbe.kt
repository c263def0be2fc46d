package app.agent

import com.altatix.agent.health.ProbeAnswer

/** probe shared by health checks and sign-in verification */
interface HealthProbe {
    /** probes the given executables and resolves to the resulting answer */
    suspend fun probe(args: List<String>): ProbeAnswer?
}
