/*
 * Declares a suspendable display step for a Notification2 that returns a Boolean result.
 */
package app.notification2

import notification.Notification2

interface NotificationDisplayer {

    suspend fun displayNotification(notification: Notification2): Boolean
}
