/*
 * Background WorkManager job that refreshes all widgets once per run.
 */
package de.jalvirix.wfcwidget

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class WidgetRefreshWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        // Any Exception makes the run report retry instead of failure.
        return try {
            WidgetUpdater.refreshAllWidgets(applicationContext)
            Result.success()
        } catch (_: Exception) {
            // WorkManager versucht es später erneut.
            Result.retry()
        }
    }
}
