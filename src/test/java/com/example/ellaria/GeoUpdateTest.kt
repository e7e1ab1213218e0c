package com.example.ellaria

import android.widget.Button
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import dev.dev7.lib.v2ray.utils.Utilities
import java.io.File
import java.net.ServerSocket
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class GeoUpdateTest {
    private val stub = Stub()
    /**
     * A getter, so each use asks the library for the folder again.
     */
    private val assets get() = File(Utilities.getUserAssetsPath(app))

    @Test
    fun theButtonDownloadsBothFilesAndAMissingOneFails() {
        // The stub serves files from its folder, so these appear under geo/ on its server.
        stub.file("geo/geosite.dat", "site-v1")
        stub.file("geo/geoip.dat", "ip-v1")
        val activity = Robolectric.buildActivity(WebViewActivity::class.java).setup().get()
        activity.findViewById<Button>(R.id.geoButton).performClick()
        waitFor("toast") { ShadowToast.getTextOfLatestToast() == "Геоданные (GeoIP & GeoSite) успешно обновлены!" }
        assertEquals(listOf("site-v1", "ip-v1"), listOf("geosite.dat", "geoip.dat").map { File(assets, it).readText() })

        stub.file("geo/geosite.dat", "site-v2")
        // With geoip missing the whole update reports false, yet geosite has already been
        // replaced, so files are stored one by one.
        File(stub.dir, "geo/geoip.dat").delete()
        assertFalse(runBlocking { GeoUpdateManager.updateGeoDataSync(app) })
        assertEquals("site-v2", File(assets, "geosite.dat").readText())
    }

    @Test
    fun aDroppedDownloadKeepsTheLiveFile() {
        File(assets.apply { mkdirs() }, "geosite.dat").writeText("site-v1")
        val keyStore = StubServer::class.java.getDeclaredMethod("keyStore").apply { isAccessible = true }.invoke(null) as KeyStore
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, "stubpass".toCharArray()) }
        val tls = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        val listener = ServerSocket(0)
        thread {
            // The network drops after part of the file has arrived.
            listener.accept().use { plain ->
                val socket = tls.socketFactory.createSocket(plain, null, plain.port, false) as SSLSocket
                socket.useClientMode = false
                // Reads the request, then sends headers that promise 100 bytes but delivers only
                // 4.
                socket.inputStream.read(ByteArray(4096))
                socket.outputStream.apply { write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\nsite".toByteArray()); flush() }
                Thread.sleep(500)
                // A zero linger makes close send a reset instead of a clean end, so the client
                // sees a broken stream.
                plain.setSoLinger(true, 0)
            }
        }
        prefs("skynet_settings").edit().putString("geo_base_url", "https://127.0.0.1:${listener.localPort}").commit()
        assertFalse(runBlocking { GeoUpdateManager.updateGeoDataSync(app) })
        // The partial download leaves the old file untouched.
        assertEquals("site-v1", File(assets, "geosite.dat").readText())
    }

    @Test
    fun thePeriodicWorkerSucceedsOrRetries() {
        Robolectric.buildActivity(WebViewActivity::class.java).setup()
        val work = WorkManager.getInstance(app)
        // Opening the activity must have enqueued exactly one "geo_update" job.
        val id = work.getWorkInfosForUniqueWork("geo_update").get().single().id
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!

        // The stub has no geo files yet, so the first run fails and is retried, raising the
        // attempt count to 1.
        waitFor("retry") { work.getWorkInfoById(id).get()!!.runAttemptCount == 1 }

        stub.file("geo/geosite.dat", "site")
        stub.file("geo/geoip.dat", "ip")
        // Marks the period as elapsed so the driver runs the worker again; a success resets the
        // attempt count to 0.
        driver.setPeriodDelayMet(id)
        waitFor("success") { work.getWorkInfoById(id).get()!!.runAttemptCount == 0 }
        assertEquals("site", File(assets, "geosite.dat").readText())
    }
}
