/*
 * Runs the geo-data download as a WorkManager coroutine job. A true result is logged and reported
 * as success, while a false result asks WorkManager to retry.
 */
package com.example.ellaria

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GeoUpdateWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        return@withContext try {
            val success = GeoUpdateManager.updateGeoDataSync(applicationContext)
            if (success) {
                AppLogger.logEvent(applicationContext, "Фоновое обновление GeoData (каждые 12 часов) успешно выполнено.", LogType.INFO)
                Result.success()
            } else {
                // A false download result is not logged here, and retry lets WorkManager schedule
                // another attempt.
                Result.retry()
            }
        } catch (e: Exception) {
            // This is reached only for exceptions outside updateGeoDataSync's own catch, for
            // example from logging. failure stops the job without a retry.
            AppLogger.logEvent(applicationContext, "Ошибка фонового обновления GeoData: ${e.message}", LogType.ERROR)
            Result.failure()
        }
    }
}
