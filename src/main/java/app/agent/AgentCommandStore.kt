package app.agent

import com.altatix.agent.AgentLaunch
import com.altatix.client.Json
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import tools.jackson.core.type.TypeReference

/**
 * Persists agent launches by key as a JSON file. Saving an empty [AgentLaunch]
 * removes the key.
 */
class AgentCommandStore(private val storePath: Path) {
    private val cache = AtomicReference<Map<String, AgentLaunch>?>(null)
    // One update at a time, so none starts from a snapshot another is about to replace.
    private val updates = Mutex()

    /**
     * compareAndSet keeps a cache already set by updateLaunch from being overwritten by this older
     * read. A failed read is not cached, so the next call reads the file again.
     */
    fun getLaunches(): Map<String, AgentLaunch> =
        cache.get() ?: readLaunches()?.also { cache.compareAndSet(null, it) } ?: emptyMap()

    /**
     * NonCancellable lets the write, move and cache update finish even if the caller is cancelled.
     */
    suspend fun updateLaunch(key: String, launch: AgentLaunch): Map<String, AgentLaunch> = withContext(
        NonCancellable + Dispatchers.IO
    ) { updates.withLock {
        val updated = getLaunches().toMutableMap()
        // A launch equal to the default AgentLaunch() deletes the key instead of being stored.
        if (launch == AgentLaunch()) {
            updated.remove(key)
        } else {
            updated[key] = launch
        }
        val next = updated.toMap()
        Files.createDirectories(storePath.parent)
        // Write to a temp file first, then move it over the store atomically
        val tmp = Files.createTempFile(storePath.parent, "agent-commands-", ".tmp")
        try {
            Files.writeString(tmp, Json.mapper.writerWithDefaultPrettyPrinter().writeValueAsString(next))
            Files.move(tmp, storePath, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } finally {
            Files.deleteIfExists(tmp)
        }
        // The cache is set only after the move succeeds.
        cache.set(next)
        next
    } }

    /**
     * A missing file yields an empty map; a read error or bad JSON yields null.
     */
    private fun readLaunches(): Map<String, AgentLaunch>? = runCatching {
        if (!Files.isRegularFile(storePath)) {
            return@runCatching emptyMap()
        }
        Json.mapper.readValue<Map<String, AgentLaunch>>(
            Files.readString(storePath),
            launchesType,
        )
    }.getOrNull()

    private companion object {
        private val launchesType = object : TypeReference<Map<String, AgentLaunch>>() {}
    }
}
