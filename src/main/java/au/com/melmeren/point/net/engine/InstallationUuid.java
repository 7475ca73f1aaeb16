/*
 * Each new instance draws a fresh random UUID, so keeping the same identifier across runs requires
 * storing it.
 */
package au.com.melmeren.point.net.engine;

import java.util.UUID;

/**
 * A new random identifier for this installation.
 */
final class InstallationUuid {
    private final String id = UUID.randomUUID().toString();

    String getID() {
        return id;
    }
}
