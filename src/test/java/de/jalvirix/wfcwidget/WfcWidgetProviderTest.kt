/*
 * Robolectric tests of the home-screen widget, run with AppHost started before and stopped after
 * each test. Placing a widget through Robolectric's widget manager draws the placeholder texts at
 * once and enqueues the one-time refresh. The widget's refresh button enqueues a new refresh, and
 * tapping the widget opens MainActivity. WidgetLocationStore.requestWidgetRefresh redraws every
 * placed widget with the saved place.
 */
package de.jalvirix.wfcwidget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import androidx.work.WorkManager
import de.jalvirix.wfcwidget.databinding.WidgetWfcBinding
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WfcWidgetProviderTest {

    private val app = RuntimeEnvironment.getApplication()
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(app))
    private fun refreshWork() = WorkManager.getInstance(app).getWorkInfosForUniqueWork(AppHost.ONE_TIME_WORK).get()

    @Before
    fun start() = AppHost.start()

    @After
    fun stop() = AppHost.stop()

    @Test
    fun placingDrawsAtOnceAndRefreshesAndTheControlsWork() {
        val id = widgets.createWidget(WfcWidgetProvider::class.java, R.layout.widget_wfc)
        assertEquals(
            listOf("Celle", "--°C", "Lädt…", "Niederschlag: -- mm · Wind: -- km/h · Böen: -- km/h", "Aktualisiert: --"),
            AppHost.widgetTexts(widgets.getViewFor(id))
        )
        // The id is kept so the check after the button click can show that a new request replaced
        // the first one under the same unique name.
        val placed = refreshWork().single().id

        widgets.getViewFor(id).findViewById<View>(R.id.widgetRefresh)!!.performClick()
        // Idling the main looper lets the broadcast sent by the click reach the provider before
        // the check.
        shadowOf(Looper.getMainLooper()).idle()
        assertNotEquals(placed, refreshWork().single().id)

        widgets.getViewFor(id).performClick()
        assertEquals(ComponentName(app, MainActivity::class.java), shadowOf(app).nextStartedActivity.component)
    }

    @Test
    fun requestWidgetRefreshRedrawsThePlacedWidgets() {
        WidgetLocationStore.requestWidgetRefresh(app)
        // With no widget placed, asking for a refresh enqueues nothing.
        assertTrue(refreshWork().isEmpty())

        val ids = widgets.createWidgets(WfcWidgetProvider::class.java, R.layout.widget_wfc, 2)
        WidgetLocationStore.save(app, "Hamburg", 53.55, 9.99)
        WidgetLocationStore.requestWidgetRefresh(app)
        // The saved name shows right after the call, with no wait for work, so each placed widget
        // is redrawn from the stored place at once.
        ids.forEach { assertEquals("Hamburg", AppHost.widgetTexts(widgets.getViewFor(it))[0]) }
    }

    @Test
    fun bindingBindsAllWidgetViews() {
        val binding = WidgetWfcBinding.inflate(LayoutInflater.from(app))
        assertSame(binding.root, binding.widgetRoot)
        mapOf(
            R.id.widgetIcon to binding.widgetIcon, R.id.widgetTitle to binding.widgetTitle,
            R.id.widgetTemp to binding.widgetTemp, R.id.widgetDesc to binding.widgetDesc,
            R.id.widgetMeta to binding.widgetMeta, R.id.widgetUpdated to binding.widgetUpdated,
            R.id.widgetRefresh to binding.widgetRefresh
        ).forEach { (id, view) -> assertSame(binding.root.findViewById<View>(id), view) }
    }
}
