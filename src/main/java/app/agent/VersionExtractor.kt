package app.agent

/**
 * Pulls the first dotted version number out of a CLI's version output.
 */
object VersionExtractor {
    /**
     * Needs at least one dot: "v1.2.3-beta" gives "1.2.3-beta", but a bare "12" matches nothing.
     */
    private val versionPattern = Regex("""\d+(?:\.\d+)+[\w.+-]*""")

    fun findVersion(text: String): String? = versionPattern.find(text)?.value
}
