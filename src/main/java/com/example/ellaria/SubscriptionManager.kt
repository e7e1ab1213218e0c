/*
 * Looks up a user's subscription address from the backend over plain HTTP GET. apiBaseUrl reads
 * the backend base from the "skynet_settings" preferences. fetchSubscriptionUrl appends
 * /api/get-sub with the email, a readable device model built from that email and the new-device
 * flag, then returns the trimmed body.
 */
package com.example.ellaria

import android.content.Context
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

object SubscriptionManager {

    /** The backend address, from the "skynet_settings" preferences. */
    fun apiBaseUrl(context: Context): String =
        context.getSharedPreferences("skynet_settings", Context.MODE_PRIVATE)
            .getString("api_base_url", "http://203.0.113.10:8000") ?: "http://203.0.113.10:8000"

    /**
     * Asks the backend for the subscription address of this email. Returns null on any code but
     * 200, on a blank body and on any exception.
     */
    fun fetchSubscriptionUrl(context: Context, email: String, isNewDevice: Boolean): String? {
        return try {
            val device = DeviceUtils.getReadableDeviceModel(email)
            val url = URL(apiBaseUrl(context) + "/api/get-sub?email=" + URLEncoder.encode(email, "UTF-8") +
                "&device=" + URLEncoder.encode(device, "UTF-8") + "&new=" + isNewDevice)
            val conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = 15000
            conn.readTimeout = 15000
            // Reading responseCode sends the request, so a 15 s connect or read timeout throws
            // here and ends as null.
            val code = conn.responseCode
            if (code != 200) {
                Log.d("SKYNET_SUB", "Sub URL lookup failed: $code")
                return null
            }
            // Trimming drops a trailing newline from the address and makes a whitespace-only body
            // count as empty.
            val body = conn.inputStream.bufferedReader().use { it.readText() }.trim()
            if (body.isEmpty()) {
                Log.d("SKYNET_SUB", "Sub URL lookup returned an empty body")
                null
            } else body
        } catch (e: Exception) {
            Log.d("SKYNET_SUB", "Sub URL lookup error: ${e.message}")
            null
        }
    }
}
