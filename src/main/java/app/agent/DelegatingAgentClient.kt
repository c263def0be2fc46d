/*
 * Forwards all AgentSession members to delegate, overriding only launchIdentity.
 */
package app.agent

import com.altatix.agent.runtime.LaunchIdentity

class DelegatingAgentClient(
    private val delegate: AgentSession,
    override val launchIdentity: LaunchIdentity,
) : AgentSession by delegate
