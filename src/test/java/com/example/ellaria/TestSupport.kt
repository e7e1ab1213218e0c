package com.example.ellaria

import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import dev.dev7.lib.v2ray.V2rayController
import dev.dev7.lib.v2ray.utils.V2rayConstants
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

val app: Application get() = RuntimeEnvironment.getApplication()

/** The stand-in server on a fresh data folder, with the app's settings pointed at it. */
class Stub {
    val dir: File = Files.createTempDirectory("stub").toFile()
    val server = StubServer(dir).apply { start(0, 0) }
    val url get() = server.httpUrl()

    init {
        StubServer.trustInThisJvm()
        app.getSharedPreferences("skynet_settings", Context.MODE_PRIVATE).edit()
            .putString("api_base_url", url)
            .putString("geo_base_url", server.httpsUrl())
            .putString("ip_info_url", "$url/ip")
            .commit()
        // Each test starts disconnected, though the library keeps its state in a static field.
        V2rayController::class.java.getDeclaredField("connectionState")
            .apply { isAccessible = true }.set(null, V2rayConstants.CONNECTION_STATES.DISCONNECTED)
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    fun file(path: String, text: String) = File(dir, path).apply { parentFile.mkdirs(); writeText(text) }
}

fun prefs(name: String = "skynet_prefs") = app.getSharedPreferences(name, Context.MODE_PRIVATE)

/** A local port that nothing listens on. */
fun closedPort() = ServerSocket(0).use { it.localPort }

/** Runs the main looper until the condition holds, while background work goes on. */
fun waitFor(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 15000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what: " + AppLogger.getFullLog(app))
        Thread.sleep(20)
    }
}
