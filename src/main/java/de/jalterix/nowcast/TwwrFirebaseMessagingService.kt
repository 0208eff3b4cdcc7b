/*
 * Receives Firebase Cloud Messaging callbacks and passes each new token, and each message's id,
 * data, sent time and TTL, to PushManager.
 */
package de.jalterix.nowcast

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class TwwrFirebaseMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        PushManager.onNewToken(applicationContext, token)
    }

    /**
     * This callback only records the receipt through PushManager.
     */
    override fun onMessageReceived(message: RemoteMessage) {
        PushManager.recordReceipt(
            applicationContext,
            message.messageId,
            message.data,
            message.sentTime,
            message.ttl,
        )
    }
}
