/*
 * Runs the app's one screen. onCreate restores the saved subscription address, email and cached
 * subscription from "skynet_prefs", redraws the server list from that cache, schedules the 12-hour
 * geo worker and wires every button. Network work runs in a MainScope on the IO dispatcher and
 * switches back to Main for view updates, and onDestroy cancels that scope. Server rows carry
 * their link in the view tag, which the ping button reads back. The chosen link and name live in
 * prefs as "selected_config" and "selected_server_name", where startVpn, the test button and
 * server switching read them.
 */
package com.example.ellaria

import android.app.Activity
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.example.slk_client.runMeasurement
import com.example.slk_client.showNetworkError
import com.example.slk_client.showPublicIpInfo
import dev.dev7.lib.v2ray.V2rayController
import dev.dev7.lib.v2ray.utils.V2rayConstants
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** The app's start and main screen: subscription, servers, connection, tests and the log. */
class WebViewActivity : Activity() {
    /**
     * Keys into "skynet_prefs". The cache keys hold the last subscription, so onCreate can draw
     * the list before any network call.
     */
    val keyEmail = "saved_email"
    val keySubUrl = "saved_sub_url"
    val cacheUserInfo = "cache_user_info"
    val cacheAnnounce = "cache_announce"
    val cacheProfileTitle = "cache_profile_title"
    val cacheLinks = "cache_links"
    val cacheRoutingRules = "cache_routing_rules"
    /**
     * Empty on first start, and the update button passes it to load as it is.
     */
    var subUrl = ""

