/*
 * Fetches current weather for a stored location, turns it into German display strings, caches them
 * in shared preferences and pushes them into every placed widget. refreshAllWidgets is the main
 * path: it finds the widget ids, tries fetchState (location lookup, HTTP request, JSON parsing,
 * formatting, cache write), and on any exception falls back first to the cached state and then to
 * a placeholder. renderImmediate paints only from the cache, so a caller can show something before
 * a network fetch finishes. Both scheduling methods enqueue WidgetRefreshWorker under fixed unique
 * names, so repeated calls reuse one job instead of stacking copies.
 */
package de.jalvirix.wfcwidget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.widget.RemoteViews
import androidx.annotation.DrawableRes
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.json.JSONObject

object WidgetUpdater {

    private const val PREFS_NAME = "wfc_widget_cache"
    private const val KEY_TITLE = "title"
    private const val KEY_TEMP = "temp"
    private const val KEY_DESC = "desc"
    private const val KEY_META = "meta"
    private const val KEY_UPDATED = "updated"
    private const val KEY_ICON_RES = "icon_res"

    private const val PERIODIC_WORK_NAME = "wfc_widget_periodic_refresh"
    private const val ONE_TIME_WORK_NAME = "wfc_widget_one_time_refresh"

    /**
     * Holds finished display strings rather than raw readings, so the cache, the fallback and the
     * views all use it unchanged.
     */
    data class WidgetState(
        val titleText: String,
        val tempText: String,
        val descText: String,
        val metaText: String,
        val updatedText: String,
        @DrawableRes val iconRes: Int
    )

