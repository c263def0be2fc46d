/*
 * Builds the launch command for the Playwright MCP server, with npx resolved on the given PATH.
 */
package app.agent

/** The commands of the MCP servers the agents are given. */
object CommandCatalog {
    /** The Playwright MCP server, started through `npx` from PATH; throws when npx is not there. */
    fun defaults(env: Map<String, String> = System.getenv()): List<String> {
        val npx = ExecutableLocator.locate("npx", env) ?: throw IllegalStateException("npx is not on PATH")
        // -y lets npx fetch the pinned package without asking.
        return listOf(npx.toString(), "-y", "@playwright/mcp@0.0.86")
    }
}
