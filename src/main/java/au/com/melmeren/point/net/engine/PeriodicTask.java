/*
 * Reads PointService's lastMotionTime and context fields directly, so both must stay visible
 * within the package.
 */
package au.com.melmeren.point.net.engine;

/**
 * PointService's 30 s check: with no motion since motion detection last started, the device is
 * stationary, so tracking stops and motion detection stays on to restart it; otherwise motion
 * detection starts again for the next 30 s.
 */
final class PeriodicTask implements Runnable {
    private final PointService pointService;

    PeriodicTask(PointService pointService) {
        this.pointService = pointService;
    }

    @Override
    public void run() {
        // -1 is the value meaning no motion has been recorded since detection last started.
        if (pointService.lastMotionTime == -1) {
            SdkLogger.log("PS stationary, tracking stops", pointService.context, true, true);
            pointService.stopLocationTracking();
        }
        // Called in both branches, after any stop, so motion detection is started again every
        // period.
        pointService.startMotionDetection();
    }
}
