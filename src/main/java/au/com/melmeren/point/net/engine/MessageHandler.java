package au.com.melmeren.point.net.engine;

/**
 * The part of the SDK on whose behalf a NotificationTask runs an action.
 */
interface MessageHandler {
}
