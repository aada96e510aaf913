/*
 * Keeps one widget location in private SharedPreferences, falling back to a fixed default name and
 * coordinates when nothing is saved. Coordinates are stored as Float, so they are read back as a
 * nearby Double rather than the exact value passed in. requestWidgetRefresh updates every placed
 * widget immediately.
 */
package de.jalvirix.wfcwidget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context

object WidgetLocationStore {
    private const val PREFS_NAME = "wfc_widget_prefs"
    private const val KEY_LOCATION_NAME = "location_name"
    private const val KEY_LAT = "location_lat"
    private const val KEY_LON = "location_lon"

    const val DEFAULT_NAME = "Celle"
    const val DEFAULT_LAT = 52.6226
    const val DEFAULT_LON = 10.0805

    /**
     * apply() updates the in-memory values at once and writes to disk in the background.
     */
    fun save(context: Context, name: String, latitude: Double, longitude: Double) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_LOCATION_NAME, name)
            .putFloat(KEY_LAT, latitude.toFloat())
            .putFloat(KEY_LON, longitude.toFloat())
            .apply()
    }

    fun load(context: Context): SavedLocation {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Each field falls back on its own, so a missing key yields that field's default only.
        return SavedLocation(
            name = prefs.getString(KEY_LOCATION_NAME, DEFAULT_NAME) ?: DEFAULT_NAME,
            latitude = prefs.getFloat(KEY_LAT, DEFAULT_LAT.toFloat()).toDouble(),
            longitude = prefs.getFloat(KEY_LON, DEFAULT_LON.toFloat()).toDouble()
        )
    }

    fun requestWidgetRefresh(context: Context) {
        val manager = AppWidgetManager.getInstance(context)
        val component = ComponentName(context, WfcWidgetProvider::class.java)
        // With no placed widgets the list is empty and nothing is updated.
        val ids = manager.getAppWidgetIds(component)
        if (ids.isNotEmpty()) {
            // onUpdate is called directly on a fresh provider instance, on the caller's thread,
            // without sending a broadcast.
            WfcWidgetProvider().onUpdate(context, manager, ids)
        }
    }

    data class SavedLocation(
        val name: String,
        val latitude: Double,
        val longitude: Double
    )
}
