/*
 * Starts the VPN again after the device boots. onReceive accepts only boot-style broadcasts, calls
 * goAsync and moves the work to a background thread. That thread reads the autostart flag, the
 * last config, the email, the routing JSON and the per-app list from shared preferences. It then
 * initializes V2rayController and polls isOnline, calling startV2ray once when a network appears.
 */
package com.example.ellaria

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.util.Log
import dev.dev7.lib.v2ray.V2rayController
import kotlin.concurrent.thread

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast with no action is dropped before any logging.
        val action = intent.action ?: return
        Log.d("SKYNET_AUTORUN", "BootReceiver: Получен сигнал: $action")

        // Only the standard boot action and the two quick-boot power-on actions pass; any other
        // action returns before goAsync, so no pending result is opened.
        if (action != Intent.ACTION_BOOT_COMPLETED && 
            action != "android.intent.action.QUICKBOOT_POWERON" && 
            action != "com.htc.intent.action.QUICKBOOT_POWERON") {
            Log.d("SKYNET_AUTORUN", "BootReceiver: Игнорируем сигнал $action")
            return
        }

        // Переходим в асинхронный режим
        val pendingResult = goAsync()
        Log.d("SKYNET_AUTORUN", "BootReceiver: Вход в асинхронный режим (goAsync)")

        // The network wait sleeps on this thread rather than in onReceive, and pendingResult stays
        // open until the finally block.
        thread {
            try {
                val settings = context.getSharedPreferences("skynet_settings", Context.MODE_PRIVATE)
                // A missing setting counts as enabled, so autostart runs unless the user has
                // switched it off.
                val autoStart = settings.getBoolean("start_on_boot", true)
                Log.d("SKYNET_AUTORUN", "BootReceiver: Настройка start_on_boot = $autoStart")

                if (autoStart) {
                    val prefs = context.getSharedPreferences("skynet_prefs", Context.MODE_PRIVATE)
                    val lastConfig = prefs.getString("selected_config", "") ?: ""
                    val savedEmail = prefs.getString("saved_email", "") ?: ""
                    val savedJson = prefs.getString("cache_routing_rules", "")

                    // An empty config, including a missing key, means nothing was ever selected,
                    // so there is nothing to start.
                    if (lastConfig.isNotEmpty()) {
                        // Node name is the remarks of a JSON config, else the URI-decoded text
                        // after the last '#'; with no '#' it is the whole config string.
                        val nodeName = ConfigHelper.extractName(lastConfig)

                        // Читаем настройки роутинга
                        val routingPrefs = context.getSharedPreferences("skynet_routing_prefs", Context.MODE_PRIVATE)
                        val isRoutingEnabled = routingPrefs.getBoolean("routing_enabled", true)
                        // This is null when routing is off; otherwise it is an ArrayList copy of
                        // the stored package set in the set's iteration order, and it is empty if
                        // nothing is stored.
                        val selectedAppsSet = if (isRoutingEnabled) {
                            routingPrefs.getStringSet("selected_apps_set", emptySet())?.toList()?.let { ArrayList(it) }
                        } else null

                        Log.d("SKYNET_AUTORUN", "BootReceiver: Инициализация V2rayController")
                        // Initialization must come before startV2ray; both drawable arguments use
                        // the same icon.
                        V2rayController.init(
                            context.applicationContext,
                            R.drawable.ic_lightning,
                            R.drawable.ic_lightning,
                            "SKYNET VPN"
                        )

                        Log.d("SKYNET_AUTORUN", "BootReceiver: Ожидание сети...")
                        // До 15 попыток с паузой 2 секунды
                        var started = false
                        for (attempt in 1..15) {
                            // A failed check is followed by a 2 s sleep even on attempt 15, so the
                            // worst case is 15 sleeps, about 30 s, before giving up.
                            if (isOnline(context)) {
                                Log.d("SKYNET_AUTORUN", "BootReceiver: Сеть найдена на попытке $attempt")
                                Log.d("SKYNET_AUTORUN", "BootReceiver: Запуск VPN: $nodeName")
                          
                                V2rayController.startV2ray(
                                    context.applicationContext,
                                    nodeName,
                                    lastConfig,
                                    savedEmail,
                                    savedJson,
                                    selectedAppsSet
                                )
                                // This flag lets the code after the loop tell a successful break
                                // apart from running out of attempts.
                                started = true
                                break
                            }
                            Log.d("SKYNET_AUTORUN", "BootReceiver: Сеть еще не готова, ждем... ($attempt)")
                            Thread.sleep(2000L)
                        }
                        
                        if (!started) {
                            Log.e("SKYNET_AUTORUN", "BootReceiver: Таймаут ожидания сети. Запуск отменен.")
                        }
                    } else {
                        Log.d("SKYNET_AUTORUN", "BootReceiver: Конфиг пуст, запускать нечего")
                    }
                }
            } catch (e: Exception) {
                Log.e("SKYNET_AUTORUN", "BootReceiver: Ошибка: ${e.message}", e)
            } finally {
                Log.d("SKYNET_AUTORUN", "BootReceiver: Завершение (pendingResult.finish)")
                pendingResult.finish()
            }
        }
    }

    /**
     * Returns true only when an active network exists and reports itself connected; it does not
     * test whether the internet is reachable.
     */
    private fun isOnline(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        val netInfo = cm.activeNetworkInfo
        return netInfo != null && netInfo.isConnected
    }
}
