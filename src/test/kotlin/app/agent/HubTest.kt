/*
 * Integration tests that run AgentHub over scripts in stubs/bin and a temporary home. They cover
 * provider listing with background model loading, saved launches and their identity generations,
 * health status from probes and sign-in files, and MCP servers read from each provider's own
 * config files. Most build the hub with stubHub and close it with use.
 */
package app.agent

import com.altatix.agent.AgentLaunch
import com.altatix.client.request.AgentLaunchRequest
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.io.TempDir

/** Providers, launch settings, health and MCP servers, through AgentHub. */
class HubTest {
    /**
     * A fresh home per test keeps config files and stores from leaking between tests.
     */
    @TempDir lateinit var home: Path

    @Test
    fun `providers come in order, with probed, configured and live models`() = runBlocking {
        // The config sets a top-level model and a profile model; both follow default in that
        // provider's model list.
        Files.createDirectories(home.resolve(".codex"))
        Files.writeString(home.resolve(".codex/config.toml"), "model = \"gpt-conf\"\n[profiles.deep]\nmodel = \"gpt-deep\"\n")
        stubHub(home).use { hub ->
            val first = hub.listProviders(home, true)
            // Providers come in a fixed order, not sorted by id.
            assertEquals(
                listOf("claude", "codex", "gemini", "cursor", "opencode", "no-modes-agent-a", "approval-modes-agent",
                    "no-modes-agent-b", "no-modes-agent-c", "no-modes-agent-d"),
                first.map { it.id },
            )
            assertTrue(first.all { it.installed })
            val codex = first[1]
            assertEquals(listOf("default", "gpt-conf", "gpt-deep"), codex.models.map { it.id })
            // The first listing reports model source cli; it turns live only after background
            // loading.
            assertEquals("cli", codex.modelSource)
            assertEquals("auto", codex.defaultMode)
            assertEquals("/compact", codex.commands.single().name)
            assertEquals(listOf("default"), first[0].models.map { it.id })
            // indexOf gives the position in that order, or -1 for an unknown id.
            assertEquals(2, hub.indexOf("gemini"))
            assertEquals(-1, hub.indexOf("nobody"))
            assertEquals("read-only", hub.listModes("codex").first().id)
            // Background loads bump the revision; then the live catalogs show.
            withTimeout(20_000) {
                // first keeps collecting sessionFlow and re-lists providers on each emission until
                // both catalogs report live.
                hub.sessionFlow.first { _ ->
                    val now = hub.listProviders(home, false)
                    now[1].modelSource == "live" && now[2].modelSource == "live"
                }
            }
            val live = hub.listProviders(home, false)
            // Live models replace the configured ones, but default stays first; efforts and
            // commands also grow from the live catalog.
            assertEquals(listOf("default", "stub-codex", "stub-codex-mini"), live[1].models.map { it.id })
            assertEquals(listOf("low", "medium", "high", "minimal"), live[1].efforts)
            assertEquals(listOf("/compact", "review"), live[1].commands.map { it.name })
            assertEquals(listOf("default", "stub-fast", "stub-deep"), live[2].models.map { it.id })
            // An unknown id fails with code AGENT_BAD_PROVIDER instead of returning null.
            val error = assertFailsWith<AgentException> { hub.findProvider("nobody") }
            assertEquals("AGENT_BAD_PROVIDER", error.code)
        }
    }

    @Test
    fun `a provider off the PATH is not installed and cannot launch`() {
        // PATH points at the empty home, so no executable is found.
        val env = mapOf("PATH" to home.toString(), "HOME" to home.toString())
        AgentHub(env, home, userHome = home).use { hub ->
            val claude = hub.listProviders(home, false).first()
            assertFalse(claude.installed)
            // An uninstalled provider's executable field carries the install hint instead of a
            // path.
            assertTrue(claude.executable.startsWith("Install Claude Code"))
            assertEquals("AI_OFF", assertFailsWith<AgentException> { hub.prepareLaunch("claude", home) }.code)
        }
    }

    @Test
    fun `saved launches persist, override the defaults and bump the identity`() = runBlocking {
        val store = home.resolve("commands.json")
        stubHub(home, AgentCommandStore(store)).use { hub ->
            val before = hub.currentLaunchIdentity("cursor")
            // Saving a launch raises the generation by one and starts the identity with the new
            // command followed by '|'.
            hub.saveLaunch(AgentLaunchRequest("cursor", "cursor-agent --fast", "", "My Cursor"))
            val after = hub.currentLaunchIdentity("cursor")
            assertNotEquals(before, after)
            assertEquals(before.generation + 1, after.generation)
            assertTrue(after.identity.startsWith("cursor-agent --fast|"))
            assertEquals("My Cursor", hub.providerLabel("cursor"))
            // An unclosed quote and an empty first word are both rejected as AGENT_BAD_COMMAND.
            assertEquals("AGENT_BAD_COMMAND", assertFailsWith<AgentException> {
                hub.saveLaunch(AgentLaunchRequest("cursor", "cursor-agent \"--oops"))
            }.code)
            assertEquals("AGENT_BAD_COMMAND", assertFailsWith<AgentException> {
                hub.saveLaunch(AgentLaunchRequest("cursor", "\"\" x"))
            }.code)
        }
        // A new hub reads what the first one stored.
        stubHub(home, AgentCommandStore(store)).use { hub ->
            val cursor = hub.describeLaunches().single { it.provider == "cursor" }
            assertEquals("My Cursor", cursor.label)
            assertEquals("cursor-agent --fast", cursor.command)
            // An empty saved resumeArgs stays empty instead of falling back to the default
            // --resume.
            assertEquals("", cursor.resumeArgs)
            assertEquals("--resume", cursor.defaults.resumeArgs)
            assertTrue(cursor.resolvedExecutable!!.endsWith("stubs/bin/cursor-agent"))
            // Saving the defaults again removes the entry.
            hub.saveLaunch(AgentLaunchRequest("cursor", "cursor-agent", "--resume", "Cursor"))
            assertEquals("{ }", Files.readString(store))
        }
        // Updates of different keys at once all land.
        val shared = AgentCommandStore(home.resolve("race.json"))
        (1..20).map { async { shared.updateLaunch("p$it", AgentLaunch("L$it")) } }.awaitAll()
        // A fresh store rereading the file finds all 20 keys, so no interleaved update overwrote
        // another.
        assertEquals(20, AgentCommandStore(home.resolve("race.json")).getLaunches().size)
        // A provider's default model is not its resume command.
        val claude = ProviderLocator.resolveProviders(stubEnv(home), home).first()
        // The object delegates every member to the first resolved provider except defaultModel, so
        // the check shows the listed resumeCommand leaves that model out.
        AgentHub(stubEnv(home), home, providers = listOf(object : AgentProvider by claude { override val defaultModel = "sonnet" })).use { hub ->
            assertEquals("claude --resume", hub.listProviders(home, false).single().resumeCommand)
        }
        // With a null store the hub has no settings, and saving fails with AGENT_NO_SETTINGS.
        stubHub(home, null).use { hub ->
            assertEquals("AGENT_NO_SETTINGS", assertFailsWith<AgentException> {
                hub.saveLaunch(AgentLaunchRequest("codex", "codex --x"))
            }.code)
        }
    }

