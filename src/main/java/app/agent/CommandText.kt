package app.agent

// Quotes a word for a POSIX shell unless it only has characters that need no quoting.
fun shellQuote(part: String): String =
    if (part.matches(Regex("[A-Za-z0-9._:/=@+-]+"))) part
    else "'" + part.replace("'", "'\\''") + "'"

/**
 * Keeps the first max characters; 24010 characters end with "… 10 more characters".
 */
fun truncate(text: String?, max: Int = 24000): String? =
    if (text != null && text.length > max) text.take(max) + "\n… ${text.length - max} more characters" else text
