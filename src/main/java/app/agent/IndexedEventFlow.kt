/*
 * Re-exposes Long-keyed agent event pairs as Int-keyed pairs, converting each key as it is
 * collected.
 */
package app.agent

import com.altatix.client.response.AgentEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * `Flow<Pair<Int, AgentEvent>>` view over a `Flow<Pair<Long, AgentEvent>>` —
 * emits `(pair.first.toInt(), pair.second)`.
 */
class IndexedEventFlow(
  private val flow: Flow<Pair<Long, AgentEvent>>,
) : Flow<Pair<Int, AgentEvent>> {
  override suspend fun collect(collector: FlowCollector<Pair<Int, AgentEvent>>) {
    // toInt keeps only the low 32 bits of the key, so a key of 2^32 + 5 arrives as 5.
    flow.collect { pair: Pair<Long, AgentEvent> ->
      collector.emit(pair.first.toInt() to pair.second)
    }
  }
}
