package app.agent

/** A refused request, with a [code] the caller can act on. */
class AgentException(val code: String, message: String) : RuntimeException(message)
