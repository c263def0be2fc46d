/*
 * Runs an external command to completion off the caller's thread. DefaultRunner builds the child's
 * environment from its own map, minus the spec's removed names and prefixes. It then starts the
 * process, waits up to the timeout and kills it afterwards in every case. A failed start or an
 * expired wait becomes ProcessException; otherwise ProcessResult carries the exit code and text.
 */
package app.agent

import com.altatix.process.ProcessSpec
import java.util.concurrent.TimeUnit
import kotlin.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/** Exit code and output of a finished process. */
data class ProcessResult(val exitCode: Int, val output: String)

/** A process that could not start or did not finish in time. */
class ProcessException(message: String, cause: Throwable? = null) : Exception(message, cause)

/** Runs a process to its end. */
interface ProcessRunner {
    suspend fun run(spec: ProcessSpec, timeout: Duration): ProcessResult
}

/** Runs processes on this machine, with [environment] less the spec's removed variables. */
class DefaultRunner(private val environment: Map<String, String> = System.getenv()) : ProcessRunner {
    /**
     * runInterruptible on the IO dispatcher keeps the blocking wait off the caller's thread and
     * interrupts it when the coroutine is cancelled.
     */
    override suspend fun run(spec: ProcessSpec, timeout: Duration): ProcessResult = runInterruptible(Dispatchers.IO) {
        val builder = ProcessBuilder(spec.command).redirectErrorStream(spec.merge)
        builder.environment().apply {
            // Clearing first means the child gets only the filtered entries of environment, not
            // whatever ProcessBuilder copied in.
            clear()
            putAll(environment.filterKeys { key -> key !in spec.removeEnv && spec.removeEnvPrefixes.none(key::startsWith) })
        }
        // Without merge, stderr is discarded instead of filling an unread pipe.
        if (!spec.merge) builder.redirectError(ProcessBuilder.Redirect.DISCARD)
        val process = try {
            builder.start()
        } catch (e: Exception) {
            throw ProcessException("${spec.command.first()} could not start: ${e.message}", e)
        }
        try {
            // Closing stdin gives end of input to a child that reads it.
            process.outputStream.close()
            // The output is read on its own thread, so a full pipe cannot stall the wait.
            val output = process.inputStream.bufferedReader().let { reader ->
                java.util.concurrent.CompletableFuture.supplyAsync { reader.readText() }
            }
            if (!process.waitFor(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)) {
                throw ProcessException("${spec.command.first()} did not finish within $timeout")
            }
            ProcessResult(process.exitValue(), output.get(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS))
        } finally {
            // Runs on success, timeout and failure alike, so the process does not outlive the
            // call.
            process.destroyForcibly()
        }
    }
}
