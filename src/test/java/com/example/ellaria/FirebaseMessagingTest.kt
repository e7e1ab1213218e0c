/*
 * Drives MyFirebaseMessagingService with raw Firebase intents and checks the notification both
 * payload shapes produce and when a new token is posted.
 */
package com.example.ellaria

import android.app.NotificationManager
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FirebaseMessagingTest {
    /**
     * Built per test, so token posts reach this test's own server.
     */
    private val stub = Stub()

    /**
     * Creates the service and runs one start command, as the system does when it delivers a
     * message or token.
     */
    private fun deliver(intent: Intent) =
        Robolectric.buildService(MyFirebaseMessagingService::class.java, intent).create().startCommand(0, 1)

    @Test
    fun messagesShowANotificationThatOpensTheApp() {
        val manager = app.getSystemService(NotificationManager::class.java)
        // Pairs a notification payload (gcm.notification.* keys) and a data-only payload (plain
        // title and body) with the title and text each must show.
        val messages = listOf(
            Intent("com.google.firebase.MESSAGING_EVENT").putExtra("gcm.notification.title", "Привет")
                .putExtra("gcm.notification.body", "Текст") to ("Привет" to "Текст"),
            Intent("com.google.firebase.MESSAGING_EVENT").putExtra("title", "Данные")
                .putExtra("body", "Только data") to ("Данные" to "Только data"))
        for ((intent, shownText) in messages) {
            deliver(intent)
            // single() demands exactly one notification, so each case must start with none posted.
            val n = shadowOf(manager).allNotifications.single()
            assertEquals(shownText, n.extras.getString("android.title") to n.extras.getString("android.text"))
            assertEquals("skynet_main_channel_v4", n.channelId)
            val opens = shadowOf(n.contentIntent).savedIntent
            assertEquals(WebViewActivity::class.java.name, opens.component?.className)
            // The tapped notification passes its title and text on to the activity as extras.
            assertEquals(shownText, opens.getStringExtra("title") to opens.getStringExtra("notify_text"))
            // Clearing keeps single() valid for the next case.
            manager.cancelAll()
        }
    }

    @Test
    fun aNewTokenReachesTheBackendOnlyWithASavedEmail() {
        deliver(Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "t0"))
        // A fixed pause gives any background post time to arrive before the test checks that none
        // did.
        Thread.sleep(300)
        assertTrue(stub.server.tokens.isEmpty())

        // commit writes the email synchronously, so it is stored before the next token arrives.
        prefs().edit().putString("saved_email", "alice@example.com").commit()
        deliver(Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "t1"))
        waitFor("token") { stub.server.tokens == mapOf("alice@example.com" to "t1") }
    }
}
