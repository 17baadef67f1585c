/*
 * Counts consecutive restarts across process relaunches. carriedRestarts takes the previous
 * process's count if it is recent, nextRestart adds one unless the page has stayed ready for
 * STABLE_MS, and mayRestart compares the result with MAX_RESTARTS. All times come from the caller.
 */
package ltd.huntinginfo.feng.crm;

/**
 * WebView 渲染进程反复结束时限制容器重启次数；进入 ready 并稳定足够久后不再背着旧次数。
 */
final class RestartBudget {

    /** 允许的最大连续重启次数。 */
    static final int MAX_RESTARTS = 2;

    /** 进入 ready 之后保持这么久才算稳住。 */
    static final long STABLE_MS = 60_000;

    /** 前一个进程记录的重启次数在这段时间内才会被带过来。 */
    static final long CARRY_WINDOW_MS = 60_000;

    static final String EXTRA_RESTARTS = "ltd.huntinginfo.feng.crm.extra.RESTARTS";
    static final String EXTRA_RESTARTED_AT = "ltd.huntinginfo.feng.crm.extra.RESTARTED_AT";

    private final int carried;
    /**
     * -1 means ready has not been reported yet.
     */
    private long readyAt = -1;

    RestartBudget(int carried) {
        this.carried = carried;
    }

    void onReady(long now) {
        // Only the first ready time is kept.
        if (readyAt < 0) {
            readyAt = now;
        }
    }

    /**
     * 下一次重启的序号：已稳定运行至少 {@link #STABLE_MS} 则从 1 起算，否则接着带过来的次数。
     */
    int nextRestart(long now) {
        // If ready came at 10 000 and the crash at 80 000, 70 000 ≥ 60 000, so the count restarts
        // at 1. A crash at 40 000 with 2 carried gives 3.
        boolean stable = readyAt >= 0 && now - readyAt >= STABLE_MS;
        return (stable ? 0 : carried) + 1;
    }

    boolean mayRestart(long now) {
        return nextRestart(now) <= MAX_RESTARTS;
    }

    /**
     * 从启动参数取出前一个进程的重启次数。
     *
     * <p>记录时间缺失、晚于当前时间或超过 {@link #CARRY_WINDOW_MS} 时按零起步。
     */
    static int carriedRestarts(int carried, long recordedAt, long now) {
        // A recorded time later than now, for example from before a reboot, counts as zero.
        if (carried <= 0 || recordedAt <= 0 || now < recordedAt) {
            return 0;
        }
        return now - recordedAt <= CARRY_WINDOW_MS ? carried : 0;
    }
}
