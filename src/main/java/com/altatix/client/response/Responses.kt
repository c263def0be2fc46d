/*
 * Data classes the agent back end returns for providers, launches, health, MCP servers, usage
 * limits, turn items, file changes and approvals. They nest: a provider embeds model and mode
 * options, and items and approvals embed change lists. Defaults let several fields be omitted, and
 * the last five classes declare no properties.
 */
package com.altatix.client.response

/** One provider for the providers list. */
data class AgentProviderResponse(
    val id: String,
    val label: String,
    val installed: Boolean,
    /** The executable's path, or the install hint when it is not installed. */
    val executable: String,
    val models: List<AgentModelOption>,
    val modelSource: String,
    val efforts: List<String>,
    val modes: List<AgentModeOption>,
    val defaultModel: String,
    /** The initial mode. */
    val defaultMode: String,
    val commands: List<AgentCommand> = emptyList(),
    val singleSession: Boolean = false,
    val backend: String,
    val resumeCommand: String = "",
)

/**
 * One model choice; efforts holds the effort levels offered for this model and is empty by
 * default.
 */
data class AgentModelOption(
    val id: String,
    val label: String,
    val note: String? = null,
    val efforts: List<String> = emptyList(),
)

data class AgentModeOption(
    val id: String,
    val label: String,
    val description: String,
    val dangerous: Boolean = false,
)

/** A slash command or skill an agent offers. */
data class AgentCommand(val name: String, val description: String = "")

data class AgentLaunchDefaults(val label: String, val command: String, val resumeArgs: String)

/**
 * A provider's saved launch next to the defaults it overrides; HubTest reads an empty saved
 * resumeArgs back as empty, not as the default.
 */
data class AgentLaunchResponse(
    val provider: String,
    val label: String,
    val command: String,
    val resumeArgs: String,
    val defaults: AgentLaunchDefaults,
    val resolvedExecutable: String?,
    val problem: String?,
)

data class AgentProblem(val message: String, val hint: String? = null)

/**
 * Health of one provider; status is a plain string, and HubTest sees installed, ready, signed-out,
 * bad-command and not-installed.
 */
data class AgentHealthResponse(
    val provider: String,
    val label: String,
    val executable: String? = null,
    val version: String? = null,
    val status: String,
    val problems: List<AgentProblem>,
    val latencyMillis: Int,
)

data class AgentMcpServerResponse(
    val agent: String,
    val name: String,
    val scope: String,
    val status: String,
    val transport: String,
    val label: String,
)

/**
 * One usage window keyed by id; AgentLimits merges windows by id and keeps an earlier minutes
 * value when the new window gives null, as HelpersTest shows.
 */
data class AgentLimitWindow(
    val id: String,
    val minutes: Long?,
    /** Used share, from 0 to 1. */
    val utilization: Double?,
    val resetsAt: Long?,
    val status: String? = null,
)

/**
 * Limits for one provider and optional bucket; AgentLimits keeps a separate entry for each
 * provider and bucket pair.
 */
data class AgentLimitsResponse(
    val provider: String,
    val bucket: String? = null,
    val windows: List<AgentLimitWindow>,
    val updatedAtMs: Long = 0,
)

/**
 * One file change: diff holds unified-diff lines, and additions and deletions count its + and -
 * lines, as DiffHelper builds it.
 */
data class AgentChangeResponse(
    val path: String,
    val kind: String,
    val additions: Int,
    val deletions: Int,
    val diff: List<String>,
    val diffIncluded: Boolean,
    val includedWithParent: Boolean,
)

/** One item of a turn: a tool call, a command or a file change, with what it produced. */
data class AgentItemResponse(
    val id: String,
    val tool: String,
    val title: String,
    val status: String,
    val command: String? = null,
    val path: String? = null,
    val input: String? = null,
    val output: String? = null,
    val changes: List<AgentChangeResponse> = emptyList(),
)

data class AgentUsageResponse(val inputTokens: Long, val outputTokens: Long)

data class AgentApprovalResponse(
    val sessionId: String,
    val requestId: String,
    val turnId: String,
    val toolCallId: String?,
    val category: String,
    val title: String,
    val tool: String,
    val command: String?,
    val path: String?,
    val input: String?,
    val changes: List<AgentChangeResponse>,
    val plan: String?,
    val hasAllowAlways: Boolean,
)

/** Responses named only by [app.agent.AgentClient] and [app.agent.IndexedEventFlow]. */
class AgentEvent
class AgentHandoffResponse
class AgentRestartResponse
class AgentSessionDetailResponse
class AgentSessionResponse
