/*
 * Callback pair through which beacon discovery reports a changed result or a pause.
 */
package au.com.melmeren.point.net.engine;

/**
 * Told when beacon discovery changes or pauses.
 */
interface DiscoveryListener {
    void onDiscoveryUpdated();

    void onDiscoveryPaused();
}
