/*
 * Widget provider that, on each update, draws the given widgets at once through WidgetUpdater with
 * loading set and then asks WidgetUpdater for an immediate refresh; a broadcast carrying
 * ACTION_REFRESH asks for the same refresh.
 */
package de.jalvirix.wfcwidget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent

class WfcWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Sofort aus dem Cache zeichnen (oder "Lädt…"), dann frische Daten holen.
        WidgetUpdater.renderImmediate(context, appWidgetManager, appWidgetIds, loading = true)
        WidgetUpdater.requestImmediateRefresh(context)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The base call comes first because AppWidgetProvider.onReceive is what turns the system's
        // update broadcasts into onUpdate; the refresh action is an extra case next to it.
        super.onReceive(context, intent)
        if (intent.action == ACTION_REFRESH) {
            WidgetUpdater.requestImmediateRefresh(context)
        }
    }

    companion object {
        const val ACTION_REFRESH = "de.jalvirix.wfcwidget.ACTION_REFRESH"
    }
}
