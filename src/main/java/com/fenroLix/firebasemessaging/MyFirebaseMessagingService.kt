/*
 * Turns incoming push messages into broadcasts and notifications, and forwards refreshed push
 * tokens to the server. onMessageReceived first reads the data payload: any non-empty payload
 * fires an "update_service" broadcast, a "new_message" action raises a notification that opens the
 * messages screen, and "service_cancelled" fires a second broadcast. Separately, a message with a
 * notification block and an "id" data key goes to the second sendNotification, which links rate
 * and pay click actions to the service history screen. Both notification paths post with id 0, so
 * a newer notification replaces the one shown before it.
 */
package com.fenroLix.firebasemessaging

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log

import androidx.core.app.NotificationCompat

import com.fenroLix.prefs
import com.fenroLix.R
import com.fenroLix.apijson.repository.TokenRepository
import com.fenroLix.utils.ACTIONS
import com.fenroLix.view.main.MainActivity
import com.fenroLix.view.messages.MessagesActivity
import com.fenroLix.view.servicesHistory.ServicesHistoryActivity
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService : FirebaseMessagingService() {

    companion object {
        private val TAG = "++ MyFirebaseMsgService"
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {

        Log.d(TAG, "From: ${remoteMessage.from}")

        // Check if message contains a data payload.
        if (remoteMessage.data.isNotEmpty()) {

            Log.d(TAG, "++Message data payload: " + remoteMessage.data)
            // This broadcast is sent for every data message before the action is read, so
            // receivers refresh even for an unknown or missing action.
            sendUpdateBroadCast("update_service")

            // This is null when the payload has no "action" key, and then neither branch below
            // matches.
            val action = remoteMessage.data["action"]

            if (action == "new_message") {
                val subject = remoteMessage.data["subject"]
                // The title joins two string resources, and the subject becomes the body; the
                // subject may be null.
                sendNotification(action, getString(R.string.app_name) + " - " + getString(R.string.new_message), subject)
            }

            if (action == "service_cancelled"){
                sendUpdateBroadCast("update_num_scheduled")
            }

        }

        // This is not an else branch, so one message can raise both notifications; the second
        // replaces the first because both use id 0.
        if (remoteMessage.notification != null && remoteMessage.data.containsKey("id")) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.notification?.body)
            sendNotification(remoteMessage)
        }

    }

    /**
     * This is an implicit broadcast whose action is the argument, and it carries no extras.
     */
    private fun sendUpdateBroadCast(action: String) {
        sendBroadcast(Intent(action))
    }

    /**
     * Builds a high-priority notification whose tap opens the messages screen for "new_message"
     * and the main screen for any other action.
     */
    private fun sendNotification(action: String?, messageTitle: String, messageBody: String?) {

        val intent: Intent = when(action){
            "new_message" -> {
                Intent(this, MessagesActivity::class.java).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
            }
            else -> {
                Intent(this, MainActivity::class.java).apply { addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP) }
            }
        }

        // The other sendNotification path also uses request code 0; with FLAG_UPDATE_CURRENT an
        // existing PendingIntent for an equal intent is updated rather than duplicated.
        val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)

        val channelId = getString(R.string.default_notification_channel_id)
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentTitle(messageTitle)
            .setSound(defaultSoundUri)
            .setContentText(messageBody)
            .setStyle(NotificationCompat.BigTextStyle().bigText(messageBody))
            .setContentIntent(pendingIntent)

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel id that already exists does not change its importance, so
            // IMPORTANCE_HIGH here and IMPORTANCE_DEFAULT below only apply when the channel is
            // first created.
            val channel = NotificationChannel(
                channelId,
                "Channel human readable title",
                NotificationManager.IMPORTANCE_HIGH
            )
            notificationManager.createNotificationChannel(channel)
        }
        notificationManager.notify(0, notificationBuilder.build());

    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        sendRegistrationToServer(token)
    }

    /**
     * The token is sent only when it is non-empty and prefs already holds a token; otherwise it is
     * dropped. token!! cannot throw, because TextUtils.isEmpty returns true for null.
     */
    private fun sendRegistrationToServer(token: String?) {
        val repoToken = TokenRepository()
        if(!TextUtils.isEmpty(token) && !TextUtils.isEmpty(prefs.token)){
            repoToken.sendToken(token!!)

        }

    }

    /**
     * Builds a notification from the message's notification block, with the app name as the title
     * when none is given. A tap action is added only for rate and pay click actions.
     */
    private fun sendNotification(remoteMessage: RemoteMessage) {

        val title = remoteMessage.notification?.title
        val body = remoteMessage.notification?.body
        val click_action = remoteMessage.notification?.clickAction

        val channelId = getString(R.string.default_notification_channel_id)
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setAutoCancel(true)
            .setContentTitle(title ?: getString(R.string.app_name))
            .setSound(defaultSoundUri)
            .setColor(Color.RED)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))

        // For any other or missing click action no content intent is set, so tapping the
        // notification opens no screen.
        click_action?.let { action ->
            if(action == ACTIONS.ACTION_RATE || action == ACTIONS.ACTION_PAY) {
                val bundle = Bundle()
                // The caller's containsKey check guarantees "id", but "action" may be absent and
                // stored as null.
                bundle.putString("id", remoteMessage.data["id"])
                bundle.putString("action", remoteMessage.data["action"])
                val intent = Intent(this, ServicesHistoryActivity::class.java)
                intent.putExtras(bundle)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // FLAG_ONE_SHOT lets this PendingIntent be sent once only; FLAG_UPDATE_CURRENT gives an
                // unsent one of an earlier push this push's extras.
                notificationBuilder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT))
            }
        }

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                channelId,
                "Channel human readable title",
                NotificationManager.IMPORTANCE_DEFAULT
            )
            notificationManager.createNotificationChannel(channel)
        }

        notificationManager.notify(0, notificationBuilder.build());

    }

}
