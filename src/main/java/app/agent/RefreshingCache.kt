package app.agent

import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Serves the last reading immediately and refreshes it in the background, never
 * on the caller's thread.
 *
 * When [enabled] is false, nothing is refreshed.
 */
class RefreshingCache(private val enabled: Boolean) : AutoCloseable {

    class CacheEntry<T>(val at: Long, val value: T)

    /**
     * At most four loads run at once, and SupervisorJob keeps one failing load from cancelling the
     * others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(4))
    private val inFlight = ConcurrentHashMap.newKeySet<String>()
    private val revision = MutableStateFlow(0L)
    val revisions: StateFlow<Long> = revision.asStateFlow()

    /** A cache was replaced; whatever is derived from it is now stale. */
    fun bump() { revision.update { it + 1 } }

    /**
     * Renews the entry for [path] in the background when it is older than the TTL,
     * or whenever [force] is set.
     */
    fun <T> refresh(
        key: String,
        arg: String,
        path: Path,
        cache: ConcurrentHashMap<String, CacheEntry<T>>,
        force: Boolean,
        load: (String, Path) -> T?,
    ) {
        val pathKey = path.toString()
        val cached = cache[pathKey]
        // With the ten-minute TTL, an entry stored 540000 ms ago is still fresh; at 600000 ms it
        // is renewed.
        val fresh = cached != null && System.currentTimeMillis() - cached.at < CACHE_TTL_MS
        // Skipped when disabled, when the entry is fresh and not forced, or when a load for the
        // same key and path is already running. Only the caller whose add succeeds starts a load.
        if (!enabled || (fresh && !force) || !inFlight.add("$key:$pathKey")) return
        scope.launch {
            // A null result keeps the old entry and does not bump. runInterruptible lets close()
            // interrupt a blocking load.
            runInterruptible { load(arg, path) }?.let {
                val previous = cache.put(pathKey, CacheEntry(System.currentTimeMillis(), it))
                // Compared with equals, so a reload that returns the same value does not mark
                // derived data stale.
                if (previous?.value != it) bump()
            }
        }.invokeOnCompletion { inFlight.remove("$key:$pathKey") }
    }

    override fun close() = scope.cancel()

    private companion object {
        /** How long a reading is served without being renewed. */
        const val CACHE_TTL_MS = 10L * 60_000
    }
}
