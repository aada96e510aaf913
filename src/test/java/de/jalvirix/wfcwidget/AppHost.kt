package de.jalvirix.wfcwidget

import android.app.Activity
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import java.io.File
import openmeteo.ForecastServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The host's part that Robolectric leaves out, for the launcher and the tests: Android runs the
 * manifest's content provider, which starts WorkManager, before the app's first component. It also
 * starts the Open-Meteo stand-in and points the app's fetch at it.
 */
object AppHost {

    const val FORECAST_URL_PROPERTY = "wfc.forecastUrl"
    const val ONE_TIME_WORK = "wfc_widget_one_time_refresh"
    const val PERIODIC_WORK = "wfc_widget_periodic_refresh"
    const val READINGS = "stubs/open-meteo/readings.csv"

    private var forecast: ForecastServer? = null

    fun start(readings: String = File(READINGS).readText()) {
        forecast = ForecastServer(readings).also { System.setProperty(FORECAST_URL_PROPERTY, it.url()) }
        Robolectric.setupContentProvider(InitializationProvider::class.java, "de.jalvirix.wfcwidget.androidx-startup")
    }

    /** Ends all work and forgets WorkManager's and androidx.startup's instances, which outlive a test. */
    fun stop() {
        val workManager = WorkManagerImpl.getInstance(RuntimeEnvironment.getApplication())
        workManager.cancelAllWork().result.get()
        workManager.workDatabase.close()
        listOf(
            WorkManagerImpl::class.java to "sDefaultInstance",
            WorkManagerImpl::class.java to "sDelegatedInstance",
            AppInitializer::class.java to "sInstance"
        ).forEach { (type, field) -> type.getDeclaredField(field).apply { isAccessible = true }.set(null, null) }
        forecast?.close()
    }

    /** Idles the main looper, where a worker starts, until all work under the unique name has finished. */
    fun awaitWork(uniqueName: String = ONE_TIME_WORK) {
        val workManager = WorkManager.getInstance(RuntimeEnvironment.getApplication())
        val deadline = System.currentTimeMillis() + 10_000
        while (!workManager.getWorkInfosForUniqueWork(uniqueName).get().all { it.state.isFinished }) {
            check(System.currentTimeMillis() < deadline) { "$uniqueName did not finish" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The page's `window.AndroidWidget`, which the page's script would call. */
    fun bridge(activity: Activity) =
        shadowOf(activity.findViewById<WebView>(R.id.webView)).getJavascriptInterface("AndroidWidget") as MainActivity.AndroidBridge

    /** Title, temperature, description, meta line and updated line of a placed widget. */
    fun widgetTexts(widget: View): List<String> =
        listOf(R.id.widgetTitle, R.id.widgetTemp, R.id.widgetDesc, R.id.widgetMeta, R.id.widgetUpdated)
            .map { widget.findViewById<TextView>(it)!!.text.toString() }
}
