package app.agent

/** Splits a command line into words as a POSIX shell would, without expanding anything. */
object CommandWords {
    /** The words of [text]; throws [IllegalArgumentException] on an unclosed quote or a trailing backslash. */
    fun split(text: String): List<String> {
        val words = ArrayList<String>()
        val word = StringBuilder()
        var inWord = false
        var quote: Char? = null
        var i = 0
        while (i < text.length) {
            val c = text[i]
            when {
                quote == '\'' -> if (c == '\'') quote = null else word.append(c)
                quote == '"' -> when {
                    c == '"' -> quote = null
                    c == '\\' && i + 1 < text.length && text[i + 1] in "\"\\$`" -> word.append(text[++i])
                    else -> word.append(c)
                }
                c.isWhitespace() -> if (inWord) {
                    words.add(word.toString())
                    word.clear()
                    inWord = false
                }
                else -> {
                    inWord = true
                    when (c) {
                        '\'', '"' -> quote = c
                        '\\' -> word.append(text.getOrNull(++i) ?: throw IllegalArgumentException("it ends with a backslash"))
                        else -> word.append(c)
                    }
                }
            }
            i++
        }
        if (quote != null) throw IllegalArgumentException("a $quote quote is not closed")
        if (inWord) words.add(word.toString())
        return words
    }
}
