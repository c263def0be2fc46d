package app.agent

import org.jetbrains.exposed.v1.core.Column
import org.jetbrains.exposed.v1.core.Table

/**
 * One row per agent session, keyed by the session id.
 */
object AgentSessionsTable : Table("agent_sessions") {
    /**
     * Session ids must fit in 40 characters.
     */
    val idColumn = varchar("id", 40)

    /** Workspace path; indexed. */
    val workspaceColumn = varchar("workspace", 1024).index()
    val providerColumn = varchar("provider", 20)
    val titleColumn = varchar("title", 200)
    val modelColumn = varchar("model", 120)
    val effortColumn = varchar("effort", 20).nullable()
    val modeColumn = varchar("mode", 40)

    /** Session id of the provider CLI. */
    val cliSessionIdColumn = varchar("cli_session_id", 80).nullable()
    val actualModelColumn = varchar("actual_model", 120).nullable()
    val handoffColumn = varchar("handoff", 40).nullable()

    val usageColumn = text("usage").nullable()

    val originColumn = varchar("origin", 40).nullable()

    /** How this session was launched. */
    val launchArgsColumn = text("launch_args").nullable()

    /**
     * Both timestamps are plain longs; the schema sets no unit.
     */
    val createdAtColumn = long("created_at")
    val updatedAtColumn = long("updated_at")

    /**
     * Rows are keyed by idColumn, so a second insert with the same session id fails.
     */
    override val primaryKey = PrimaryKey(idColumn)
}
