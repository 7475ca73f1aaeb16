/*
 * The binding callback that wires the in-process BLE service to PointService through
 * PointService's package fields bleService and pendingBeacons.
 */
package au.com.melmeren.point.net.engine;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import au.com.melmeren.application.model.beacon.BeaconModel;
import au.com.melmeren.point.beacon.BlueDotBLEService;

/**
 * PointService's connection to the BLE service: hands it the pending beacons and listens to its
 * sightings.
 */
final class BleConnection implements ServiceConnection {
    private final PointService pointService;

    BleConnection(PointService pointService) {
        this.pointService = pointService;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // The cast holds only for the local binder, so the service must run in the same process.
        BlueDotBLEService service = ((BlueDotBLEService.LocalBinder) binder).getService();
        service.setBeaconListener(pointService);
        pointService.bleService = service;
        if (pointService.pendingBeacons != null) {
            for (BeaconModel beacon : pointService.pendingBeacons) {
                pointService.addBeaconInfo(beacon);
            }
            // The list is cleared after the replay so its beacons are not added again on a later
            // connection.
            pointService.pendingBeacons = null;
        }
        pointService.resumeBleDiscovery();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Only the reference is dropped; the service's listener and beacons stay as they were.
        pointService.bleService = null;
    }
}
