package com.altatix.agent.runtime

object TrustedCommand {
    /**
     * True when [command] starts with one of the [allowed] prefixes at a word boundary and uses no
     * shell syntax beyond plain words, quotes and a quoted heredoc.
     */
    fun isTrusted(command: String, allowed: List<String>): Boolean {
        // Newlines are trimmed too, so a heredoc ending "EOF\n" leaves "EOF" as its last body line
        // rather than an empty one.
        val trimmed = command.trim { isSeparator(it) }
        // A NUL inside quotes would otherwise pass the scan.
        if (trimmed.isEmpty() || '\u0000' in trimmed) return false
        return allowed.any { prefix ->
            val normalized = prefix.trim { isSeparator(it) }
            // A blank prefix is skipped, since it would match every command. The boundary check
            // keeps prefix "git" from matching "gitx".
            normalized.isNotEmpty() &&
                trimmed.startsWith(normalized) &&
                (
                    trimmed.length == normalized.length ||
                        trimmed[normalized.length] == ' ' ||
                        trimmed[normalized.length] == '\t'
                ) &&
                isPlainCommand(normalized, allowHeredoc = false)
        } && isPlainCommand(trimmed, allowHeredoc = true)
    }

    private enum class State {
        GAP,
        WORD,
        SINGLE,
        DOUBLE,
    }

    private fun isSeparator(char: Char): Boolean = char == ' ' || char == '\t' || char == '\n'

    // Scans the command as a shell would split it and rejects anything but plain words and quotes.
    private fun isPlainCommand(command: String, allowHeredoc: Boolean): Boolean {
        var state = State.GAP
        var index = 0
        while (index < command.length) {
            val char = command[index]
            when (state) {
                State.GAP,
                State.WORD,
                -> state = when {
                    // Newline is not a gap here: an unquoted newline returns false, so only quotes
                    // or a heredoc body may hold one.
                    char == ' ' || char == '\t' -> State.GAP
                    char == '\'' -> State.SINGLE
                    char == '"' -> State.DOUBLE
                    char.isLetterOrDigit() || char in "_-./:=@+,%" -> State.WORD
                    // A heredoc ends the scan; its body is checked by isHeredocAt alone.
                    char == '<' -> return allowHeredoc && state == State.GAP && isHeredocAt(command, index)
                    else -> return false
                }

                // A closing quote leads to WORD, because 'a'b is still one word.
                State.SINGLE -> if (char == '\'') {
                    state = State.WORD
                }

                State.DOUBLE -> when (char) {
                    '"' -> state = State.WORD
                    '$',
                    '`',
                    -> return false
                    '\\' -> when (command.getOrNull(index + 1)) {
                        // A trailing backslash, or one before a newline, $ or `, fails the
                        // command. Any other escaped char is skipped, so \" does not close the
                        // quote.
                        null,
                        '\n',
                        '$',
                        '`',
                        -> return false
                        else -> index += 1
                    }
                    else -> Unit
                }
            }
            index += 1
        }
        // An unclosed quote ends in SINGLE or DOUBLE and fails.
        return state == State.GAP || state == State.WORD
    }

    private fun isHeredocAt(command: String, index: Int): Boolean {
        if (!command.startsWith("<<", index)) return false
        val quote = command.getOrNull(index + 2) ?: return false
        if (quote != '\'' && quote != '"') return false
        val tagEnd = command.indexOf(quote, startIndex = index + 3)
        // This also rejects an empty tag and a missing closing quote, where indexOf gives -1.
        if (tagEnd <= index + 3) return false
        val tag = command.substring(index + 3, tagEnd)
        if (!tag.all { it in 'A'..'Z' || it in 'a'..'z' || it in '0'..'9' || it == '_' }) {
            return false
        }
        val firstNewline = command.indexOf('\n', startIndex = tagEnd + 1)
        // A newline must follow the tag directly, so nothing after the tag goes unscanned.
        if (firstNewline != tagEnd + 1) {
            return false
        }
        // The tag must close the body on its last line and nowhere before it.
        val body = command.substring(firstNewline + 1).split('\n')
        // "<<'EOF'\nhi\nEOF" splits to ["hi", "EOF"], where indexOf 1 equals lastIndex 1. An empty
        // body splits to [""] and fails.
        return body.indexOf(tag) == body.lastIndex
    }
}
