package de.jalvirix.wfcwidget

import android.appwidget.AppWidgetManager
import android.widget.ImageView
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import openmeteo.ForecastServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetRefreshTest {

    private val app = RuntimeEnvironment.getApplication()
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(app))
    /**
     * The indentation of this raw string does no harm, since the forecast server trims the text
     * and every line before splitting.
     */
    private val readings = """
        name,latitude,longitude,temperature_2m,precipitation,weather_code,is_day,wind_speed_10m,wind_gusts_10m
        Celle,52.6226,10.0805,12.6,1.24,61,1,12.5,19.6
        Hamburg,53.55,9.99,-2.6,0.0,3,0,30.2,55.0
    """

    @After
    fun stop() = AppHost.stop()

    private fun placeWidget() = widgets.createWidget(WfcWidgetProvider::class.java, R.layout.widget_wfc)
    private fun texts(id: Int) = AppHost.widgetTexts(widgets.getViewFor(id))
    private fun icon(id: Int) = shadowOf(widgets.getViewFor(id).findViewById<ImageView>(R.id.widgetIcon)!!.drawable).createdFromResId

    /** A server of the test's own that answers every request with json, counting the requests. */
    private fun serve(json: String, requests: AtomicInteger = AtomicInteger()): HttpServer =
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            // The context "/" matches every path, so the app's request for the forecast path lands
            // here too.
            createContext("/") { exchange ->
                requests.incrementAndGet()
                val body = json.toByteArray()
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
            // This overrides the URL that AppHost.start set, so serve() has to be called after
            // start.
            System.setProperty(AppHost.FORECAST_URL_PROPERTY, "http://127.0.0.1:${address.port}/v1/forecast")
        }

    @Test
    fun refreshShowsTheCurrentWeatherAndCachesIt() {
        AppHost.start(readings)
        val id = placeWidget()
        AppHost.awaitWork()
        val shown = texts(id)
        assertEquals(
            listOf("Celle", "13°C", "Leichter Regen", "Niederschlag: 1,2 mm · Wind: 13 km/h · Böen: 20 km/h"),
            shown.take(4)
        )
        assertTrue(shown[4], shown[4].matches(Regex("Aktualisiert: \\d\\d\\.\\d\\d\\. \\d\\d:\\d\\d")))
        assertEquals(R.drawable.wi_rain, icon(id))

        // A widget placed later shows the cached state at once.
        assertEquals(shown, texts(placeWidget()))
    }

    @Test
    fun savingAPlaceFromThePageRefreshesForThatPlace() {
        AppHost.start(readings)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val bridge = AppHost.bridge(activity)
        val id = placeWidget()
        // The padded name is shown as "Hamburg". There, -2.6 rounds to -3°C, and code 3 with
        // is_day 0 gives "Bewölkt" and the night-cloud icon.
        bridge.saveLocation(" Hamburg ", 53.55, 9.99)
        AppHost.awaitWork()
        assertEquals(
            listOf("Hamburg", "-3°C", "Bewölkt", "Niederschlag: 0,0 mm · Wind: 30 km/h · Böen: 55 km/h"),
            texts(id).take(4)
        )
        assertEquals(R.drawable.wi_cloudy_night, icon(id))

        // A blank name is not kept: the place is stored under "Celle" for these coordinates.
        bridge.saveLocation(" ", 52.6226, 10.0805)
        assertEquals("Celle", WidgetLocationStore.load(app).name)
    }

    @Test
    fun aFailedFetchKeepsTheCachedStateElseSaysUnavailable() {
        // Readings without the requested variables: the stand-in answers with an error status.
        AppHost.start("name,latitude,longitude,temperature_2m\nCelle,52.6226,10.0805,5.0")
        // The failing URL is remembered so the test can switch back to it after a successful
        // fetch.
        val failing = System.getProperty(AppHost.FORECAST_URL_PROPERTY)
        val id = placeWidget()
        AppHost.awaitWork()
        // With nothing cached, a failed fetch shows the unavailable text in the description line.
        assertEquals("Daten aktuell nicht verfügbar", texts(id)[2])

        ForecastServer(readings).use {
            System.setProperty(AppHost.FORECAST_URL_PROPERTY, it.url())
            WidgetUpdater.requestImmediateRefresh(app)
            AppHost.awaitWork()
        }
        val cached = texts(id)
        assertEquals("13°C", cached[1])
        System.setProperty(AppHost.FORECAST_URL_PROPERTY, failing)
        WidgetUpdater.requestImmediateRefresh(app)
        AppHost.awaitWork()
        // After a success, a failed fetch leaves every line as it was, including the time of the
        // last update.
        assertEquals(cached, texts(id))
    }

    @Test
    fun olderCurrentWeatherKeysAreRead() {
        AppHost.start()
        // Only the older keys are served: 3.4 gives 3°C, code 0 at night gives "Klar" and the
        // clear-night icon, and 7.6 gives 8 km/h. The gust field shows the wind speed, and
        // precipitation stays "--".
        val server = serve("""{"current_weather":{"temperature":3.4,"weathercode":0,"is_day":0,"windspeed":7.6}}""")
        val id = placeWidget()
        AppHost.awaitWork()
        server.stop(0)
        assertEquals(listOf("Celle", "3°C", "Klar", "Niederschlag: -- mm · Wind: 8 km/h · Böen: 8 km/h"), texts(id).take(4))
        assertEquals(R.drawable.wi_clear_night, icon(id))
    }

    @Test
    fun withNoWidgetPlacedNothingIsFetched() {
        AppHost.start()
        val requests = AtomicInteger()
        val server = serve("{}", requests)
        WidgetUpdater.requestImmediateRefresh(app)
        AppHost.awaitWork()
        server.stop(0)
        // Zero requests shows that the refresh work ends without a fetch when no widget is placed.
        assertEquals(0, requests.get())
    }
}
