/*
 * Covers the VPN entry points outside the screen: the quick settings tile, start on boot and the
 * service notification. Starts are observed through Robolectric's started-service queue, and run()
 * plays a captured intent through V2rayVpnService so its state change can reach the tile once the
 * main looper idles.
 */
package com.example.ellaria

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.IBinder
import android.service.quicksettings.IQSService
import android.service.quicksettings.TileService
import dev.dev7.lib.v2ray.model.V2rayConfigModel
import dev.dev7.lib.v2ray.services.NotificationService
import dev.dev7.lib.v2ray.services.V2rayVpnService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class VpnTest {
    private val stub = Stub()
    /**
     * Each read removes the next started intent from the queue.
     */
    private val started get() = shadowOf(app).nextStartedService

    /**
     * The service gets its whole configuration as one serialized model extra.
     */
    private fun Intent.model() = getSerializableExtra("V2RAY_SERVICE_CONFIG_EXTRA") as V2rayConfigModel

    /**
     * Stores the values that starting a connection reads: the link, server name, email and cached
     * routing rules.
     */
    private fun save(config: String) = prefs().edit().putString("selected_config", config)
        .putString("selected_server_name", "Node A").putString("saved_email", "alice@example.com")
        .putString("cache_routing_rules", "{\"rules\":1}").commit()

    private fun run(intent: Intent) = Robolectric.buildService(V2rayVpnService::class.java, intent).create().startCommand(0, 1).get()

    @Test
    fun theTileShowsTheStateConnectsDisconnectsAndOpensTheApp() {
        save("vless://u@127.0.0.1:1#Node A")
        val tile = Robolectric.buildService(VpnTileService::class.java).create().get()
        tile.onStartListening()
        assertEquals("OFF: Node A", tile.qsTile.label)
        tile.onStopListening()
        tile.onStartListening()
        // Listening twice must leave one receiver, so stopping has to unregister what starting
        // registered.
        assertEquals(1, shadowOf(app).registeredReceivers.count { it.broadcastReceiver.javaClass.name.startsWith(VpnTileService::class.java.name) })

        tile.onClick()
        // The tap queues a start, and running it connects; idling the looper delivers the state
        // change to the tile.
        run(started)
        ShadowLooper.idleMainLooper()
        assertEquals("ON: Node A", tile.qsTile.label)

        tile.onClick()
        val stop = started
        // When connected, a tap sends a stop command instead of a new start.
        assertEquals("STOP_SERVICE", stop.getSerializableExtra("V2RAY_SERVICE_COMMAND_EXTRA").toString())
        run(stop)
        ShadowLooper.idleMainLooper()
        assertEquals("OFF: Node A", tile.qsTile.label)

        save("")
        var opened: PendingIntent? = null
        // With no server saved, a tap should open the app, so the tile's binder is swapped by
        // reflection to catch the pending intent.
        TileService::class.java.getDeclaredField("mService").apply { isAccessible = true }.set(tile, object : IQSService.Default() {
            override fun startActivity(token: IBinder?, pendingIntent: PendingIntent?) { opened = pendingIntent }
        })
        tile.onClick()
        assertEquals(WebViewActivity::class.java.name, shadowOf(opened).savedIntent.component?.className)
    }

    @Test
    fun bootStartsTheLastServerAndNothingElse() {
        // Neither a package update nor a boot with no saved server may start anything. The sleep
        // leaves room for a late background start.
        BootReceiver().onReceive(app, Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        ShadowLooper.idleMainLooper()
        Thread.sleep(300)
        assertNull(shadowOf(app).peekNextStartedService())

        save("vless://u@127.0.0.1:1#Node A")
        // The saved app set is expected back as the model's bypass apps.
        prefs("skynet_routing_prefs").edit().putStringSet("selected_apps_set", setOf("org.example.bank")).commit()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        waitFor("start") { shadowOf(app).peekNextStartedService() != null }
        val model = started.model()
        assertEquals(listOf("Node A", "vless://u@127.0.0.1:1#Node A", "alice@example.com", "{\"rules\":1}"),
            listOf(model.remark, model.fullJsonConfig, model.email, model.routingJson))
        assertEquals(listOf("org.example.bank"), model.bypassApps)
    }

    @Test
    fun theNotificationShowsTheServerTrafficAndGoesAway() {
        val service = Robolectric.buildService(V2rayVpnService::class.java).create().get()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val notificationService = NotificationService(service)
        // A freshly created service is already in the foreground, with the disconnect action
        // first.
        assertEquals("ОТКЛЮЧИТЬ", shadowOf(service).lastForegroundNotification.actions[0].title)
        notificationService.updateNotificationWithConfig(service, V2rayConfigModel().apply {
            remark = "Node A"; applicationIcon = 11; applicationIconActive = 22
        })
        assertEquals("Node A", notifications.allNotifications[0].extras.getString(Notification.EXTRA_TITLE))

        // Rates show two decimals in 1024 steps: 2048 gives 2.00 KB/s and 512 gives 512.00 B/s.
        // The session total 3000 + 1000 = 4000 gives 3.91 KB.
        notificationService.trafficListener.onTrafficChangedEx(1024, 2048, 0, 512, 3000, 1000)
        val shown = notifications.allNotifications[0]
        assertEquals("VPN: ↓ 2.00 KB/s  ↑ 1.00 KB/s\nПрямой: ↓ 512.00 B/s  ↑ 0.00 B/s\nСессия: 3.91 KB",
            shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString())
        // Traffic shows the active icon, and all-zero traffic switches back to the idle one.
        assertEquals(22, shown.smallIcon.resId)
        notificationService.trafficListener.onTrafficChanged(0, 0, 3000, 1000)
        assertEquals(11, notifications.allNotifications[0].smallIcon.resId)

        notificationService.dismissNotification()
        // Once dismissed, the notification is not brought back by later traffic.
        notificationService.trafficListener.onTrafficChanged(5, 5, 5, 5)
        assertEquals(0, notifications.allNotifications.size)
    }
}
