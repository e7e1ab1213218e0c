/*
 * Pins down the names and protocol labels that ConfigHelper gives subscription entries, both share
 * links and JSON configs.
 */
package com.example.ellaria

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigHelperTest {
    @Test
    fun extractNameRules() {
        // JSON name priority is remarks, then remark, then tag.
        assertEquals("Remarks", ConfigHelper.extractName("""{"remarks":"Remarks","remark":"x","tag":"y"}"""))
        assertEquals("Remark", ConfigHelper.extractName("""{"remark":"Remark","tag":"y"}"""))
        assertEquals("Tag", ConfigHelper.extractName("""{"tag":"Tag"}"""))
        // An array takes its first element's name, and an empty array falls back to the fixed
        // label.
        assertEquals("First", ConfigHelper.extractName("""[{"remarks":"First"},{"remarks":"Second"}]"""))
        assertEquals("JSON Node", ConfigHelper.extractName("[]"))
        // A link's fragment is percent-decoded into the name; with no fragment, the whole link is
        // the name.
        assertEquals("Мой сервер", ConfigHelper.extractName("vless://u@h:1#%D0%9C%D0%BE%D0%B9%20%D1%81%D0%B5%D1%80%D0%B2%D0%B5%D1%80"))
        assertEquals("vless://u@h:1", ConfigHelper.extractName("vless://u@h:1"))
    }

    @Test
    fun detectProtocolRules() {
        // Labels run protocol, transport, security, read from the query's type and security. TCP
        // is assumed when type is absent, as in the trojan case.
        assertEquals("VLESS / GRPC / REALITY", ConfigHelper.detectProtocol("vless://u@h:1?security=reality&type=grpc#n"))
        assertEquals("TROJAN / TCP / TLS", ConfigHelper.detectProtocol("trojan://u@h:1?security=tls#n"))
        assertEquals("VMESS / WS", ConfigHelper.detectProtocol("vmess://u@h:1?type=ws#n"))
        // The hy2 and hysteria2 schemes both read as HYSTERIA2 over QUIC, and the obfs name is
        // shown unless it is none.
        assertEquals("HYSTERIA2 / QUIC / SALAMANDER", ConfigHelper.detectProtocol("hy2://p@h:1?obfs=salamander#n"))
        assertEquals("HYSTERIA2 / QUIC", ConfigHelper.detectProtocol("hysteria2://p@h:1?obfs=none#n"))
        assertEquals("WIREGUARD / UDP", ConfigHelper.detectProtocol("wg://k@h:1#n"))
        // Text that is not a recognised link falls back to VLESS / TCP.
        assertEquals("VLESS / TCP", ConfigHelper.detectProtocol("not a link"))
        // JSON labels end in JSON and come from the first outbound's streamSettings or from
        // top-level fields.
        assertEquals("VLESS / WS / TLS / JSON", ConfigHelper.detectProtocol(
            """{"outbounds":[{"protocol":"vless","streamSettings":{"network":"ws","security":"tls"}}]}"""))
        assertEquals("HYSTERIA / QUIC / SALAMANDER / JSON", ConfigHelper.detectProtocol(
            """{"protocol":"hysteria","obfs":{"type":"salamander"}}"""))
        // WireGuard stays UDP, and its security setting is not shown.
        assertEquals("WIREGUARD / UDP / JSON", ConfigHelper.detectProtocol(
            """{"outbounds":[{"protocol":"wireguard","streamSettings":{"security":"tls"}}]}"""))
        assertEquals("VLESS / TCP / JSON", ConfigHelper.detectProtocol("""{"protocol":"vless"}"""))
    }
}
