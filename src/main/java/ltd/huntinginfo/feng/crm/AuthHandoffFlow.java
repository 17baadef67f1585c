/*
 * Drives one native auth window through numbered attempts: open or retry starts an attempt,
 * schedules its timeout and calls Effects.startAttempt. Page-visible, load-failure and callback
 * events carry an attempt id and are dropped unless they match the current attempt and state.
 * State moves HIDDEN to GOING, then to AUTH when the page shows or to FAILED on a load error or
 * timeout, and finish returns it to HIDDEN with a Result. The single pending timeout is cancelled
 * on every transition, and after destroy no event changes state or calls an effect. Fields are
 * unguarded, so the scheduled timeout task must run on the caller's thread too.
 */
package ltd.huntinginfo.feng.crm;

/**
 * Synchronous state machine for the native OAuth window's show/retry/timeout flow. All callbacks
 * must be delivered on the same thread.
 */
final class AuthHandoffFlow {
    interface Cancellable { void cancel(); }
    interface Scheduler { Cancellable schedule(Runnable task, long delayMs); }

    interface Effects {
        void startAttempt(int attempt);
        void showAuth();
        void showFailed(AuthHandoffPolicy.Reason reason);
        void finish(Result result);
        void goBack();
    }

    enum State { HIDDEN, GOING, AUTH, FAILED, DESTROYED }

    /**
     * Outcome is one of the three constants; url is set only for a callback, and reason holds the
     * Reason code only for a failure.
     */
    static final class Result {
        static final String CALLBACK = "callback";
        static final String CANCELLED = "cancelled";
        static final String FAILED = "failed";

        final String outcome;
        final String url;
        final String reason;

        private Result(String outcome, String url, String reason) {
            this.outcome = outcome;
            this.url = url;
            this.reason = reason;
        }

        static Result callback(String url) { return new Result(CALLBACK, url, null); }
        static Result cancelled() { return new Result(CANCELLED, null, null); }
        static Result failed(AuthHandoffPolicy.Reason reason) {
            return new Result(FAILED, null, reason.code);
        }
    }

    /**
     * Time the page has to become visible before the attempt fails with TIMEOUT.
     */
    static final long OPEN_TIMEOUT_MS = 15_000L;

    private final Scheduler scheduler;
    private final Effects effects;
    private final long openTimeoutMs;
    private State state = State.HIDDEN;
    /**
     * Incremented per attempt, so the first id is 1; events tagged with an older id are ignored.
     */
    private int attempt;
    private Cancellable timeout;
    /**
     * Kept so that closing a failed window can report why it failed; cleared when a new attempt
     * starts.
     */
    private AuthHandoffPolicy.Reason failure;

    AuthHandoffFlow(Scheduler scheduler, Effects effects) {
        this(scheduler, effects, OPEN_TIMEOUT_MS);
    }

    AuthHandoffFlow(Scheduler scheduler, Effects effects, long openTimeoutMs) {
        this.scheduler = scheduler;
        this.effects = effects;
        this.openTimeoutMs = openTimeoutMs;
    }

    State state() { return state; }
    int attempt() { return attempt; }
    /** Any in-flight or failed flow counts as showing. */
    boolean isShowing() { return state == State.GOING || state == State.AUTH || state == State.FAILED; }
    /** True only while the auth page is shown. */
    boolean isPageShown() { return state == State.AUTH; }
    /**
     * FAILED is excluded, so a late load error or callback arriving after a failure is ignored.
     */
    boolean accepts(int id) { return id == attempt && isActive(); }

    /**
     * Works from any live state, so reopening while showing starts a new attempt and invalidates
     * the previous id.
     */
    void open() {
        if (state == State.DESTROYED) return;
        startAttempt();
    }

    void retry() {
        if (state == State.FAILED) startAttempt();
    }

    /**
     * Only GOING moves to AUTH, so a repeated visible event for the same attempt does nothing.
     */
    void onPageVisible(int id) {
        if (id != attempt || state != State.GOING) return;
        cancelTimeout();
        state = State.AUTH;
        effects.showAuth();
    }

    void onLoadFailed(int id, AuthHandoffPolicy.Reason reason) {
        if (!accepts(id)) return;
        fail(reason);
    }

    void onCallback(int id, String url) {
        if (!accepts(id)) return;
        finish(Result.callback(url));
    }

    void onClose() {
        // Falls back to SERVER when no reason was recorded; HIDDEN and DESTROYED ignore the close.
        if (state == State.FAILED) {
            AuthHandoffPolicy.Reason reason = failure;
            finish(Result.failed(reason == null ? AuthHandoffPolicy.Reason.SERVER : reason));
        } else if (isActive()) {
            finish(Result.cancelled());
        }
    }

    /** Back navigates inside the shown auth page when possible, otherwise it closes. */
    void onBack(boolean canGoBackInAuth) {
        if (state == State.AUTH && canGoBackInAuth) effects.goBack();
        else onClose();
    }

    /**
     * Calls no effect; later events and opens are ignored because no branch leaves DESTROYED.
     */
    void destroy() {
        cancelTimeout();
        state = State.DESTROYED;
    }

    /**
     * The id is fixed and state set to GOING before effects.startAttempt, so an onPageVisible
     * delivered from inside that call already matches.
     */
    private void startAttempt() {
        cancelTimeout();
        attempt++;
        failure = null;
        state = State.GOING;
        final int id = attempt;
        timeout = scheduler.schedule(() -> onTimeout(id), openTimeoutMs);
        effects.startAttempt(id);
    }

    /**
     * A timeout from a superseded attempt, or one firing after the page showed, is ignored.
     */
    private void onTimeout(int id) {
        if (id == attempt && state == State.GOING) fail(AuthHandoffPolicy.Reason.TIMEOUT);
    }

    private void fail(AuthHandoffPolicy.Reason reason) {
        cancelTimeout();
        state = State.FAILED;
        failure = reason;
        effects.showFailed(reason);
    }

    private void finish(Result result) {
        cancelTimeout();
        // State is reset before the effect runs, so an open called from inside finish starts a
        // fresh attempt.
        state = State.HIDDEN;
        effects.finish(result);
    }

    private boolean isActive() {
        return state == State.GOING || state == State.AUTH;
    }

    private void cancelTimeout() {
        if (timeout != null) {
            timeout.cancel();
            timeout = null;
        }
    }
}
