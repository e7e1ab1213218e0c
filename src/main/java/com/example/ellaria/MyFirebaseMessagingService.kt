/*
 * Receives Firebase Cloud Messaging callbacks: a new token is reported to the app's server, and
 * each incoming message is shown as a high-priority system notification. The token upload runs on
 * an IO coroutine and needs an email saved earlier under saved_email in skynet_prefs; if there is
 * none, nothing is sent. The notification title and body come from the notification payload first,
 * then the data map, then fixed defaults. Tapping the notification opens WebViewActivity in a
 * fresh task, with the title, body and type as extras.
 */
package com.example.ellaria

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MyFirebaseMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d(TAG, "🆕 Новый FCM токен")
        // Отправляем токен на наш сервер
        sendTokenToServer(token)
    }
    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        Log.d(TAG, "📨 Получено уведомление")
        // Получаем данные уведомления
        val title = message.notification?.title ?: message.data["title"] ?: "📨 SKYNET Уведомление"
        val body = message.notification?.body ?: message.data["body"] ?: "Новое сообщение"
        val email = message.data["email"] ?: ""
        // Отображаем уведомление
        showNotification(title, body, email, message.data["type"])
    }
    private fun sendTokenToServer(token: String) {
        // Отправляем токен на сервер в фоновом потоке
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Получаем email пользователя из SharedPreferences
                val email = applicationContext.getSharedPreferences("skynet_prefs", MODE_PRIVATE)
                    .getString("saved_email", "") ?: ""
                // With no saved email the token is dropped here and is not retried.
                if (email.isEmpty()) {
                    Log.d(TAG, "❌ Email не найден, токен не отправлен")
                    return@launch
                }
                val urlStr = SubscriptionManager.apiBaseUrl(applicationContext) + "/api/register-token?email=" +
                    URLEncoder.encode(email, "UTF-8") + "&token=" + URLEncoder.encode(token, "UTF-8")
                val url = URL(urlStr)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 5000
                // Reading responseCode sends the request and blocks until the status line arrives.
                val responseCode = conn.responseCode
                // Any other status is logged as a failure, including other 2xx codes.
                if (responseCode == 200) {
                    Log.d(TAG, "✅ Токен отправлен на сервер для $email")
                } else {
                    Log.d(TAG, "❌ Ошибка отправки токена: $responseCode")
                }
                conn.disconnect()
            } catch (e: Exception) {
                Log.e(TAG, "❌ Ошибка отправки токена", e)
            }
        }
    }
    private fun showNotification(title: String, body: String, email: String = "", type: String? = null) {
        // Current milliseconds truncated to Int serve as both the notification id and the
        // PendingIntent request code, so two messages in the same millisecond would share one and
        // the second replaces the first.
        val notificationId = System.currentTimeMillis().toInt()
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val soundUri = Uri.parse("android.resource://$packageName/raw/slk")
        // Android fixes a channel's sound and importance once it is created, and creating an
        // existing id again leaves those settings unchanged.
        val channelId = "skynet_main_channel_v4"
        val channelName = "SKYNET VPN Уведомления"
        val importance = NotificationManager.IMPORTANCE_HIGH
        val channel = NotificationChannel(channelId, channelName, importance).apply {
            description = "Важные сообщения от SKYNET"
            enableVibration(true)
            setSound(soundUri, AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build())
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }
        notificationManager.createNotificationChannel(channel)
        // Intent для открытия приложения при нажатии на уведомление
        val intent = Intent(this, WebViewActivity::class.java).apply {
            putExtra("notify_text", body)
            putExtra("title", title)
            // Добавляем тип уведомления если есть
            putExtra("type", type)
            // NEW_TASK is required to start an activity from a service context, and CLEAR_TASK
            // clears the task that the activity joins before starting it.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        // UPDATE_CURRENT puts the new extras into any matching PendingIntent, and IMMUTABLE stops
        // other apps from changing the intent.
        val pendingIntent = PendingIntent.getActivity(
            this, notificationId, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // The sound, vibration and priority set here take effect on versions without channels. The
        // vibration pattern is: wait 0 ms, vibrate 500, pause 200, vibrate 500.
        val builder = NotificationCompat.Builder(this, channelId)
            .setContentTitle(title)
            .setContentText(body)
            .setSmallIcon(R.drawable.ic_lightning)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setSound(soundUri)
            .setVibrate(longArrayOf(0, 500, 200, 500))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
        notificationManager.notify(notificationId, builder.build())
    }
    companion object {
        private const val TAG = "FCM" // Тег для логов
    }
}
