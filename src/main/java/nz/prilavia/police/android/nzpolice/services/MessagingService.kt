/*
 * Turns each incoming Firebase Cloud Messaging message into a system notification that opens
 * MainActivity with the message's "url" data value as an extra. onMessageReceived logs the sender
 * and hands the message to sendNotification. That function builds the tap intent and the
 * notification, and on Android O and later the channel it posts to. Every notification uses id 0
 * and request code 0, so a newer message replaces the one already on screen.
 */
package nz.prilavia.police.android.nzpolice.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import nz.prilavia.police.android.nzpolice.MainActivity
import nz.prilavia.police.android.nzpolice.R

class MessagingService: FirebaseMessagingService()
{
    var numberOfNotification = 0

    override fun onNewToken(token: String)
    {
        super.onNewToken(token)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage)
    {
        println("\uD83D\uDCEA From: " + remoteMessage.from!!)
        sendNotification(remoteMessage)
    }

    private fun sendNotification(remoteMessage: RemoteMessage)
    {
        // Both keys must be in the data payload: a missing key gives null, and the cast to String
        // then throws.
        val url = remoteMessage.data["url"] as String
        val type = remoteMessage.data["type"] as String

        val intent = Intent(this, MainActivity::class.java)
        intent.putExtra("url", url)
        // If MainActivity is already in the task, the activities above it are cleared and that
        // instance receives this intent.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

        // Request code 0 means every notification shares one PendingIntent slot; FLAG_UPDATE_CURRENT
        // makes the newest extras replace older ones, and FLAG_ONE_SHOT lets it fire once.
        val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT)
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder = NotificationCompat
                .Builder(this, "fcm_default_channel")
                .setContentTitle(remoteMessage.notification?.title ?: "NZ Police")
                .setContentText(remoteMessage.notification?.body ?: "")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from API 26. The id must match the builder's. Re-creating an
        // existing channel is allowed, so this can run on every message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            val channel = NotificationChannel("fcm_default_channel", remoteMessage.notification?.title ?: "", NotificationManager.IMPORTANCE_DEFAULT)
            notificationManager.createNotificationChannel(channel)
        }

        // A fixed id makes each notify call replace the previous notification instead of stacking
        // a new one.
        val notificationId = 0
        notificationManager.notify(notificationId, notificationBuilder.build())
    }
}
