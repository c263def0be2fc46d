package app.agent

import com.altatix.agent.AgentLaunch
import com.altatix.client.Json
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import tools.jackson.core.type.TypeReference

/**
 * Persists agent launches by key as a JSON file. Saving an empty [AgentLaunch]
 * removes the key.
 */
class AgentCommandStore(private val storePath: Path) {
    private val cache = AtomicReference<Map<String, AgentLaunch>?>(null)

    /**
     * compareAndSet keeps a cache already set by updateLaunch from being overwritten by this older
     * read.
     */
    fun getLaunches(): Map<String, AgentLaunch> = cache.get() ?: readLaunches().also { cache.compareAndSet(null, it) }

    /**
     * NonCancellable lets the write, move and cache update finish even if the caller is cancelled.
     */
    suspend fun updateLaunch(key: String, launch: AgentLaunch): Map<String, AgentLaunch> = withContext(
        NonCancellable + Dispatchers.IO
    ) {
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
    }

    /**
     * A missing file, a read error or bad JSON all yield an empty map.
     */
    private fun readLaunches(): Map<String, AgentLaunch> = runCatching {
        if (!Files.isRegularFile(storePath)) {
            return@runCatching null
        }
        Json.mapper.readValue<Map<String, AgentLaunch>>(
            Files.readString(storePath),
            launchesType,
        )
    }.getOrNull() ?: emptyMap()

    private companion object {
        private val launchesType = object : TypeReference<Map<String, AgentLaunch>>() {}
    }
}
