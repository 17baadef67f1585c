package ltd.huntinginfo.feng.crm;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

/**
 * Pure state machine for the startup deadline. The caller supplies every timestamp, so the class
 * reads no clock itself.
 */
final class StartupWatchPolicy {
    static final long DEADLINE_MS = 30_000L;

    static final String PHASE_LOADING = "loading";
    static final String PHASE_READY = "ready";

    enum State {
        /** The deadline is active. */
        WATCHING,
        /** A pausing phase was reported; the deadline is suspended. */
        PAUSED,
        /** The ready phase was reported; watching has ended. */
        FINISHED,
        /** The deadline was reached while watching. */
        STALLED
    }

    enum Change {
        NONE,
        /** A phase arrived after a stall and the shown prompt must disappear. */
        HIDE_PROMPT
    }

    private static final Set<String> PAUSING_PHASES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "consent",
            "consent-disagree",
            "error",
            "forced-update"
    )));
    private static final Set<String> STEPS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "business-icons-ready",
            "business-entry-ready",
            "business-first-frame"
    )));

    private State state;
    private long deadline;
    private boolean shellReported;

    StartupWatchPolicy(long nowMs) {
        restart(nowMs);
    }

    static boolean isKnownName(String name) {
        return isPhase(name) || STEPS.contains(name);
    }

    static boolean isPhase(String name) {
        return PHASE_LOADING.equals(name)
                || PHASE_READY.equals(name)
                || PAUSING_PHASES.contains(name);
    }

    static String diagnosticCode(Random random) {
        // %08X pads to eight uppercase hex digits, and negative ints appear in two's complement,
        // e.g. -1 gives "FFFFFFFF" and then "FFFF-FFFF".
        String hex = String.format(Locale.ROOT, "%08X", random.nextInt());
        return hex.substring(0, 4) + "-" + hex.substring(4, 8);
    }

    State state() {
        return state;
    }

    void restart(long nowMs) {
        state = State.WATCHING;
        deadline = nowMs + DEADLINE_MS;
        shellReported = false;
    }

    Change onReport(String phase, long nowMs) {
        // Step names and unknown names never change state. After ready, every report is ignored.
        if (!isPhase(phase) || state == State.FINISHED) {
            return Change.NONE;
        }
        // Any phase report leaves a stall, and the caller must take down the prompt that was
        // shown.
        Change change = state == State.STALLED ? Change.HIDE_PROMPT : Change.NONE;
        if (PHASE_READY.equals(phase)) {
            state = State.FINISHED;
            return change;
        }
        if (PAUSING_PHASES.contains(phase)) {
            state = State.PAUSED;
            return change;
        }
        // The deadline is renewed only when watching resumes or on the first
        // shell report since the last restart; repeated reports do not extend it.
        if (state != State.WATCHING || !shellReported) {
            deadline = nowMs + DEADLINE_MS;
        }
        state = State.WATCHING;
        shellReported = true;
        return change;
    }

    boolean expire(long nowMs) {
        // Only WATCHING can stall. PAUSED and FINISHED never expire, and STALLED fires only once.
        if (state != State.WATCHING || nowMs < deadline) {
            return false;
        }
        state = State.STALLED;
        return true;
    }

    long millisUntilDeadline(long nowMs) {
        // -1 means no deadline is running, so nothing should be scheduled.
        return state == State.WATCHING ? Math.max(0, deadline - nowMs) : -1;
    }
}
