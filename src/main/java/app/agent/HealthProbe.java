package app.agent;

import com.altatix.agent.health.ProbeAnswer;

import java.util.List;

import kotlin.coroutines.Continuation;

/** probe shared by health checks and sign-in verification */
public interface HealthProbe {
    /** probes the given executables and resolves to the resulting answer */
    Object probe(List<String> executables, Continuation<? super ProbeAnswer> $completion);
}
