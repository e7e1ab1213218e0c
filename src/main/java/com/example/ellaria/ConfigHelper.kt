/*
 * Turns a stored proxy configuration, either JSON text or a scheme URI, into two display strings:
 * a node label and a slash-separated protocol summary. Both methods trim the input and treat a
 * leading '{' or '[' as JSON, using the first element of an array. Anything else is handled as a
 * URI. JSON parse failures, and any failure in detectProtocol, fall back to fixed strings.
 */
package com.example.ellaria

import android.net.Uri
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object ConfigHelper {

    /**
     * For JSON, the label comes from the first key present among remarks, remark and tag, because
     * each optString fallback is the next lookup. A parse error or a non-object first array
     * element yields the default label.
     */
    fun extractName(config: String): String {
        val cleanConfig = config.trim()
        if (cleanConfig.startsWith("{") || cleanConfig.startsWith("[")) {
            return try {
                val obj = if (cleanConfig.startsWith("[")) JSONArray(cleanConfig).optJSONObject(0) else JSONObject(cleanConfig)
                obj?.optString("remarks", obj.optString("remark", obj.optString("tag", "JSON Node"))) ?: "JSON Node"
            } catch (e: Exception) { "JSON Node" }
        }
        return Uri.decode(config.split("#").lastOrNull() ?: "Node")
    }

    fun detectProtocol(config: String): String {
        return try {
            val cleanConfig = config.trim()
            if (cleanConfig.startsWith("{") || cleanConfig.startsWith("[")) {
                val obj = if (cleanConfig.startsWith("[")) JSONArray(cleanConfig).optJSONObject(0) else JSONObject(cleanConfig)
                var protocol = obj?.optString("protocol", "JSON")?.uppercase(Locale.ROOT) ?: "JSON"
                var jsonData = obj
                // When an outbounds array is present, its first entry replaces the top-level
                // object for protocol and settings. An empty array leaves jsonData null and gives
                // 'JSON / TCP / JSON'; a non-array value throws into the catch, giving 'VLESS /
                // TCP'.
                if (obj?.has("outbounds") == true) {
                    val out = obj.getJSONArray("outbounds").optJSONObject(0)
                    protocol = out?.optString("protocol", "JSON")?.uppercase(Locale.ROOT) ?: "JSON"
                    jsonData = out
                }

                if (protocol == "HYSTERIA2" || protocol == "HY2" || protocol == "HYSTERIA") {
                    val prot = if (protocol == "HY2") "HYSTERIA2" else protocol
                    // obfs may be an object whose type is used, or a plain string. When the object
                    // exists but lacks type, optString returns empty, so the string lookup is
                    // skipped and no obfs part is shown.
                    val obfs = jsonData?.optJSONObject("obfs")?.optString("type")?.uppercase(Locale.ROOT) ?: jsonData?.optString("obfs")?.uppercase(Locale.ROOT) ?: ""
                    return if (obfs.isNotEmpty() && obfs != "NONE") "$prot / QUIC / $obfs / JSON" else "$prot / QUIC / JSON"
                }

                val stream = jsonData?.optJSONObject("streamSettings")
                val tls = stream?.optString("security")?.lowercase(Locale.ROOT)
                val net = stream?.optString("network", "tcp")?.uppercase(Locale.ROOT) ?: "TCP"
                // WireGuard is checked before security here, so it always reports UDP. For example
                // {"protocol":"vless","streamSettings":{"network":"ws","security":"tls"}} gives
                // 'VLESS / WS / TLS / JSON'.
                if (protocol == "WIREGUARD") "WIREGUARD / UDP / JSON"
                else if (tls == "reality") "$protocol / $net / REALITY / JSON"
                else if (tls == "tls") "$protocol / $net / TLS / JSON"
                else "$protocol / $net / JSON"
            } else {
                var protocol = "VLESS"
                val uri = config.trim()
                if (uri.contains("://")) {
                    val parsedUri = Uri.parse(uri)
                    protocol = parsedUri.scheme?.uppercase(Locale.ROOT) ?: "VPN"

                    // Hysteria variants are reported as QUIC
                    if (protocol == "HYSTERIA2" || protocol == "HY2" || protocol == "HYSTERIA") {
                        val prot = if (protocol == "HY2") "HYSTERIA2" else protocol
                        val obfs = parsedUri.getQueryParameter("obfs")?.uppercase(Locale.ROOT) ?: ""
                        return if (obfs.isNotEmpty() && obfs != "NONE") "$prot / QUIC / $obfs" else "$prot / QUIC"
                    } else if (protocol == "WG") {
                        protocol = "WIREGUARD"
                    }

                    val tls = parsedUri.getQueryParameter("security")?.lowercase(Locale.ROOT)
                    val net = parsedUri.getQueryParameter("type")?.uppercase(Locale.ROOT) ?: "TCP"

                    if (tls == "reality") "$protocol / $net / REALITY"
                    else if (tls == "tls") "$protocol / $net / TLS"
                    else if (protocol == "WIREGUARD") "$protocol / UDP"
                    else "$protocol / $net"
                } else "VLESS / TCP"
            }
        } catch (e: Exception) { "VLESS / TCP" }
    }
}
