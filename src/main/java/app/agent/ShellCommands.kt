package app.agent

/**
 * Converts between shell argv lists and single command strings.
 *
 * A command run as `[shell, -lc|-c, script]` is reduced to its inner script, both
 * from the argv list itself and from a space-joined, quoted form of that list.
 */
object ShellCommands {

    /**
     * Only these absolute paths count as shells. A bare "sh" or "bash" is treated as an ordinary
     * command.
     */
    private val shells = setOf("/bin/sh", "/bin/bash", "/bin/zsh", "/usr/bin/sh", "/usr/bin/bash", "/usr/bin/zsh")
    private val shellFlags = setOf("-lc", "-c")

    /**
     * Returns the script of a recognized shell invocation.
     *
     * Any other list is joined by spaces, with each word passed through [shellQuote].
     */
    fun toShellCommand(argv: List<String>): String {
        // A recognized shell invocation yields its raw script, unquoted, so the script is not
        // wrapped a second time.
        extractShellScript(argv)?.let { return it }
        return argv.joinToString(" ", transform = ::shellQuote)
    }

    /**
     * Splits a space-joined, quoted command and returns its script when it is a
     * recognized shell invocation.
     *
     * When the string cannot be split or is not such an invocation, the input is returned as-is.
     */
    fun unwrapShellCommand(command: String): String {
        val words = splitShellWords(command) ?: return command
        return extractShellScript(words) ?: command
    }

    /**
     * Returns the script when argv is exactly [shell, flag, script] with a known
     * shell and a `-lc` or `-c` flag, else null.
     */
    private fun extractShellScript(argv: List<String>): String? {
        // Exactly three elements are required. Any extra argument after the script means the list
        // is not reduced.
        val isKnownArgv = argv.size == 3 && argv[0] in shells && argv[1] in shellFlags
        return if (isKnownArgv) argv[2] else null
    }

    /**
     * Split a string that mirrors a POSIX shell argv: unquoted words, `'single-quoted'`
     * segments with no escapes, and `"double-quoted"` segments honoring `\` escapes.
     * Returns null for anything outside that form.
     */
    private fun splitShellWords(command: String): List<String>? {
        val words = ArrayList<String>()
        var word: StringBuilder? = null
        fun flush() {
            word?.let { words.add(it.toString()) }
            word = null
        }
        var i = 0
        while (i < command.length) {
            when (val c = command[i]) {
                ' ' -> flush()
                '\'' -> {
                    // Single-quoted text is taken literally. Adjacent segments join into one word,
                    // so ab'cd' gives "abcd".
                    val end = command.indexOf('\'', i + 1)
                    if (end < 0) return null
                    (word ?: StringBuilder().also { word = it }).append(command, i + 1, end)
                    // This points at the closing quote. The i++ at the loop's end steps past it.
                    i = end
                }
                '"' -> {
                    val sb = word ?: StringBuilder().also { word = it }
                    // This skips the opening quote. The inner loop stops on the closing quote,
                    // which the outer i++ then skips.
                    i++
                    while (true) {
                        val d = command.getOrNull(i) ?: return null
                        if (d == '"') break
                        // A bare $/` would be a shell expansion we cannot fold into the script.
                        if (d == '$' || d == '`') return null
                        if (d == '\\') {
                            val escaped = command.getOrNull(i + 1) ?: return null
                            // Only \$, \`, \" and \\ are accepted. Any other backslash makes the
                            // whole string unsplittable.
                            if (escaped != '$' && escaped != '`' && escaped != '"' && escaped != '\\') return null
                            sb.append(escaped)
                            i += 2
                        } else {
                            sb.append(d)
                            i++
                        }
                    }
                }
                else -> {
                    // Unquoted words may use only this character set. Tabs, globs, ;, | and the
                    // like return null, so unwrapShellCommand falls back to the input.
                    if (c.isLetterOrDigit() || c in "_-./:=@+,%") {
                        (word ?: StringBuilder().also { word = it }).append(c)
                    } else {
                        return null
                    }
                }
            }
            i++
        }
        // The last word has no trailing space to flush it.
        flush()
        return words
    }
}