    /**
     * Cancelled in onDestroy so launched work stops with the screen.
     */
    private val scope = MainScope()
    private lateinit var prefs: SharedPreferences
    private lateinit var serverList: LinearLayout
    private lateinit var logText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)
        prefs = getSharedPreferences("skynet_prefs", MODE_PRIVATE)
        subUrl = prefs.getString(keySubUrl, "") ?: ""
        serverList = findViewById(R.id.serverList)
        logText = findViewById(R.id.logText)
        // Set up here, before any listener below can query or start the connection.
        V2rayController.init(applicationContext, R.drawable.ic_lightning, R.drawable.ic_lightning, "SKYNET VPN")
        V2rayController.registerReceivers(applicationContext)

        val cachedLinks = prefs.getString(cacheLinks, "") ?: ""
        // Links are cached joined by newlines, so "a\nb" gives two rows. An empty string means
        // nothing is cached, and the list stays empty until an update.
        if (cachedLinks.isNotEmpty()) {
            applySubscriptionToUI(prefs.getString(cacheUserInfo, null), prefs.getString(cacheAnnounce, null),
                prefs.getString(cacheProfileTitle, null), cachedLinks.split("\n"))
        }
        val emailInput = findViewById<EditText>(R.id.emailInput)
        emailInput.setText(prefs.getString(keyEmail, ""))

        // KEEP leaves an already scheduled "geo_update" in place, so recreating the activity does
        // not restart its 12-hour period.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork("geo_update", ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequest.Builder(GeoUpdateWorker::class.java, 12, TimeUnit.HOURS).build())

        findViewById<Button>(R.id.updateButton).setOnClickListener {
            // The email is trimmed and saved before the load starts.
            prefs.edit().putString(keyEmail, emailInput.text.toString().trim()).apply()
            load(subUrl, isFullRefresh = true, isRetry = false)
        }
        findViewById<Button>(R.id.connectButton).setOnClickListener {
            // Only a CONNECTED state stops the connection, and any other state starts it.
            if (V2rayController.getConnectionState() == V2rayConstants.CONNECTION_STATES.CONNECTED) {
                V2rayController.stopV2ray(this)
            } else startVpn()
        }
        findViewById<Button>(R.id.pingButton).setOnClickListener {
            // Each row gets its own IO coroutine, so pings run in parallel and each delay cell
            // fills when its own connect ends.
            for (i in 0 until serverList.childCount) {
                val row = serverList.getChildAt(i)
                val link = row.tag as String
                scope.launch(Dispatchers.IO) {
                    val delay = measureRawDelay(link)
                    withContext(Dispatchers.Main) {
                        showMeasurementResult(true, ConfigHelper.detectProtocol(link).contains("HYSTERIA"), delay,
                            row.findViewById(R.id.serverDelay))
                    }
                }
            }
        }
        findViewById<Button>(R.id.testButton).setOnClickListener {
            // Nothing runs until a server has been chosen, because selected_config stays empty
            // until then.
            val config = prefs.getString("selected_config", "") ?: ""
            if (config.isNotEmpty()) {
                scope.launch(Dispatchers.IO) { runMeasurement(false, config, findViewById(R.id.testResult)) }
            }
        }
        findViewById<Button>(R.id.ipButton).setOnClickListener { updatePublicIp() }
        findViewById<Button>(R.id.geoButton).setOnClickListener {
            scope.launch {
                // The callback's first argument is ignored, so success and failure both show only
                // their message.
                GeoUpdateManager.updateGeoData(this@WebViewActivity) { _, message ->
                    Toast.makeText(this@WebViewActivity, message, Toast.LENGTH_SHORT).show()
                }
            }
        }
        findViewById<Button>(R.id.clearLogButton).setOnClickListener {
            // The log view is reloaded right after clearing so it shows the emptied log.
            AppLogger.clearLogs(this)
            showLog()
        }
        showLog()
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    /**
     * The log view is refreshed only after the load finishes, so it includes what the load wrote.
     */
    private fun load(url: String, isFullRefresh: Boolean, isRetry: Boolean) {
        scope.launch(Dispatchers.IO) {
            loadSubscriptionDataOnce(url, prefs, isFullRefresh, isRetry)
            withContext(Dispatchers.Main) { showLog() }
        }
    }

    /**
     * Entry point for callers outside the class; it never does a full refresh.
     */
    fun loadSubscriptionData(url: String, isRetry: Boolean) = load(url, false, isRetry)

    private fun showLog() {
        logText.text = AppLogger.getFullLog(this)
    }

    fun applySubscriptionToUI(userInfo: String?, announce: String?, profileTitle: String?, links: List<String>) {
        // Null parts are dropped, so a title and user info alone give two lines with no blank
        // third.
        findViewById<TextView>(R.id.subscriptionInfo).text = listOfNotNull(profileTitle, userInfo, announce).joinToString("\n")
        serverList.removeAllViews()
        for (link in links) {
            val info = ServerInfo(ConfigHelper.extractName(link), ConfigHelper.detectProtocol(link))
            val row = layoutInflater.inflate(R.layout.item_server, serverList, false)
            row.findViewById<TextView>(R.id.serverName).text = info.name
            row.findViewById<TextView>(R.id.serverProtocol).text = info.protocol
            // The tag keeps the full link for the ping button, which casts it back to String.
            row.tag = link
            row.setOnClickListener { selectServer(link, info.name) }
            serverList.addView(row)
        }
    }

    /**
     * The choice is always saved. A running connection is stopped and restarted on the new server
     * through startVpnAfterDelay, while a stopped one only records the choice.
     */
    private fun selectServer(link: String, name: String) {
        prefs.edit().putString("selected_config", link).putString("selected_server_name", name).apply()
        if (V2rayController.getConnectionState() == V2rayConstants.CONNECTION_STATES.CONNECTED) {
            V2rayController.stopV2ray(this)
            scope.launch { startVpnAfterDelay() }
        }
    }

    fun startVpn() {
        val config = prefs.getString("selected_config", "") ?: ""
        if (config.isEmpty()) return
        val name = prefs.getString("selected_server_name", "SKYNET VPN") ?: "SKYNET VPN"
        val routingPrefs = getSharedPreferences("skynet_routing_prefs", MODE_PRIVATE)
        // Routing counts as on when nothing is saved. When on, the saved app set is passed as a
        // list, empty if none was saved; when off, null is passed.
        val apps = if (routingPrefs.getBoolean("routing_enabled", true)) {
            routingPrefs.getStringSet("selected_apps_set", emptySet())?.toList()?.let { ArrayList(it) }
        } else null
        V2rayController.startV2ray(this, name, config, prefs.getString(keyEmail, ""), prefs.getString(cacheRoutingRules, ""), apps)
    }

    /** TCP connect time in ms to the link's host and port, -1 when it fails. */
    fun measureRawDelay(config: String): Long {
        return try {
            val uri = Uri.parse(config.trim())
            val start = System.currentTimeMillis()
            Socket().use { it.connect(InetSocketAddress(uri.host, uri.port), 5000) }
            System.currentTimeMillis() - start
        } catch (e: Exception) {
            -1
        }
    }

    private fun updatePublicIp() {
        // Rows in the order showPublicIpInfo and showNetworkError take them: ip, isp, country,
        // city, region.
        val rows = listOf(R.id.ipRow, R.id.ispRow, R.id.countryRow, R.id.cityRow, R.id.regionRow)
            .map { findViewById<LinearLayout>(it) }
        // Read on each tap, so a changed ip_info_url applies at once.
        val url = getSharedPreferences("skynet_settings", MODE_PRIVATE).getString("ip_info_url", "https://ipwho.is/")
        scope.launch(Dispatchers.IO) {
            try {
                val conn = URL(url).openConnection() as HttpURLConnection
                conn.connectTimeout = 10000
                conn.readTimeout = 10000
                // "ip" is required, and its absence throws into the error branch. The other fields
                // fall back to empty strings, and isp is null when there is no connection object.
                val json = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
                withContext(Dispatchers.Main) {
                    showPublicIpInfo(rows[0], json.getString("ip"), rows[1], json.optJSONObject("connection")?.optString("isp"),
                        rows[2], json.optJSONObject("flag")?.optString("emoji") ?: "", json.optString("country"),
                        rows[3], json.optString("city"), rows[4], json.optString("region"))
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { showNetworkError(rows[0], rows[1], rows[2], rows[3], rows[4]) }
            }
        }
    }

    /**
     * Expects the value TextView to be the row's second child.
     */
    fun setInfoRowValue(row: LinearLayout, value: String) {
        (row.getChildAt(1) as TextView).text = value
    }
}