    /**
     * Fifteen minutes is the smallest interval WorkManager allows for periodic work; UPDATE keeps
     * an existing schedule under this name and applies the new request to it.
     */
    fun schedulePeriodicRefresh(context: Context) {
        val request = PeriodicWorkRequestBuilder<WidgetRefreshWorker>(15, TimeUnit.MINUTES)
            .build()

        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            PERIODIC_WORK_NAME,
            ExistingPeriodicWorkPolicy.UPDATE,
            request
        )
    }

    /**
     * REPLACE cancels a pending or running one-time refresh with this name before enqueuing, so
     * several quick requests leave only one in the queue.
     */
    fun requestImmediateRefresh(context: Context) {
        val request = OneTimeWorkRequestBuilder<WidgetRefreshWorker>().build()
        WorkManager.getInstance(context).enqueueUniqueWork(
            ONE_TIME_WORK_NAME,
            ExistingWorkPolicy.REPLACE,
            request
        )
    }

    /**
     * The loading flag only matters when the cache is incomplete: buildViews then receives null
     * and shows the placeholder with "Lädt…". When a full cache exists, loading is ignored.
     */
    fun renderImmediate(
        context: Context,
        manager: AppWidgetManager,
        appWidgetIds: IntArray,
        loading: Boolean
    ) {
        val cached = loadCachedState(context)
        appWidgetIds.forEach { id ->
            manager.updateAppWidget(id, buildViews(context, cached, loading))
        }
    }

    fun refreshAllWidgets(context: Context) {
        val manager = AppWidgetManager.getInstance(context)
        val component = ComponentName(context, WfcWidgetProvider::class.java)
        val ids = manager.getAppWidgetIds(component)
        // With no widgets placed, it returns before any location read or network call.
        if (ids.isEmpty()) return

        // Any failure (timeout, HTTP error, bad JSON, missing weather block) becomes null. For
        // example, offline after an earlier success shows the old strings, including the old
        // update time; offline on first run shows "Daten aktuell nicht verfügbar".
        val fetched = try {
            fetchState(context)
        } catch (_: Exception) {
            null
        }
        val state = fetched ?: loadCachedState(context) ?: defaultState(context, false)

        ids.forEach { id ->
            manager.updateAppWidget(id, buildViews(context, state, false))
        }
    }

    private fun fetchState(context: Context): WidgetState {
        val location = WidgetLocationStore.load(context)
        val apiUrl = buildApiUrl(location.latitude, location.longitude)
        val json = JSONObject(readUrl(apiUrl))
        // Accepts either a "current" or a "current_weather" object and tries both field spellings
        // below; if both objects are missing, error throws IllegalStateException, which
        // refreshAllWidgets catches.
        val current = json.optJSONObject("current")
            ?: json.optJSONObject("current_weather")
            ?: error("No current weather block")

        // Each field falls back to its alternate key and then to NaN (or -1 for the code), so a
        // missing value shows as "--" instead of throwing.
        val temp = current.optDouble("temperature_2m", current.optDouble("temperature", Double.NaN))
        val code = current.optInt("weather_code", current.optInt("weathercode", -1))
        // When is_day is absent it defaults to 1, which picks the day icons.
        val isDay = current.optInt("is_day", 1) == 1
        val precip = current.optDouble("precipitation", Double.NaN)
        val wind = current.optDouble("wind_speed_10m", current.optDouble("windspeed", Double.NaN))
        // When no gust value is present, the wind speed is shown in its place.
        val gust = current.optDouble("wind_gusts_10m", current.optDouble("windgusts", wind))

        val description = wmoText(code)
        val iconRes = iconResFor(code, isDay)

        val title = location.name
        // Locale.GERMANY gives comma decimals and "%.0f" rounds: 12.6 becomes "13°C", and a
        // precipitation of 1.24 becomes "1,2". Math.round turns a wind of 12.5 into "13".
        val tempText = if (temp.isNaN()) "--°C" else String.format(Locale.GERMANY, "%.0f°C", temp)
        val metaText =
            "Niederschlag: ${if (precip.isFinite()) String.format(Locale.GERMANY, "%.1f", precip) else "--"} mm · " +
            "Wind: ${if (wind.isFinite()) Math.round(wind).toString() else "--"} km/h · " +
            "Böen: ${if (gust.isFinite()) Math.round(gust).toString() else "--"} km/h"
        // SimpleDateFormat uses the device's default time zone for this timestamp.
        val updatedText = "Aktualisiert: ${SimpleDateFormat("dd.MM. HH:mm", Locale.GERMANY).format(Date())}"

        val result = WidgetState(title, tempText, description, metaText, updatedText, iconRes)
        // The result is cached before it is returned, so a later failed fetch or renderImmediate
        // shows it; apply writes in the background.
        saveCachedState(context, result)
        return result
    }

    private fun buildViews(context: Context, state: WidgetState?, loading: Boolean): RemoteViews {
        val views = RemoteViews(context.packageName, R.layout.widget_wfc)
        val effectiveState = state ?: defaultState(context, loading)

        views.setTextViewText(R.id.widgetTitle, effectiveState.titleText)
        views.setTextViewText(R.id.widgetTemp, effectiveState.tempText)
        views.setTextViewText(R.id.widgetDesc, effectiveState.descText)
        views.setTextViewText(R.id.widgetMeta, effectiveState.metaText)
        views.setTextViewText(R.id.widgetUpdated, effectiveState.updatedText)
        views.setImageViewResource(R.id.widgetIcon, effectiveState.iconRes)

        // A tap on any of these views opens MainActivity, while only widgetRefresh sends
        // ACTION_REFRESH to WfcWidgetProvider. The request codes 100 and 101 keep the two
        // PendingIntents apart, and FLAG_UPDATE_CURRENT updates the existing one instead of
        // creating another.
        val openAppIntent = Intent(context, MainActivity::class.java)
        val openAppPendingIntent = PendingIntent.getActivity(
            context,
            100,
            openAppIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        views.setOnClickPendingIntent(R.id.widgetRoot, openAppPendingIntent)
        views.setOnClickPendingIntent(R.id.widgetTemp, openAppPendingIntent)
        views.setOnClickPendingIntent(R.id.widgetDesc, openAppPendingIntent)
        views.setOnClickPendingIntent(R.id.widgetTitle, openAppPendingIntent)
        views.setOnClickPendingIntent(R.id.widgetMeta, openAppPendingIntent)
        views.setOnClickPendingIntent(R.id.widgetUpdated, openAppPendingIntent)
        views.setOnClickPendingIntent(R.id.widgetIcon, openAppPendingIntent)

        val refreshIntent = Intent(context, WfcWidgetProvider::class.java).apply {
            action = WfcWidgetProvider.ACTION_REFRESH
        }
        val refreshPendingIntent = PendingIntent.getBroadcast(
            context,
            101,
            refreshIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        views.setOnClickPendingIntent(R.id.widgetRefresh, refreshPendingIntent)

        return views
    }

    private fun defaultState(context: Context, loading: Boolean): WidgetState {
        // The location is still loaded here, so the place name appears even when no weather data
        // exists.
        val title = WidgetLocationStore.load(context).name

        return WidgetState(
            titleText = title,
            tempText = "--°C",
            descText = if (loading) "Lädt…" else "Daten aktuell nicht verfügbar",
            metaText = "Niederschlag: -- mm · Wind: -- km/h · Böen: -- km/h",
            updatedText = "Aktualisiert: --",
            iconRes = R.drawable.wfc
        )
    }

    /**
     * Title, temperature, description and meta text are required, and a missing one returns null,
     * which sends callers to defaultState. The update time and icon fall back to defaults instead.
     */
    private fun loadCachedState(context: Context): WidgetState? {
        val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val title = prefs.getString(KEY_TITLE, null) ?: return null
        val temp = prefs.getString(KEY_TEMP, null) ?: return null
        val desc = prefs.getString(KEY_DESC, null) ?: return null
        val meta = prefs.getString(KEY_META, null) ?: return null
        val updated = prefs.getString(KEY_UPDATED, null) ?: "Aktualisiert: --"
        val iconRes = prefs.getInt(KEY_ICON_RES, R.drawable.wfc)
        return WidgetState(title, temp, desc, meta, updated, iconRes)
    }

    private fun saveCachedState(context: Context, state: WidgetState) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_TITLE, state.titleText)
            .putString(KEY_TEMP, state.tempText)
            .putString(KEY_DESC, state.descText)
            .putString(KEY_META, state.metaText)
            .putString(KEY_UPDATED, state.updatedText)
            .putInt(KEY_ICON_RES, state.iconRes)
            .apply()
    }

    private fun buildApiUrl(latitude: Double, longitude: Double): String {
        // Coordinates use Double.toString, which always writes a dot whatever the device locale.
        // The system property wfc.forecastUrl points the fetch at another server, such as a stand-in.
        return System.getProperty("wfc.forecastUrl", "https://api.open-meteo.com/v1/forecast") +
            "?latitude=$latitude" +
            "&longitude=$longitude" +
            "&current=temperature_2m,precipitation,weather_code,is_day,wind_speed_10m,wind_gusts_10m" +
            "&timezone=Europe%2FBerlin"
    }

    /**
     * Connect and read each time out after ten seconds. An HTTP error status makes inputStream
     * throw, and the whole body is read as UTF-8 text.
     */
    private fun readUrl(urlString: String): String {
        val connection = (URL(urlString).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 10_000
            instanceFollowRedirects = true
        }
        return connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
    }

    /**
     * Only clear, partly cloudy and cloudy have night variants. Unknown codes, including the -1
     * used when the field is missing, fall back to R.drawable.wfc.
     */
    @DrawableRes
    private fun iconResFor(code: Int, isDay: Boolean): Int {
        return when (code) {
            0 -> if (isDay) R.drawable.wi_clear else R.drawable.wi_clear_night
            1, 2 -> if (isDay) R.drawable.wi_partly else R.drawable.wi_partly_night
            3 -> if (isDay) R.drawable.wi_cloudy else R.drawable.wi_cloudy_night
            45, 48 -> R.drawable.wi_fog
            51, 53, 55, 61, 63, 65 -> R.drawable.wi_rain
            71, 73, 75, 77, 85, 86 -> R.drawable.wi_snow
            80, 81, 82 -> R.drawable.wi_showers
            95, 96, 99 -> R.drawable.wi_thunder
            56, 57, 66, 67 -> R.drawable.wi_freezing
            else -> R.drawable.wfc
        }
    }

    /**
     * Codes 1 and 2 get different texts even though they share one icon; -1 and any unlisted code
     * give "Wetter aktuell".
     */
    private fun wmoText(code: Int): String {
        return when (code) {
            0 -> "Klar"
            1 -> "Überwiegend klar"
            2 -> "Teilweise bewölkt"
            3 -> "Bewölkt"
            45, 48 -> "Nebelig"
            51 -> "Leichter Nieselregen"
            53, 55 -> "Nieselregen"
            56, 57, 66, 67 -> "Gefrierender Regen"
            61 -> "Leichter Regen"
            63, 65 -> "Regen"
            71, 73, 75, 77, 85, 86 -> "Schnee"
            80, 81, 82 -> "Regenschauer"
            95, 96, 99 -> "Gewitter"
            else -> "Wetter aktuell"
        }
    }
}
