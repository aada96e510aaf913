/*
 * Walks the app's start once and prints what a user would see: the page loaded into the main
 * WebView, whether the radar overlay is up, and a newly placed widget before and after its first
 * refresh. AppHost.start runs before the activity is built so that WorkManager and the forecast
 * URL are ready, and AppHost.stop at the end cancels the work and closes the forecast server.
 */
package de.jalvirix.wfcwidget

import android.appwidget.AppWidgetManager
import android.view.View
import android.webkit.WebView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app's start, with Robolectric as the Android host (not run by the plain test command):
 * `mvn -q test -Dtest=Launch`, optionally with `-Dplace="Hamburg,53.55,9.99"` and
 * `-Dreadings=<csv>` (default stubs/open-meteo/readings.csv) for the Open-Meteo stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {

    @Test
    fun start() {
        AppHost.start(File(System.getProperty("readings", AppHost.READINGS)).readText())
        val app = RuntimeEnvironment.getApplication()
        val launchIntent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launchIntent).setup().get()

        val page = shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadDataWithBaseURL
        // The `.` in the pattern does not cross line breaks, so the title is found only when it
        // sits on one line; without a title tag this prints null.
        val title = Regex("<title>(.*)</title>").find(page.data)?.groupValues?.get(1)
        println("Main WebView: loaded celleapp.html (\"$title\", ${page.data.length} characters) at ${page.baseUrl}")
        val radarShown = activity.findViewById<View>(R.id.fullscreenContainer)!!.visibility == View.VISIBLE
        println("Fullscreen radar shown: $radarShown")

        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val widgetId = widgets.createWidget(WfcWidgetProvider::class.java, R.layout.widget_wfc)
        println("Widget placed: " + AppHost.widgetTexts(widgets.getViewFor(widgetId)).joinToString(" | "))

        // For example "Hamburg,53.55,9.99" gives the name Hamburg and the two numbers; fewer than
        // three parts throw from the list destructuring, extra parts are ignored, and a non-number
        // throws NumberFormatException.
        System.getProperty("place")?.let { place ->
            val (name, latitude, longitude) = place.split(",").map { it.trim() }
            AppHost.bridge(activity).saveLocation(name, latitude.toDouble(), longitude.toDouble())
            println("Page: AndroidWidget.saveLocation(\"$name\", $latitude, $longitude)")
        }
        // Waits for the one-time refresh that placing the widget, and a saved place, enqueued;
        // without this wait the second line would still show the placeholder texts.
        AppHost.awaitWork()
        println("Widget refreshed: " + AppHost.widgetTexts(widgets.getViewFor(widgetId)).joinToString(" | "))
        AppHost.stop()
    }
}
