/*
 * Caches limit responses per provider and bucket in one immutable snapshot, which is replaced
 * through a compare-and-set retry loop. recordIdentity picks which launch identity owns each
 * provider, and updateLimits accepts a response only from that owner and merges it window by
 * window. Limit updates and identity switches bump a revision, which the revision flow
 * republishes.
 */
package com.altatix.agent

import com.altatix.agent.runtime.LaunchIdentity
import com.altatix.client.response.AgentLimitWindow
import com.altatix.client.response.AgentLimitsResponse
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlin.comparisons.compareBy

class AgentLimits {
    internal data class State(
        val latest: Map<Pair<String, String?>, AgentLimitsResponse> = emptyMap(),
        val identities: Map<String, LaunchIdentity> = emptyMap(),
        val revision: Long = 0
    )

    private val stateRef = AtomicReference(State())
    private val revisionFlow = MutableStateFlow(0L)

    fun getRevisionFlow(): StateFlow<Long> = revisionFlow

    fun recordIdentity(key: String, identity: LaunchIdentity) {
        update {
            val current = identities[key]
            when {
                // Older generations are ignored. With (A, 2) stored, (A, 1) and (A, 2) change
                // nothing, and (A, 3) replaces the record but keeps the cached limits. (B, 3), or
                // a first record, drops the provider's limits.
                current != null && identity.generation < current.generation -> null
                current?.identity == identity.identity -> {
                    if (identity.generation == current.generation) null
                    else copy(identities = identities + (key to identity))
                }
                // A different identity for this provider drops its cached limits.
                else -> removeProvider(key)
                    .copy(identities = identities + (key to identity))
            }
        }
    }

    fun updateLimits(key: String, response: AgentLimitsResponse): AgentLimitsResponse? =
        update {
            // The owner is looked up by response.provider but compared with key. A provider
            // without a record accepts any key and stores it at generation 0.
            val storedIdentity = identities[response.provider]
            val identity = storedIdentity?.identity ?: key
            if (identity != key) return@update null
            val nextRevision = revision + 1
            val bucketKey = response.provider to response.bucket
            val nextLatest = latest + (bucketKey to mergeResponses(latest[bucketKey], response, nextRevision))
            copy(
                latest = nextLatest,
                identities = identities + (response.provider to (storedIdentity ?: LaunchIdentity(identity, 0L))),
                revision = nextRevision
            )
        }?.latest?.get(response.provider to response.bucket)

    /**
     * A null bucket sorts as an empty string, so it comes ahead of named buckets within its
     * provider.
     */
    fun sortedLimits(): List<AgentLimitsResponse> =
        stateRef.get().latest.values.sortedWith(compareBy({ it.provider }, { it.bucket.orEmpty() }))

    // Applies the transform atomically; a null result leaves the state unchanged.
    private inline fun update(transform: State.() -> State?): State? {
        // The transform may run several times when another writer wins the race, so it must not
        // have side effects.
        while (true) {
            val current = stateRef.get()
            val next = current.transform() ?: return null
            if (stateRef.compareAndSet(current, next)) {
                // maxOf stops the flow from moving backwards when successful writers publish out
                // of order.
                revisionFlow.update { maxOf(it, next.revision) }
                return next
            }
        }
    }

    /**
     * Drops every bucket of the provider and bumps the revision.
     */
    private fun State.removeProvider(provider: String): State =
        copy(
            latest = latest.filterKeys { it.first != provider },
            revision = revision + 1
        )

    private fun mergeResponses(
        existing: AgentLimitsResponse?,
        incoming: AgentLimitsResponse,
        revision: Long
    ): AgentLimitsResponse {
        if (existing == null) {
            // A first response is stored as received, except that updatedAtMs holds the revision
            // rather than a time.
            return incoming.copy(updatedAtMs = revision)
        }
        val incomingWindowsById = incoming.windows.associateBy { it.id }
        // Existing windows keep their order and merge with incoming windows of the same id, and
        // unseen ids follow, so [a, b] plus [b, c] gives [a, merged b, c].
        val windows = existing.windows.map { current ->
            incomingWindowsById[current.id]?.let { current.merge(it) } ?: current
        } + incoming.windows.filter { current -> existing.windows.none { it.id == current.id } }
        return AgentLimitsResponse(incoming.provider, incoming.bucket, windows, revision)
    }

    /**
     * Null incoming fields keep the earlier value, so a partial report does not erase known data.
     */
    private fun AgentLimitWindow.merge(incoming: AgentLimitWindow): AgentLimitWindow =
        AgentLimitWindow(
            id = id,
            minutes = incoming.minutes ?: minutes,
            utilization = incoming.utilization ?: utilization,
            resetsAt = incoming.resetsAt ?: resetsAt,
            status = incoming.status ?: status
        )
}
