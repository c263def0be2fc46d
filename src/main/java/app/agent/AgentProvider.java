package app.agent;

import com.altatix.agent.LaunchCommand;
import com.altatix.agent.health.SignIn;
import com.altatix.client.response.AgentModeOption;
import com.altatix.client.response.AgentProviderResponse;

import java.nio.file.Path;
import java.util.List;

import kotlin.coroutines.Continuation;

/**
 * The seam between the application and the agents it runs.
 *
 * <p>{@link #getModes()} lists the engine's modes, {@link #getMcpServerLister()} surfaces the
 * MCP servers it has configured, and {@link #buildLaunch} produces an {@link AgentSession}.
 */
public interface AgentProvider {

    /** the provider's id. */
    String getId();

    /** human-facing name. */
    String getLabel();

    /** the engine command. */
    String getCommand();

    /** the executable name. */
    String getExecutable();

    /** short description. */
    String getDescription();

    /** provider kind. */
    String getKind();

    /** args that resume an existing engine conversation. */
    String getResumeArgs();

    /** {@code null} unless the provider overrides it. */
    default String getDefaultModel() {
        // Callers get null when the provider sets no default model.
        return null;
    }

    /** how to install and sign in to this provider. */
    String getInstallHint();

    /** the engine's modes. */
    List<AgentModeOption> getModes();

    /** the version-probe arguments. */
    String getVersionArgs();

    /** lister for the MCP servers this provider has configured. */
    McpServerLister getMcpServerLister();

    /**
     * Builds the session for one launch. metaCache comes from the caller, not from the provider.
     */
    AgentSession buildLaunch(LaunchCommand launch, Path defaultCwd, RefreshingCache metaCache);

    /**
     * Describes this provider for the providers list. The caller supplies the default provider id,
     * the working directory, the readiness cache and the refresh flag.
     */
    AgentProviderResponse buildResponse(String defaultProviderId,
                                        Path defaultCwd,
                                        RefreshingCache readinessRefreshCache,
                                        boolean refresh);

    /**
     * Signs in against engineDir and is judged through the same HealthProbe that health checks
     * use, so both read the same kind of probe answer.
     */
    Object signIn(String engineDir, HealthProbe probe, Continuation<? super SignIn> $completion);
}
