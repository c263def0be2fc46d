package app.agent;

import com.altatix.agent.AgentTerminalTarget;
import com.altatix.client.request.AgentDecisionRequest;
import com.altatix.client.request.AgentLaunchRequest;
import com.altatix.client.request.AgentRevertRequest;
import com.altatix.client.request.AgentSendRequest;
import com.altatix.client.request.AgentSettingsRequest;
import com.altatix.client.request.AgentSteerRequest;
import com.altatix.client.response.AgentApprovalResponse;
import com.altatix.client.response.AgentEvent;
import com.altatix.client.response.AgentHandoffResponse;
import com.altatix.client.response.AgentHealthResponse;
import com.altatix.client.response.AgentItemResponse;
import com.altatix.client.response.AgentLaunchResponse;
import com.altatix.client.response.AgentLimitsResponse;
import com.altatix.client.response.AgentMcpServerResponse;
import com.altatix.client.response.AgentProviderResponse;
import com.altatix.client.response.AgentRestartResponse;
import com.altatix.client.response.AgentSessionDetailResponse;
import com.altatix.client.response.AgentSessionResponse;

import java.nio.file.Path;
import java.util.List;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Supplies agent sessions and their event streams as {@link AgentEvent} data.
 */
public interface AgentClient extends AutoCloseable {
    /** lists the supported providers */
    Object listProviders(boolean refresh, Continuation<? super List<AgentProviderResponse>> $completion);

    /** lists the known launches */
    Object listLaunches(Continuation<? super List<AgentLaunchResponse>> $completion);

    /** returns a diagnostics list */
    Object checkHealth(Continuation<? super List<AgentHealthResponse>> $completion);

    /** MCP servers configured for the providers */
    Object listMcpServers(Continuation<? super List<AgentMcpServerResponse>> $completion);

    /** restarts the given provider and reports the result */
    Object restart(String provider, Continuation<? super AgentRestartResponse> $completion);

    /** runs a launch and reports the results */
    Object launch(AgentLaunchRequest req, Continuation<? super List<AgentLaunchResponse>> $completion);

    /** latest rate-limit / context-window snapshots */
    Object listLimits(Continuation<? super List<AgentLimitsResponse>> $completion);

    /** lists the sessions known to this client */
    Object listSessions(Continuation<? super List<AgentSessionResponse>> $completion);

    /** reads one session's details */
    Object readSession(String id, Continuation<? super AgentSessionDetailResponse> $completion);

    /** stops a session */
    Object stopSession(String id, Continuation<? super Unit> $completion);

    /** sends a prompt into a session and returns a pair of ids */
    Object send(AgentSendRequest req, List<? extends Path> attachmentPaths, List<String> pendingAttachmentIds, String clientPromptId, Continuation<? super Pair<String, String>> $completion);

    /**
     * Calls send with defaults for each argument whose bit is set in mask: 2 for attachment paths,
     * 4 for pending attachment ids, 8 for the client prompt id. For example, mask = 12 keeps the
     * given paths, sends no pending ids and sends a null prompt id. The request and continuation
     * are never defaulted.
     */
    static Object send$default(AgentClient client, AgentSendRequest req, List attachmentPaths, List pendingAttachmentIds, String clientPromptId, Continuation continuation, int mask, Object superCall) {
        // Any non-null superCall is rejected, so this helper cannot stand in for a call through a
        // supertype.
        if (superCall != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: send");
        }
        // Bit 2 sends no attachment paths. The list is empty, not null.
        if ((mask & 2) != 0) {
            attachmentPaths = CollectionsKt.emptyList();
        }
        // Bit 4 sends no pending attachment ids. The list is empty, not null.
        if ((mask & 4) != 0) {
            pendingAttachmentIds = CollectionsKt.emptyList();
        }
        // Bit 8 sends the prompt without a client prompt id.
        if ((mask & 8) != 0) {
            clientPromptId = null;
        }
        // Arguments whose bit is clear pass through as given, including null.
        return client.send(req, attachmentPaths, pendingAttachmentIds, clientPromptId, continuation);
    }

    /** live AgentEvent stream for a session, starting after the given event id */
    Flow<Pair<Integer, AgentEvent>> streamEvents(String id, Integer afterId);

    /** whether the session is available */
    boolean isAvailable(String id);

    /** injects a steering message */
    Object steer(AgentSteerRequest req, Continuation<? super Unit> $completion);

    /** removes a session */
    Object deleteSession(String id, Continuation<? super Unit> $completion);

    /** settles a pending approval or intervention */
    Object submitDecision(AgentDecisionRequest req, Continuation<? super AgentApprovalResponse> $completion);

    /** changes a session's settings */
    Object updateSettings(AgentSettingsRequest req, Continuation<? super AgentSessionResponse> $completion);

    /** hands a session off */
    Object handoff(String id, Continuation<? super AgentHandoffResponse> $completion);

    /** reads one session's details for the detail screen */
    Object fetchSessionDetail(String id, Continuation<? super AgentSessionDetailResponse> $completion);

    /** reverts a session to an earlier item */
    Object revert(AgentRevertRequest req, Continuation<? super AgentItemResponse> $completion);

    /** creates a session record resuming a prior engine conversation */
    Object createSession(String tenant, String resumePointer, String engineDir, String projectDir, List<AgentItemResponse> continuationItems, Continuation<? super AgentSessionResponse> $completion);

    /** returns the terminal target for a session */
    AgentTerminalTarget openTerminal(String id);

    /** resumes a terminal session */
    Object resumeSession(String terminalSessionId, List<String> effectiveExecutables, String effectiveArgs, String agentExecutable, String nativeId, boolean silent, Continuation<? super Unit> $completion);

    /** applies an option value; returns whether it was applied */
    boolean applyOption(String key, String value, boolean isDefault);
}
