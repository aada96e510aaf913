/*
 * Robolectric tests of MainActivity: each test starts AppHost, builds the activity through
 * setup(), and then checks the main and fullscreen WebViews, how the main view's WebViewClient
 * routes links, the JavaScript bridge, back handling and the generated view binding. AppHost.stop
 * runs after each test so WorkManager's and androidx.startup's instances do not carry into the
 * next one. request() builds a main-frame GET request so that shouldOverrideUrlLoading can be
 * called directly; a true result means the app took the link over instead of the WebView.
 */
package de.jalvirix.wfcwidget

import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.work.WorkManager
import de.jalvirix.wfcwidget.databinding.ActivityMainBinding
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    /**
     * These are getters, not stored values, so each access looks up the views of the activity that
     * launch() set; a stored initializer would run in the constructor, before launch(), and hit
     * the uninitialized lateinit.
     */
    private val webView get() = activity.findViewById<WebView>(R.id.webView)!!
    private val fullscreenWebView get() = activity.findViewById<WebView>(R.id.fullscreenWebView)!!
    private val fullscreenShown get() = activity.findViewById<View>(R.id.fullscreenContainer)!!.visibility == View.VISIBLE
    private val bridge get() = AppHost.bridge(activity)

    @Before
    fun launch() {
        AppHost.start()
        // setup() drives the activity through create, start, post-create, resume and visible; the
        // controller is kept so a test can pause and resume it.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
    }

    @After
    fun stop() = AppHost.stop()

    /**
     * isForMainFrame and hasGesture both answer true, so the request looks like a user's tap on a
     * top-level link.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun overrides(view: WebView, url: String) = view.webViewClient.shouldOverrideUrlLoading(view, request(url))

    @Test
    fun launchLoadsThePageAndSchedulesRefreshes() {
        val page = shadowOf(webView).lastLoadDataWithBaseURL
        // The page comes from the asset as data, and the site as base URL lets its relative links
        // resolve against the site.
        assertEquals("https://jalvirix.de/", page.baseUrl)
        assertEquals(activity.assets.open("celleapp.html").bufferedReader().readText(), page.data)
        assertFalse(activity.supportActionBar!!.isShowing)
        assertFalse(fullscreenShown)
        val workManager = WorkManager.getInstance(activity)
        assertEquals(1, workManager.getWorkInfosForUniqueWork(AppHost.PERIODIC_WORK).get().size)
        val first = workManager.getWorkInfosForUniqueWork(AppHost.ONE_TIME_WORK).get().single().id
        controller.pause().resume()
        // Still exactly one one-time entry, but with a new id: resuming enqueues a fresh refresh
        // in place of the old one instead of adding a second.
        assertNotEquals(first, workManager.getWorkInfosForUniqueWork(AppHost.ONE_TIME_WORK).get().single().id)
    }

    @Test
    fun radarOpensInNativeFullscreenAndCloses() {
        val radar = "https://jalvirix.de/Niederschlagsradar.php?zoom=2"
        // A radar link tapped in the main view is taken over and loaded into the fullscreen
        // WebView instead.
        assertTrue(overrides(webView, radar))
        assertEquals(radar, shadowOf(fullscreenWebView).lastLoadedUrl)
        assertTrue(fullscreenShown)
        activity.findViewById<View>(R.id.fullscreenCloseButton)!!.performClick()
        assertFalse(fullscreenShown)
        // Closing loads about:blank into the fullscreen view, so the radar page does not keep
        // running behind the hidden overlay.
        assertEquals("about:blank", shadowOf(fullscreenWebView).lastLoadedUrl)

        // A blank argument falls back to the bare radar page, with no query.
        bridge.openRadarFullscreen(" ")
        assertEquals("https://jalvirix.de/Niederschlagsradar.php", shadowOf(fullscreenWebView).lastLoadedUrl)
        assertTrue(fullscreenShown)
        bridge.closeRadarFullscreen()
        assertFalse(fullscreenShown)
    }

    @Test
    fun radarLinksAreTakenOverOnlyFromTheMainViewOfTheSameSite() {
        // From the fullscreen view the radar link is not taken over, so that view loads it itself.
        assertFalse(overrides(fullscreenWebView, "https://jalvirix.de/Niederschlagsradar.php"))
        // Another host with the same path counts as another site: it is taken over and sent out,
        // but no overlay opens.
        assertTrue(overrides(webView, "https://notjalvirix.de/Niederschlagsradar.php"))
        assertFalse(fullscreenShown)
    }

    @Test
    fun socialAndOtherSitesOpenInAnotherAppOwnLinksStay() {
        // A social-site link is taken over and handed on as an ACTION_VIEW intent carrying the
        // same URL.
        assertTrue(overrides(webView, "https://www.facebook.com/celle"))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://www.facebook.com/celle", started.dataString)

        // A link to the app's own site returns false, so the main WebView loads it and no activity
        // is started.
        assertFalse(overrides(webView, "https://jalvirix.de/impressum.php"))
        assertNull(shadowOf(activity).nextStartedActivity)

        // Pages in the main view can call the bridge, so other sites leave it.
        assertTrue(overrides(webView, "https://example.org/"))
        assertEquals("https://example.org/", shadowOf(activity).nextStartedActivity.dataString)
        // The fullscreen view keeps other sites itself.
        assertFalse(overrides(fullscreenWebView, "https://example.org/"))

        // With no app to take it, the link is still taken over and nothing happens.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(overrides(webView, "https://www.instagram.com/celle"))
    }

    @Test
    fun backClosesTheRadarThenGoesBackThenLeaves() {
        // A null argument opens the radar as well. The three presses then show the order: first
        // the overlay closes with no history step, then the page goes back, then the activity
        // finishes once there is no history left.
        bridge.openRadarFullscreen(null)
        shadowOf(webView).setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertFalse(fullscreenShown)
        assertEquals(0, shadowOf(webView).goBackInvocations)

        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)

        shadowOf(webView).setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun bindingBindsTheFourViewsOrNamesTheMissingOne() {
        // Inflating the generated binding and comparing it with findViewById shows that each of
        // the four fields is the view with that id.
        val binding = ActivityMainBinding.inflate(activity.layoutInflater)
        assertSame(binding.root.findViewById<View>(R.id.webView), binding.webView)
        assertSame(binding.root.findViewById<View>(R.id.fullscreenContainer), binding.fullscreenContainer)
        assertSame(binding.fullscreenContainer.findViewById<View>(R.id.fullscreenWebView), binding.fullscreenWebView)
        assertSame(binding.fullscreenContainer.findViewById<View>(R.id.fullscreenCloseButton), binding.fullscreenCloseButton)

        // All four views are missing from the empty layout, yet the message names only
        // fullscreenCloseButton, so this also pins which view bind() reports.
        val missing = assertThrows(NullPointerException::class.java) { ActivityMainBinding.bind(FrameLayout(activity)) }
        assertEquals("Missing required view with ID: de.jalvirix.wfcwidget:id/fullscreenCloseButton", missing.message)
    }
}
