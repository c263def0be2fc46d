package app.agent;

import com.altatix.client.response.AgentLimitsResponse;

/** receives a rate-limit / context-window snapshot from a provider */
public interface LimitsListener {
    /**
     * Takes one rate-limit or context-window snapshot per call.
     */
    void applyLimits(AgentLimitsResponse limits);
}
