/*
 * Downloads the geosite.dat and geoip.dat rule files over HTTPS into the user assets directory,
 * building both URLs from one base URL stored in shared preferences. updateGeoDataSync does the
 * blocking work on the IO dispatcher and returns only a Boolean. updateGeoData wraps it and
 * reports a flag plus a user-facing message on the main dispatcher.
 */
package com.example.ellaria

import android.content.Context
import dev.dev7.lib.v2ray.utils.Utilities
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object GeoUpdateManager {

    /**
     * Geosite is written before geoip is requested, so a later geoip failure returns false with
     * the new geosite file already in place. Each file is downloaded beside the live one and
     * moved over it only once complete, so a dropped download leaves the old file.
     */
    suspend fun updateGeoDataSync(context: Context): Boolean = withContext(Dispatchers.IO) {
        try {
            val assetsPath = Utilities.getUserAssetsPath(context)
            val assetsDir = File(assetsPath)
            // The directory and any missing parents are created first so that the temp files below
            // can be opened inside it.
            if (!assetsDir.exists()) assetsDir.mkdirs()

            // The default base URL is used only when the "geo_base_url" key is absent. A stored
            // value is used as-is and gets "/geosite.dat" or "/geoip.dat" appended.
            val geoBase = context.getSharedPreferences("skynet_settings", Context.MODE_PRIVATE)
                .getString("geo_base_url", "https://github.com/Loyalsoldier/v2ray-rules-dat/releases/latest/download")
            val geositeUrl = URL("$geoBase/geosite.dat")
            // This cast throws for a non-https base URL, and the catch below then turns that into
            // false.
            val geositeConn = geositeUrl.openConnection() as HttpsURLConnection
            geositeConn.connectTimeout = 15000
            geositeConn.readTimeout = 30000
            // Any status other than 200 returns false before geoip is requested.
            if (geositeConn.responseCode == HttpsURLConnection.HTTP_OK) {
                val geositeFile = File(assetsDir, "geosite.dat")
                val geositeTmp = File(assetsDir, "geosite.dat.tmp")
                geositeConn.inputStream.use { input ->
                    FileOutputStream(geositeTmp).use { output -> input.copyTo(output) }
                }
                geositeTmp.renameTo(geositeFile)
            } else return@withContext false

            val geoipUrl = URL("$geoBase/geoip.dat")
            val geoipConn = geoipUrl.openConnection() as HttpsURLConnection
            geoipConn.connectTimeout = 15000
            geoipConn.readTimeout = 30000
            if (geoipConn.responseCode == HttpsURLConnection.HTTP_OK) {
                val geoipFile = File(assetsDir, "geoip.dat")
                val geoipTmp = File(assetsDir, "geoip.dat.tmp")
                geoipConn.inputStream.use { input ->
                    FileOutputStream(geoipTmp).use { output -> input.copyTo(output) }
                }
                geoipTmp.renameTo(geoipFile)
            } else return@withContext false

            return@withContext true
        } catch (e: Exception) {
            return@withContext false
        }
    }

    suspend fun updateGeoData(context: Context, onComplete: (Boolean, String) -> Unit) {
        withContext(Dispatchers.IO) {
            val success = updateGeoDataSync(context)
            // onComplete is invoked on the main dispatcher, so the callback may update UI with the
            // message.
            withContext(Dispatchers.Main) {
                if (success) onComplete(true, "Геоданные (GeoIP & GeoSite) успешно обновлены!")
                else onComplete(false, "Ошибка обновления геоданных с сервера")
            }
        }
    }
}
