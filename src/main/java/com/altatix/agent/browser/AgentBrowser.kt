/*
 * Holds a Browser, its local port, and a History that starts fresh by default.
 */
package com.altatix.agent.browser

import app.Browser
import app.History

internal data class AgentBrowser(
    val browser: Browser,
    val port: Int,
    val history: History = History(),
) {
    /** Local HTTP endpoint on [port]. */
    val endpoint: String get() = "http://127.0.0.1:$port"
}
