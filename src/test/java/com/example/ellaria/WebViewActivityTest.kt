/*
 * Robolectric tests drive WebViewActivity through its buttons, rows and preferences while a local
 * stub serves files that each test writes. They then check server rows, toasts, saved preferences,
 * log text, recorded service intents, delays and IP rows. Each start call builds a new, fully set
 * up activity, so a second one shows only what earlier runs stored. Results that arrive later are
 * polled with waitFor until the views match.
 */
package com.example.ellaria

import android.util.Base64
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import dev.dev7.lib.v2ray.model.V2rayConfigModel
import dev.dev7.lib.v2ray.services.V2rayVpnService
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WebViewActivityTest {
    /**
     * JUnit makes a new instance of the class for every test method, so each test gets its own
     * Stub, and files written in one test don't reach another.
     */
    private val stub = Stub()

    /**
     * setup() takes the activity through create, start and resume and makes it visible, so
     * whatever it reads from preferences at startup is on screen before the first check.
     */
    private fun start() = Robolectric.buildActivity(WebViewActivity::class.java).setup().get()

    private fun WebViewActivity.click(id: Int) = findViewById<Button>(id).performClick()

    private fun WebViewActivity.rows() = findViewById<LinearLayout>(R.id.serverList).let { list ->
        (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun WebViewActivity.names() = rows().map { it.findViewById<TextView>(R.id.serverName).text.toString() }

    private fun WebViewActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun LinearLayout.value() = (getChildAt(1) as TextView).text.toString()

    /**
     * commit() writes synchronously, so the newline-joined links under cache_links are stored
     * before start() builds the activity.
     */
    private fun cache(vararg links: String) = prefs().edit().putString("cache_links", links.joinToString("\n")).commit()

    @Test
    fun signInLoadsTheSubscriptionAndTheCacheShowsAtNextStart() {
        stub.file("accounts.properties", "alice@example.com=alice")
        stub.file("sub/alice", "vless://u@127.0.0.1:1?security=reality&type=grpc#Alpha\nhy2://p@127.0.0.1:2?obfs=salamander#Beta")
        // These headers are what the second start is expected to show: the title and the usage
        // part, joined by a newline.
        stub.file("sub/alice.headers", "profile-title: SKYNET\nsubscription-userinfo: upload=0; download=0")
        val activity = start()
        activity.findViewById<EditText>(R.id.emailInput).setText("alice@example.com")
        activity.click(R.id.updateButton)

        waitFor("servers") { activity.names() == listOf("Alpha", "Beta") }
        assertEquals("HYSTERIA2 / QUIC / SALAMANDER", activity.rows()[1].findViewById<TextView>(R.id.serverProtocol).text)
        assertEquals("ВАША ПОДПИСКА ОБНОВЛЕНА!♻️", ShadowToast.getTextOfLatestToast())
        assertEquals("${stub.url}/sub/alice", prefs().getString("saved_sub_url", ""))
        // Exactly one device name is expected to reach the backend: the readable model built from
        // the email.
        assertEquals(listOf(DeviceUtils.getReadableDeviceModel("alice@example.com")), stub.server.devices)
        waitFor("log") { activity.text(R.id.logText).contains("Загружено серверов: 2") }

        // With the server stopped, the second activity can only show what the first run saved:
        // servers, email and subscription info.
        stub.server.stop()
        val next = start()
        assertEquals(listOf("Alpha", "Beta"), next.names())
        assertEquals("alice@example.com", next.findViewById<EditText>(R.id.emailInput).text.toString())
        assertEquals("SKYNET\nupload=0; download=0", next.text(R.id.subscriptionInfo))
    }

    @Test
    fun aMissingSubscriptionIsLookedUpOnceAndRetried() {
        stub.file("accounts.properties", "alice@example.com=moved")
        stub.file("sub/moved", "vless://u@127.0.0.1:1?type=ws#Moved")
        prefs().edit().putString("saved_email", "alice@example.com").commit()
        val activity = start()
        // sub/gone has no file, so this load fails. The activity is then expected to look the
        // account up once, load sub/moved instead and save that URL.
        activity.loadSubscriptionData("${stub.url}/sub/gone", false)

        waitFor("servers") { activity.names() == listOf("Moved") }
        assertEquals("${stub.url}/sub/moved", prefs().getString("saved_sub_url", ""))
        assertEquals(1, stub.server.devices.size)
    }

    @Test
    fun anUnreachableAddressEndsInTheErrorToast() {
        // Both the backend base URL and the saved subscription get ports from closedPort(). The
        // test expects both requests to fail and no server to load.
        prefs("skynet_settings").edit().putString("api_base_url", "http://127.0.0.1:${closedPort()}").commit()
        prefs().edit().putString("saved_sub_url", "http://127.0.0.1:${closedPort()}/sub/x").commit()
        val activity = start()
        activity.findViewById<EditText>(R.id.emailInput).setText("alice@example.com")
        activity.click(R.id.updateButton)

        waitFor("error toast") { ShadowToast.getTextOfLatestToast() == "Ошибка обновления (Проверьте сеть)" }
        assertTrue(activity.names().isEmpty())
    }

    @Test
    fun everySubscriptionBodyIsParsed() {
        val routing = "happ://routing/" + Base64.encodeToString("{\"rules\":1}".toByteArray(), Base64.NO_WRAP)
        // There are five body forms. They are a JSON array mixing links and objects with remarks,
        // an object with a servers array, one full config named by its remarks, Base64 of
        // newline-separated links, and plain links where a # comment line adds no server.
        val bodies = listOf(
            "[\"vless://a@h:1#A\", {\"remarks\":\"B\",\"protocol\":\"vmess\"}]" to listOf("A", "B"),
            "{\"servers\":[\"trojan://x@h:2#C\"]}" to listOf("C"),
            "{\"remarks\":\"Full\",\"outbounds\":[{\"protocol\":\"vless\"}]}" to listOf("Full"),
            Base64.encodeToString("ss://x@h:3#D\nvless://y@h:4#E".toByteArray(), Base64.DEFAULT) to listOf("D", "E"),
            "vless://z@h:5?type=tcp#F\n# comment\n" to listOf("F"),
        )
        // Only the first body has a headers file, so later responses carry no routing header.
        stub.file("sub/0.headers", "routing: $routing")
        val activity = start()
        bodies.forEachIndexed { i, (body, names) ->
            stub.file("sub/$i", body)
            activity.loadSubscriptionData("${stub.url}/sub/$i", false)
            waitFor("body $i") { activity.names() == names }
            // The routing rules of the first response stay when later ones have none.
            assertEquals("{\"rules\":1}", prefs().getString("cache_routing_rules", null))
        }
    }

    @Test
    fun aServerChosenWhileConnectedReconnects() {
        cache("vless://u@127.0.0.1:1#One", "vless://u@127.0.0.1:2#Two")
        val activity = start()
        activity.rows()[0].performClick()
        activity.click(R.id.connectButton)
        // Robolectric only records started services, so the recorded start intent is run through
        // the service by hand. The main looper is then idled to deliver what the service posts and
        // broadcasts.
        val startOne = shadowOf(activity).nextStartedService
        Robolectric.buildService(V2rayVpnService::class.java, startOne).create().startCommand(0, 1)
        ShadowLooper.idleMainLooper()

        activity.rows()[1].performClick()
        assertEquals("Two", prefs().getString("selected_server_name", ""))
        assertEquals("STOP_SERVICE", shadowOf(activity).nextStartedService.getSerializableExtra("V2RAY_SERVICE_COMMAND_EXTRA").toString())
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS)
        val model = shadowOf(activity).nextStartedService.getSerializableExtra("V2RAY_SERVICE_CONFIG_EXTRA") as V2rayConfigModel
        // fullJsonConfig holds what the activity passed to startV2ray as the config, here the
        // chosen link itself.
        assertEquals("vless://u@127.0.0.1:2#Two", model.fullJsonConfig)
    }

    @Test
    fun pingFillsEveryRowAndTheTestMeasuresTheChosenServer() {
        // A bound ServerSocket accepts TCP connects through its backlog without accept(), so the
        // Open row gets a measured delay.
        ServerSocket(0).use { open ->
            val closed = closedPort()
            cache("vless://u@127.0.0.1:${open.localPort}#Open", "vless://u@127.0.0.1:$closed#Closed", "hy2://p@127.0.0.1:$closed#Hy")
            val activity = start()
            activity.click(R.id.pingButton)
            val delays = { activity.rows().map { it.findViewById<TextView>(R.id.serverDelay).text.toString() } }
            waitFor("delays") { delays().none { it.isEmpty() } }
            assertTrue(delays()[0], delays()[0].matches(Regex("\\d+ms")))
            // Both rows on the closedPort() port are expected to show a word rather than a delay:
            // Блок for the vless link and ЗАЩИТА for the hy2 link.
            assertEquals(listOf("Блок", "ЗАЩИТА"), delays().drop(1))

            activity.rows()[0].performClick()
            activity.click(R.id.testButton)
            // The test result is expected with a space before ms, unlike the row delays.
            waitFor("test result") { activity.text(R.id.testResult).matches(Regex("\\d+ ms")) }
        }
    }

    @Test
    fun publicIpFillsTheRowsOrShowsTheError() {
        stub.file("ipinfo.json", """{"success":true,"country":"Нидерланды","region":"Северная Голландия","city":"Амстердам",""" +
            """"flag":{"emoji":"🇳🇱"},"connection":{"isp":"Stub ISP"}}""")
        val activity = start()
        val rows = listOf(R.id.ipRow, R.id.ispRow, R.id.countryRow, R.id.cityRow, R.id.regionRow)
            .map { activity.findViewById<LinearLayout>(it) }
        activity.click(R.id.ipButton)
        waitFor("ip") { rows[0].value().isNotEmpty() }
        assertEquals(listOf("127.0.0.1", "Stub ISP", "🇳🇱 Нидерланды", "Амстердам", "Северная Голландия"), rows.map { it.value() })

        prefs("skynet_settings").edit().putString("ip_info_url", "http://127.0.0.1:${closedPort()}/").commit()
        activity.click(R.id.ipButton)
        waitFor("error") { rows.all { it.value() == "Ошибка сети" } }
    }

    @Test
    fun theLogKeepsTheLast200LinesAndClears() {
        // 205 events are logged before start. With 200 kept, the first line shown is event 5,
        // because events 0 to 4 were dropped.
        repeat(205) { AppLogger.logEvent(app, "event $it") }
        val activity = start()
        val lines = activity.text(R.id.logText).split("\n")
        assertEquals(200, lines.size)
        assertTrue(lines[0].endsWith("event 5"))
        activity.click(R.id.clearLogButton)
        assertEquals("", activity.text(R.id.logText))
    }
}
