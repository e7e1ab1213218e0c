/*
 * Runs a Quick Settings tile that toggles a V2Ray connection through V2rayController and shows its
 * state. When the tile starts listening, the SDK is initialised, its receivers are registered, and
 * a local receiver redraws the tile on each status broadcast. When listening stops, that receiver
 * is released. A click stops a connected session, starts one from the saved config, or opens
 * WebViewActivity if no config is saved. It then re-reads the state after 500, 2000 and 4000 ms.
 */
package com.example.ellaria

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import android.util.Log
import dev.dev7.lib.v2ray.V2rayController
import dev.dev7.lib.v2ray.utils.V2rayConstants

/**
 * Сервис быстрых настроек.
 * Обеспечивает управление VPN из шторки уведомлений.
 */
class VpnTileService : TileService() {

    // Registered while the tile listens and released in onStopListening.
    private val statusReceiver = object : BroadcastReceiver() {
        // The intent's extras are ignored, and updateTile reads the current state from the
        // controller.
        override fun onReceive(context: Context?, intent: Intent?) { updateTile() }
    }

    override fun onStartListening() {
        super.onStartListening()
        
        // 1. ИНИЦИАЛИЗАЦИЯ: Подготавливаем SDK перед любыми действиями
        V2rayController.init(
            applicationContext, 
            R.drawable.ic_lightning, 
            R.drawable.ic_lightning, 
            "SKYNET VPN"
        )

        // 2. РЕГИСТРАЦИЯ: Регистрируем приёмники SDK
        V2rayController.registerReceivers(applicationContext)

        // 3. ПОДПИСКА: Слушаем события статуса для мгновенного обновления тайла
        val filter = IntentFilter("V2RAY_SERVICE_STATICS_INTENT")
        // A failed registration is swallowed, so the tile then refreshes only when listening
        // starts and on the post-click polls.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // The flag overload exists from API 33. RECEIVER_NOT_EXPORTED keeps broadcasts
                // from other apps out of this receiver.
                registerReceiver(statusReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                registerReceiver(statusReceiver, filter)
            }
        } catch (e: Exception) {}

        updateTile()
    }

    override fun onStopListening() {
        super.onStopListening()
        // If registration failed earlier, unregistering throws IllegalArgumentException, which is
        // swallowed here.
        try { unregisterReceiver(statusReceiver) } catch (e: Exception) {}
    }

    override fun onClick() {
        super.onClick()
        
        val state = V2rayController.getConnectionState()
        Log.d("SKYNET_TILE", "Tile clicked. Current state: $state")

        // Any state other than CONNECTED, including CONNECTING, starts a new connection.
        if (state == V2rayConstants.CONNECTION_STATES.CONNECTED) {
            V2rayController.stopV2ray(this)
        } else {
            val prefs = getSharedPreferences("skynet_prefs", Context.MODE_PRIVATE)
            val config = prefs.getString("selected_config", "") ?: ""
            val name = prefs.getString("selected_server_name", "SKYNET VPN") ?: "SKYNET VPN"

            // A missing or empty selected_config sends the user to the activity instead of
            // starting.
            if (config.isNotEmpty()) {
                val email = prefs.getString("saved_email", "") ?: ""
                val domainsJson = prefs.getString("cache_routing_rules", "")
                
                // Проверяем, включена ли маршрутизация приложений
                val routingPrefs = getSharedPreferences("skynet_routing_prefs", Context.MODE_PRIVATE)
                // Routing counts as enabled when the key was never saved. When it is disabled,
                // bypassList is null. When it is enabled with no apps saved, bypassList is an
                // empty list.
                val routingEnabled = routingPrefs.getBoolean("routing_enabled", true)
                val bypassList = if (routingEnabled) {
                    routingPrefs.getStringSet("selected_apps_set", emptySet())?.toList()?.let { ArrayList(it) }
                } else null

                V2rayController.startV2ray(this, name, config, email, domainsJson, bypassList)
            } else {
                // 4. Запускаем Activity через PendingIntent на Android 14+
                val intent = Intent(this, WebViewActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                }
                
                val pendingIntent = PendingIntent.getActivity(
                    this, 
                    0, 
                    intent, 
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )

                // The PendingIntent overload exists only from API 34, and older releases use the
                // Intent overload.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    startActivityAndCollapse(pendingIntent)
                } else {
                    startActivityAndCollapse(intent)
                }
            }
        }

        // Повторно опрашиваем состояние для обновления тайла
        val handler = Handler(mainLooper)
        // The three delayed reads let the tile show the state reached after the start or stop call
        // returns.
        handler.postDelayed({ updateTile() }, 500)
        handler.postDelayed({ updateTile() }, 2000)
        handler.postDelayed({ updateTile() }, 4000)
    }

    private fun updateTile() {
        // qsTile is null when the tile is not bound, and then nothing is drawn.
        val tile = qsTile ?: return
        val state = V2rayController.getConnectionState()
        
        val prefs = getSharedPreferences("skynet_prefs", Context.MODE_PRIVATE)
        val name = prefs.getString("selected_server_name", "SKYNET VPN") ?: "SKYNET VPN"

        // There is no else branch, so any other state leaves the previous label. CONNECTING keeps
        // the previous subtitle.
        when (state) {
            V2rayConstants.CONNECTION_STATES.CONNECTED -> {
                tile.state = Tile.STATE_ACTIVE
                tile.label = "ON: $name"
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) tile.subtitle = "Защищено"
            }
            V2rayConstants.CONNECTION_STATES.CONNECTING -> {
                tile.state = Tile.STATE_INACTIVE
                tile.label = "Подключение..."
            }
            V2rayConstants.CONNECTION_STATES.DISCONNECTED -> {
                tile.state = Tile.STATE_INACTIVE
                tile.label = "OFF: $name"
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) tile.subtitle = "Нажмите для запуска"
            }
        }
        // Changes to tile fields are not shown until this call.
        tile.updateTile()
    }
}
