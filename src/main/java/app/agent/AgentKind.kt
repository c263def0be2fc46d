/*
 * Holds fixed launch specs for the ACP agents this code drives. Each spec names the command, its
 * ACP arguments, the install and sign-in commands, the resume flag and program, and optionally the
 * arguments that list models. The first three specs are written out in full. The rest come from
 * plain, which derives every field from the id and label.
 */
package app.agent

import com.altatix.ai.provider.acp.AcpAgentSpec

/** The ACP agents the Agent tab drives. */
object AgentKind {
    val GEMINI = AcpAgentSpec(
        id = "gemini", label = "Gemini", command = "gemini", acpArgs = listOf("--experimental-acp"),
        install = "Install the Gemini CLI and run `gemini` once to sign in.",
        installCommand = "npm install -g @google/gemini-cli", signInCommand = "gemini",
        resumeArgs = "--resume", resumeCommand = "gemini", site = "geminicli.com",
        modelsArgs = listOf("models", "list"),
    )
    val CURSOR = AcpAgentSpec(
        id = "cursor", label = "Cursor", command = "cursor-agent", acpArgs = listOf("acp"),
        install = "Install the Cursor Agent CLI and run `cursor-agent login` once.",
        installCommand = "curl https://cursor.com/install -fsS | bash", signInCommand = "cursor-agent login",
        resumeArgs = "--resume", resumeCommand = "cursor-agent", site = "cursor.com/cli",
        modelsArgs = listOf("models"),
    )
    /**
     * Resumes with --continue instead of --resume and, unlike the two specs above, sets no
     * modelsArgs.
     */
    val OPEN_CODE = AcpAgentSpec(
        id = "opencode", label = "OpenCode", command = "opencode", acpArgs = listOf("acp"),
        install = "Install OpenCode and run `opencode auth login` once.",
        installCommand = "npm install -g opencode-ai", signInCommand = "opencode auth login",
        resumeArgs = "--continue", resumeCommand = "opencode", site = "opencode.ai",
    )
    /**
     * Each of these reuses its id as command, sign-in base and resume program. For example,
     * no-modes-agent-a signs in with `no-modes-agent-a login`, and no modelsArgs are set.
     */
    val NO_MODES_A = plain("no-modes-agent-a", "NoModesAgentA")
    val APPROVAL_MODES = plain("approval-modes-agent", "ApprovalModesAgent")
    val NO_MODES_B = plain("no-modes-agent-b", "NoModesAgentB")
    val NO_MODES_C = plain("no-modes-agent-c", "NoModesAgentC")
    val NO_MODES_D = plain("no-modes-agent-d", "NoModesAgentD")

    // An agent named after its class: its command is its id, and it speaks ACP with `acp`.
    private fun plain(id: String, label: String) = AcpAgentSpec(
        id = id, label = label, command = id, acpArgs = listOf("acp"),
        install = "Install $label and run `$id login` once.", installCommand = "$id --help",
        signInCommand = "$id login", resumeArgs = "--resume", resumeCommand = id, site = "$id --help",
    )
}
