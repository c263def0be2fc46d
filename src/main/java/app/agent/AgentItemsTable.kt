/*
 * Maps agent_items rows, one per session item, keyed by session and item id, holding turn,
 * sequence and text.
 */
package app.agent

import org.jetbrains.exposed.v1.core.Table

object AgentItemsTable : Table("agent_items") {
  val sessionId = varchar("session_id", 40).index()
  val id = varchar("id", 200)
  val turnId = varchar("turn_id", 40)
  val seq = long("seq")
  val item = text("item")
  override val primaryKey = PrimaryKey(sessionId, id)
}
