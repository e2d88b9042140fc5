/*
 * Gives the app two static functions that subscribe or unsubscribe this device from a named
 * messaging topic. Both return at once. The outcome arrives later in a completion listener that
 * only prints success or failure, so callers get no result back and a failed request is not tried
 * again.
 */
package nz.prilavia.police.android.nzpolice.services

import com.google.firebase.messaging.FirebaseMessaging

class NotificationSubscriptionServices
{
    companion object
    {
        fun subscribeToTopic(topicID: String)
        {
            FirebaseMessaging.getInstance()
                             .subscribeToTopic(topicID)
                             .addOnCompleteListener { task ->
                                 if (task.isSuccessful)
                                 {
                                     print("subscribed")
                                 }
                                 else
                                 {
                                     print("failed to subscribed")
                                 }
                             }
        }

        fun unsubscribeFromTopic(topicID: String)
        {
            FirebaseMessaging.getInstance()
                             .unsubscribeFromTopic(topicID)
                             .addOnCompleteListener { task ->
                                 if (task.isSuccessful)
                                 {
                                     print("unsubscribed")
                                 }
                                 else
                                 {
                                     print("failed to unsubscribed")
                                 }
                             }
        }
    }
}
