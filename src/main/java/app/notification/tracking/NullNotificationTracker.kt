/*
 * Implements NotificationEventListener with empty bodies, so all received, opened and
 * influence-open events are dropped.
 */
package app.notification.tracking

import notifications.NotificationEventListener

class NullNotificationTracker : NotificationEventListener {
    override fun trackReceivedEvent(notificationId: String, campaign: String) {}

    override fun trackOpenedEvent(notificationId: String, campaign: String) {}

    override fun trackInfluenceOpenEvent() {}
}
