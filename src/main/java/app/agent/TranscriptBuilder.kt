package app.agent

import tools.jackson.databind.JsonNode

/**
 * Groups streamed session updates into entries: the user's prompt text, followed by every other
 * update that arrived after it, kept raw.
 */
internal class TranscriptBuilder {
  val entries = ArrayList<TranscriptEntry>()

  /**
   * Updates arriving before any user chunk go into an entry with empty prompt text.
   */
  fun append(update: JsonNode) {
    if (update.path("sessionUpdate").asString("") == "user_message_chunk") {
      // Only text content adds to the prompt; other content counts as an empty chunk, which still
      // opens an entry when needed.
      val content = update.path("content").let { if (it.path("type").asString("text") == "text") it else null }
      val chunk = content?.path("text")?.asString("") ?: ""
      // A user chunk opens a turn only when the agent has already answered the previous one —
      // continuation chunks of the same prompt keep appending to it.
      val last = entries.lastOrNull()
      if (last != null && last.nodes.isEmpty()) last.text += chunk else entries.add(TranscriptEntry(chunk))
    } else {
      (entries.lastOrNull() ?: TranscriptEntry().also { entries.add(it) }).nodes.add(update)
    }
  }

  class TranscriptEntry(var text: String = "", val nodes: MutableList<JsonNode> = ArrayList())
}
