/*
 * Holds the choices an ACP agent offers, with every list empty and currentMode null by default;
 * the companion's mode helper builds an AgentModeOption with dangerous left false.
 */
package com.altatix.agent.runtime.acp

import com.altatix.client.response.AgentModeOption
import com.altatix.client.response.AgentModelOption

/** The modes, models and efforts an ACP agent offers, and the mode it is in. */
data class AcpOptions(
    val modes: List<AgentModeOption> = emptyList(),
    val models: List<AgentModelOption> = emptyList(),
    val efforts: List<String> = emptyList(),
    val currentMode: String? = null,
) {
    companion object {
        fun mode(id: String, label: String, description: String) = AgentModeOption(id, label, description)
    }
}
