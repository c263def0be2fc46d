/*
 * Implements HealthProbe by running the given argument list once through a ProcessRunner, with
 * stderr merged into the output and the variables below removed from the child's environment. The
 * exit code and text are then wrapped in a ProbeAnswer. Unless others are passed, it uses a
 * DefaultRunner and an eight-second limit.
 */
package app.agent

import com.altatix.agent.health.ProbeAnswer
import com.altatix.process.ProcessSpec
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

class ProcessHealthProbe(
    private val runner: ProcessRunner = DefaultRunner(),
    private val timeout: Duration = 8.seconds,
) : HealthProbe {
    override suspend fun probe(args: List<String>): ProbeAnswer? {
        val result = try {
            runner.run(
                ProcessSpec(
                    command = args,
                    removeEnv = claudeEnvKeys,
                    removeEnvPrefixes = claudeEnvPrefixes,
                    merge = true,
                ),
                timeout,
            )
        } catch (e: ProcessException) {
            // A ProcessException gives null. A nonzero exit code still returns an answer, so
            // callers can tell "could not run" from "ran and failed".
            return null
        }
        return ProbeAnswer(result.exitCode, result.output)
    }

    companion object {
        // Environment variables, and variable prefixes, removed from the probe's subprocess.
        internal val claudeEnvKeys = setOf("CLAUDECODE", "CLAUDE_EFFORT", "CLAUDE_PID", "AI_AGENT")
        /**
         * A variable is also removed when its name starts with this prefix, matched with
         * startsWith in DefaultRunner.
         */
        internal val claudeEnvPrefixes = setOf("CLAUDE_CODE_")
    }
}
