package com.example.ellaria

import android.widget.Button
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import dev.dev7.lib.v2ray.utils.Utilities
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class GeoUpdateTest {
    private val stub = Stub()
    private val assets get() = File(Utilities.getUserAssetsPath(app))

    @Test
    fun theButtonDownloadsBothFilesAndAMissingOneFails() {
        stub.file("geo/geosite.dat", "site-v1")
        stub.file("geo/geoip.dat", "ip-v1")
        val activity = Robolectric.buildActivity(WebViewActivity::class.java).setup().get()
        activity.findViewById<Button>(R.id.geoButton).performClick()
        waitFor("toast") { ShadowToast.getTextOfLatestToast() == "Геоданные (GeoIP & GeoSite) успешно обновлены!" }
        assertEquals(listOf("site-v1", "ip-v1"), listOf("geosite.dat", "geoip.dat").map { File(assets, it).readText() })

        stub.file("geo/geosite.dat", "site-v2")
        File(stub.dir, "geo/geoip.dat").delete()
        assertFalse(runBlocking { GeoUpdateManager.updateGeoDataSync(app) })
        assertEquals("site-v2", File(assets, "geosite.dat").readText())
    }

    @Test
    fun thePeriodicWorkerSucceedsOrRetries() {
        Robolectric.buildActivity(WebViewActivity::class.java).setup()
        val work = WorkManager.getInstance(app)
        val id = work.getWorkInfosForUniqueWork("geo_update").get().single().id
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!

        waitFor("retry") { work.getWorkInfoById(id).get()!!.runAttemptCount == 1 }

        stub.file("geo/geosite.dat", "site")
        stub.file("geo/geoip.dat", "ip")
        driver.setPeriodDelayMet(id)
        waitFor("success") { work.getWorkInfoById(id).get()!!.runAttemptCount == 0 }
        assertEquals("site", File(assets, "geosite.dat").readText())
    }
}
