/*
 * Measures the delay of one proxy config and writes the result into a TextView on the main thread.
 */
package com.example.slk_client

import android.widget.TextView
import com.example.ellaria.ConfigHelper
import com.example.ellaria.WebViewActivity
import dev.dev7.lib.v2ray.V2rayController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun WebViewActivity.runMeasurement(isPing: Boolean, config: String, view: TextView) {
    // Ping mode uses measureRawDelay. Otherwise the V2rayController server delay is used.
    val time = if (isPing) measureRawDelay(config) else V2rayController.getV2rayServerDelay(config)
    val protocol = ConfigHelper.detectProtocol(config).uppercase()
    val isHysteria = protocol.contains("HYSTERIA")
    withContext(Dispatchers.Main) {
        // A non-positive time shows "UDP" for Hysteria configs outside ping mode and "timeout" in
        // every other case.
        view.text = when {
            time > 0 -> "$time ms"
            isHysteria && !isPing -> "UDP"
            else -> "timeout"
        }
    }
}
