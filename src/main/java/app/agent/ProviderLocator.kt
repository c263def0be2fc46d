/*
 * Builds one provider instance per agent, taking config locations from environment variables when
 * they are non-blank and otherwise from paths under the home directory; the returned list keeps a
 * fixed order.
 */
package app.agent

import java.nio.file.Path

/**
 * Builds the ordered list of [AgentProvider] from the environment and the home
 * directory.
 */
object ProviderLocator {
    fun resolveProviders(env: Map<String, String>, home: Path): List<AgentProvider> {
        val claudeConfigDir = env["CLAUDE_CONFIG_DIR"]?.takeIf { it.isNotBlank() }?.let { Path.of(it) }
        val claudeDir = claudeConfigDir ?: home.resolve(".claude")
        // With CLAUDE_CONFIG_DIR set, .claude.json sits inside that directory; without it, home /h
        // gives /h/.claude and /h/.claude.json, a sibling rather than a child.
        val claudeJsonFile = claudeConfigDir?.resolve(".claude.json") ?: home.resolve(".claude.json")
        val codexHome = env["CODEX_HOME"]?.takeIf { it.isNotBlank() }?.let { Path.of(it) }
            ?: home.resolve(".codex")
        // Callers receive the providers in this listed order.
        return listOf(
            ClaudeAgent(env, claudeDir = claudeDir, claudeJsonFile = claudeJsonFile),
            CodexProvider(env, codexHome = codexHome),
            GeminiAgent(env, home = home),
            CursorAgent(env),
            OpenCodeAgent(env),
            NoModesAgentA(env),
            ApprovalModesAgent(env),
            NoModesAgentB(env),
            NoModesAgentC(env),
            NoModesAgentD(env),
        )
    }
}