    @Test
    fun `health reads versions and each sign-in probe`() = runBlocking {
        // The auth file in .stub-agents/gemini makes that provider's status ready.
        Files.createDirectories(home.resolve(".stub-agents/gemini"))
        Files.writeString(home.resolve(".stub-agents/gemini/auth.json"), "{}")
        // One saved command has an unclosed quote and one names a tool not on PATH, giving
        // bad-command and not-installed.
        Files.writeString(home.resolve("commands.json"), """{"opencode": {"command": "opencode 'x"}, "no-modes-agent-a": {"command": "missing-tool"}}""")
        // The lambda passed to checkHealth gives the probe timeout in milliseconds.
        stubHub(home).use { hub ->
            val health = hub.checkHealth { 10_000 }.associateBy { it.provider }
            assertEquals("installed", health.getValue("claude").status)
            assertEquals("2.1.340", health.getValue("claude").version)
            assertEquals("signed-out", health.getValue("codex").status)
            assertEquals("ready", health.getValue("gemini").status)
            assertEquals("signed-out", health.getValue("cursor").status)
            assertEquals("bad-command", health.getValue("opencode").status)
            assertEquals("not-installed", health.getValue("no-modes-agent-a").status)
            assertTrue(health.getValue("no-modes-agent-a").problems.single().message.contains("missing-tool"))
            assertTrue(health.values.all { it.latencyMillis < 10_000 })
            // The timeout bounds the probes: a tool that cannot answer in 1 ms reports no version.
            assertNull(hub.checkHealth { 1 }.first().version)
            // Creating .codex/auth.json turns that provider from signed-out to ready on the next
            // check.
            Files.writeString(home.resolve(".codex/auth.json").also { Files.createDirectories(it.parent) }, "{}")
            assertEquals("ready", hub.checkHealth { 10_000 }.first { it.provider == "codex" }.status)
        }
    }

    @Test
    fun `MCP servers come from each provider's own files`() {
        // .claude.json holds a user-scope server that this project disables, and a local-scope
        // server under projects keyed by the project path.
        val project = Files.createDirectories(home.resolve("project"))
        Files.writeString(home.resolve(".claude.json"), """{"mcpServers": {"docs": {"url": "https://docs.example.org/mcp"}},
            "projects": {"$project": {"mcpServers": {"db": {"command": "/usr/bin/db-mcp"}}, "disabledMcpServers": ["docs"]}}}""")
        // .mcp.json servers are project scope: files is missing from enabledMcpjsonServers and
        // needs approval, while web is listed and enabled.
        Files.writeString(project.resolve(".mcp.json"), """{"mcpServers": {"files": {"command": "npx"}, "web": {"type": "sse"}}}""")
        Files.createDirectories(project.resolve(".claude"))
        Files.writeString(project.resolve(".claude/settings.json"), """{"enabledMcpjsonServers": ["web"]}""")
        Files.createDirectories(home.resolve(".codex"))
        // enabled = false in the TOML table marks git as disabled.
        Files.writeString(home.resolve(".codex/config.toml"), "[mcp_servers.git]\ncommand = \"git-mcp\"\nenabled = false\n")
        Files.createDirectories(home.resolve(".gemini/config"))
        // serverUrl counts as an http transport; labels show the command's file name or the URL
        // host, and an sse entry with no URL gets an empty label.
        Files.writeString(home.resolve(".gemini/config/mcp_config.json"), """{"mcpServers": {"search": {"serverUrl": "http://localhost:9/x"}}}""")
        stubHub(home).use { hub ->
            val servers = hub.listMcpServers(project).map { "${it.agent}/${it.scope}/${it.name}/${it.status}/${it.transport}/${it.label}" }
            // Entries are grouped by agent, and within the first agent they run local, project,
            // then user.
            assertEquals(
                listOf(
                    "claude/local/db/enabled/stdio/db-mcp",
                    "claude/project/files/needs-approval/stdio/npx",
                    "claude/project/web/enabled/sse/",
                    "claude/user/docs/disabled/http/docs.example.org",
                    "codex/user/git/disabled/stdio/git-mcp",
                    "antigravity/user/search/enabled/http/localhost",
                ),
                servers,
            )
        }
    }
}
