/*
 * Fetches a subscription over HTTP and turns the response into a list of server entries. When
 * asked, it first looks up a fresh subscription address through SubscriptionManager. It keeps
 * selected response headers and parses the body as JSON, then as base64 or plain text lines. A
 * non-empty result is cached in prefs and passed to applySubscriptionResult. UI calls and
 * saveSubUrl run on Dispatchers.Main, and any exception is logged and shown through
 * showSubscriptionUpdateError.
 */
package com.example.ellaria

import android.content.SharedPreferences
import android.util.Base64
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

suspend fun WebViewActivity.loadSubscriptionDataOnce(providedUrl: String, prefs: SharedPreferences, isFullRefresh: Boolean, isRetry: Boolean) {
    try {
        var url = providedUrl
        val email = prefs.getString(keyEmail, "") ?: ""

        // Только при ЯВНОМ принудительном обновлении (isFullRefresh) запрашиваем актуальный адрес подписки
        if (isFullRefresh && email.isNotEmpty()) {
            withContext(Dispatchers.Main) {
                showSubscriptionCheckToast()
            }

            // A null lookup result leaves url at providedUrl, so the request still goes out to the
            // old address.
            val refreshedUrl = SubscriptionManager.fetchSubscriptionUrl(this@loadSubscriptionDataOnce, email, false)
            if (refreshedUrl != null) {
                withContext(Dispatchers.Main) { saveSubUrl(refreshedUrl, prefs) }
                url = refreshedUrl
            }
        }

        // Caching is disabled so every update reaches the server, and connecting and reading each
        // time out after 15 s.
        val urlConnection = URL(url).openConnection() as HttpURLConnection
        urlConnection.useCaches = false
        urlConnection.setRequestProperty("Cache-Control", "no-cache")
        urlConnection.connectTimeout = 15000
        urlConnection.readTimeout = 15000
        urlConnection.setRequestProperty("User-Agent", "v2rayNG/1.8.19")

        val httpResponseCode = urlConnection.responseCode
        AppLogger.logEvent(this@loadSubscriptionDataOnce, "Запрос подписки к $url (код ответа: $httpResponseCode)", LogType.INFO)

        // A 404 triggers one address lookup, but only when an email is stored and this call is
        // neither a retry nor a full refresh, since a full refresh has already looked up the
        // address. On a retry a second 404 goes straight to the exception below.
        if (httpResponseCode == 404 && !isRetry && !isFullRefresh && email.isNotEmpty()) {
            Log.d("SKYNET_SUB", "Got 404. Attempting to refresh sub URL for $email...")
            val newUrl = SubscriptionManager.fetchSubscriptionUrl(this@loadSubscriptionDataOnce, email, false)
            // If the lookup gives nothing new, control falls through and the 404 is thrown as an
            // error.
            if (newUrl != null && newUrl != url) {
                Log.d("SKYNET_SUB", "New sub URL found: $newUrl. Retrying...")
                withContext(Dispatchers.Main) { saveSubUrl(newUrl, prefs) }
                loadSubscriptionData(newUrl, true)
                return
            }
        }

        if (httpResponseCode != 200) throw Exception("Ошибка сервера ($httpResponseCode)")

        var userInfo: String? = null
        var announce: String? = null
        var profileTitle: String? = null
        var routingHeader: String? = null

        // ЧТЕНИЕ ЗАГОЛОВКОВ
        for ((key, values) in urlConnection.headerFields) {
            // Проверка key на null, так как Android может выдать null для технических полей
            val headerKey = key?.lowercase(Locale.ROOT) ?: ""

            // Header names are compared in lowercase, and both spellings of the user-info header
            // are accepted. Only the first value of each header is kept.
            if (headerKey == "subscription-user-info" || headerKey == "subscription-userinfo") {
                userInfo = values[0]
            }
            if (headerKey == "announce") announce = values[0]
            if (headerKey == "profile-title") profileTitle = values[0]

            if (headerKey == "routing") routingHeader = values[0]
        }

        // The prefix is stripped before decoding. A malformed base64 value throws into the outer
        // catch and fails the whole update.
        val routingRules = if (routingHeader != null && !routingHeader.contains("{base64}")) {
            String(Base64.decode(routingHeader.substringAfter("happ://routing/"), Base64.DEFAULT), Charsets.UTF_8)
        } else {
            null
        }

        val rawData = urlConnection.inputStream.bufferedReader().use { it.readText() }.trim()

        val links = mutableListOf<String>()
        // An array gives link strings or inline JSON objects. An object with outbounds or dns is
        // kept whole as one config. Otherwise its servers or links array is used, and an object
        // with neither is kept whole.
        if (rawData.startsWith("{") || rawData.startsWith("[")) {
            try {
                if (rawData.startsWith("[")) {
                    val array = JSONArray(rawData)
                    for (i in 0 until array.length()) {
                        val str = array.optString(i, "")
                        if (str.contains("://")) {
                            links.add(str)
                        } else if (array.get(i) is JSONObject) {
                            links.add(array.getJSONObject(i).toString())
                        }
                    }
                } else {
                    val json = JSONObject(rawData)
                    if (json.has("outbounds") || json.has("dns")) {
                        links.add(rawData)
                    } else {
                        val arr = json.optJSONArray("servers") ?: json.optJSONArray("links")
                        if (arr != null) {
                            for (i in 0 until arr.length()) {
                                val l = arr.optString(i, "")
                                if (l.isNotEmpty()) links.add(l)
                            }
                        } else {
                            links.add(rawData)
                        }
                    }
                }
            } catch (e: Exception) {
                // Некорректный JSON — ниже разбираем как список ссылок
            }
        }

        // Reached for non-JSON or invalid JSON, or when the JSON gave no entries, for example an
        // empty array. Text that is not valid base64 is split as it is.
        if (links.isEmpty()) {
            val decoded = try {
                String(Base64.decode(rawData, Base64.DEFAULT), Charsets.UTF_8)
            } catch (e: Exception) {
                rawData
            }

            val lines = decoded.split("\n")
            for (line in lines) {
                if (line.contains("://")) {
                    links.add(line)
                } else if (line.trim().startsWith("{") && line.trim().endsWith("}")) {
                    links.add(line)
                }
            }
        }

        // With no links nothing is cached or applied and no error is shown, so the previous cache
        // stays.
        if (links.isNotEmpty()) {
            val now = System.currentTimeMillis()
            val editor = prefs.edit()
                .putString(cacheUserInfo, userInfo)
                .putString(cacheAnnounce, announce)
                .putString(cacheProfileTitle, profileTitle)
                .putString(cacheLinks, links.joinToString("\n"))
                .putLong("last_subscription_update", now)

            // Routing rules are only replaced when new ones arrived. A null header value passed to
            // putString above removes that key.
            if (routingRules != null) editor.putString(cacheRoutingRules, routingRules)
            editor.apply()

            AppLogger.logEvent(this@loadSubscriptionDataOnce, "Подписка успешно получена. Загружено серверов: ${links.size}", LogType.SUCCESS)

            withContext(Dispatchers.Main) {
                applySubscriptionResult(userInfo, announce, profileTitle, links)
            }
        }

    } catch (e: Exception) {
        // Network, HTTP status and decoding failures all end here.
        AppLogger.logEvent(this@loadSubscriptionDataOnce, "Ошибка запроса подписки: ${e.message}", LogType.ERROR)
        withContext(Dispatchers.Main) { showSubscriptionUpdateError(e) }
    }
}
