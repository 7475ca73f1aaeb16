/*
 * Schedules a second task on the engine's executor, which reports the failure through
 * onRuleUpdatedFailure.
 */
package au.com.melmeren.point.net.engine;

import java.util.concurrent.TimeUnit;

/**
 * Runs 120 s after a rule download started without a result: after getRefreshDelay() more, the
 * download is given up as failed, which lets the next one start; with no beacon distance known
 * the delay is endless and nothing is refreshed.
 */
final class RefreshRunnable implements Runnable {
    private final PointEngine engine;

    RefreshRunnable(PointEngine engine) {
        this.engine = engine;
    }

    @Override
    public void run() {
        long delay = engine.getRefreshDelay();
        // Long.MAX_VALUE is the no-distance case, and nothing is scheduled.
        if (delay == Long.MAX_VALUE) return;
        // With a delay of 60000, the failure arrives 60 s after this run.
        engine.executor.schedule(new Runnable() {
            @Override
            public void run() {
                engine.onRuleUpdatedFailure("Rule download timed out");
            }
        }, delay, TimeUnit.MILLISECONDS);
    }
}
