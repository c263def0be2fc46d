/*
 * Parses a CLI's model listing one trimmed line at a time into ParsedModel values, and keeps only
 * the first entry for each id.
 */
package app.agent

/** A model a CLI named: its id, and its label when the CLI gave one. */
data class ParsedModel(val id: String, val label: String? = null, val note: String? = null)

/**
 * Reads the model list a CLI prints: one model a line, its id first, then an optional label
 * after a dash, a colon or spaces. Blank lines and headings (lines ending with a colon) are skipped.
 */
object ModelIdParser {
    /**
     * Leading bullets and spaces are skipped, and the lazy id stops at the first separator, so "-
     * m1: Fast" gives id m1 and rest Fast.
     */
    private val line = Regex("""^[-*•\s]*([A-Za-z0-9][\w.:/@-]*?)(?:\s*[-–:]\s+|\s{2,}|\s+\(|$)(.*)$""")

    fun parse(output: String): List<ParsedModel> = output.lines()
        .map { it.trim() }
        .filter { it.isNotEmpty() && !it.endsWith(":") }
        .mapNotNull { text ->
            val match = line.find(text) ?: return@mapNotNull null
            // A trailing ')' is removed, so "m1 (Fast)" gets label Fast; an empty rest becomes
            // null.
            val label = match.groupValues[2].trim().removeSuffix(")").trim().ifBlank { null }
            ParsedModel(match.groupValues[1], label)
        }
        .distinctBy { it.id }
}
