/*
 * Shows a bundled HTML page in a WebView and overlays a second, full-screen WebView for the radar
 * page. onCreate sets up both views, loads the asset and installs a back handler, which closes the
 * overlay first, then walks WebView history, then lets the default back action run. The main view
 * sends links to other hosts to an external app and opens radar links in the overlay with the
 * system bars hidden. Its JavaScript bridge saves a chosen widget location and asks WidgetUpdater
 * for a refresh. Bridge calls that touch views are posted to the UI thread.
 */
package de.jalvirix.wfcwidget

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.view.isVisible
import de.jalvirix.wfcwidget.databinding.ActivityMainBinding

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding

    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.hide()

        // Periodische Widget-Aktualisierung einplanen.
        WidgetUpdater.schedulePeriodicRefresh(this)

        // The mainView flag decides two things: whether foreign hosts are sent outside, and
        // whether the view gets the JavaScript bridge.
        setupWebView(binding.webView, mainView = true)
        setupWebView(binding.fullscreenWebView, mainView = false)

        binding.fullscreenCloseButton.setOnClickListener {
            closeNativeFullscreen()
        }

        // The reader is closed by use() once the whole asset has been read into one string.
        val html = assets.open("celleapp.html").bufferedReader().use { it.readText() }
        // The base URL gives the inline page an https origin, so relative links resolve against
        // the site and pass the same-domain check in setupWebView.
        binding.webView.loadDataWithBaseURL(BASE_URL, html, "text/html", "UTF-8", null)

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (binding.fullscreenContainer.isVisible) {
                    closeNativeFullscreen()
                    return
                }
                if (binding.webView.canGoBack()) {
                    binding.webView.goBack()
                } else {
                    // Disabling the callback before re-dispatching stops the dispatcher from
                    // calling this handler again, so the default back action runs instead.
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                }
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Beim Öffnen/Zurückkehren das Widget sofort aktualisieren.
        WidgetUpdater.requestImmediateRefresh(this)
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView(webView: WebView, mainView: Boolean) {
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // A null request or URL becomes empty, and returning false lets the WebView load
                // it itself.
                val url = request?.url?.toString().orEmpty()
                if (url.isBlank()) return false
                val uri = Uri.parse(url)
                val host = uri.host?.lowercase().orEmpty()
                // An empty host, as with relative or about: URLs, counts as same domain; endsWith
                // on the dotted suffix accepts subdomains but not hosts that merely end in the
                // same letters.
                val isSameDomain = host.isEmpty() || host == "jalvirix.de" || host.endsWith(".jalvirix.de")
                // This is a substring match, so subdomains and any host containing one of these
                // names count, and it applies in both views.
                val isExternalSocial = listOf("facebook.com", "instagram.com", "tiktok.com", "whatsapp.com")
                    .any { host.contains(it) }
                // Other sites open outside: pages in the main view can call the bridge.
                if (isExternalSocial || (mainView && !isSameDomain)) {
                    openExternal(uri)
                    return true
                }

                // Only the main view intercepts the radar page, so the overlay can load that same
                // URL without reopening itself.
                if (mainView && isSameDomain && (url.contains("/Niederschlagsradar.php") || url.endsWith("Niederschlagsradar.php"))) {
                    openNativeFullscreen(url)
                    return true
                }

                return false
            }
        }
        webView.webChromeClient = WebChromeClient()
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            cacheMode = WebSettings.LOAD_DEFAULT
            allowFileAccess = true
            allowContentAccess = true
            loadsImagesAutomatically = true
            mediaPlaybackRequiresUserGesture = false
            setSupportZoom(true)
            builtInZoomControls = false
            displayZoomControls = false
            useWideViewPort = true
            loadWithOverviewMode = true
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            // Appends a token to the stock user agent, which every request from these views then
            // carries.
            userAgentString = userAgentString + " WFCWidgetApp/1.0"
            javaScriptCanOpenWindowsAutomatically = true
            // With multiple windows off, pages that ask for a new window load in the same view
            // instead.
            setSupportMultipleWindows(false)
        }
        if (mainView) {
            // The overlay view never gets the bridge, so the radar page loaded there cannot call
            // it.
            webView.addJavascriptInterface(AndroidBridge(), "AndroidWidget")
        }
    }

    private fun openExternal(uri: Uri) {
        val intent = Intent(Intent.ACTION_VIEW, uri)
        // If no app handles the URI the link is dropped silently, because the caller has already
        // returned true.
        try {
            startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            // No browser/app handler available.
        }
    }

    private fun openNativeFullscreen(url: String?) {
        // A null or blank URL falls back to the fixed radar page.
        val targetUrl = url?.takeIf { it.isNotBlank() } ?: "https://jalvirix.de/Niederschlagsradar.php"
        binding.fullscreenWebView.loadUrl(targetUrl)
        binding.fullscreenContainer.isVisible = true
        enterImmersiveMode(true)
    }

    private fun closeNativeFullscreen() {
        // Loading a blank page unloads the radar content while the overlay is hidden.
        binding.fullscreenWebView.loadUrl("about:blank")
        binding.fullscreenContainer.isVisible = false
        enterImmersiveMode(false)
    }

    private fun enterImmersiveMode(enabled: Boolean) {
        // When enabled, the window stops fitting system windows so the content draws under the
        // hidden bars.
        WindowCompat.setDecorFitsSystemWindows(window, !enabled)
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        if (enabled) {
            controller.hide(WindowInsetsCompat.Type.systemBars())
            // Hidden bars reappear for a moment on a swipe from the edge.
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        } else {
            controller.show(WindowInsetsCompat.Type.systemBars())
        }
    }

    /**
     * Bridge für das HTML/JS-Frontend, dort als window.AndroidWidget verfügbar.
     */
    inner class AndroidBridge {
        @JavascriptInterface
        fun saveLocation(name: String?, latitude: Double, longitude: Double) {
            // The name is trimmed, and null or blank becomes the default name; the coordinates are
            // stored as given.
            val cleanName = name?.trim()?.takeIf { it.isNotBlank() } ?: WidgetLocationStore.DEFAULT_NAME
            WidgetLocationStore.save(applicationContext, cleanName, latitude, longitude)
            // The refresh right after saving picks up the new location, since SharedPreferences
            // serves apply() edits from memory at once.
            WidgetUpdater.requestImmediateRefresh(applicationContext)
        }

        @JavascriptInterface
        fun openRadarFullscreen(url: String?) {
            // Bridge methods run on a WebView background thread, so view changes are posted to the
            // main thread.
            runOnUiThread {
                openNativeFullscreen(url)
            }
        }

        @JavascriptInterface
        fun closeRadarFullscreen() {
            runOnUiThread {
                closeNativeFullscreen()
            }
        }
    }

    companion object {
        private const val BASE_URL = "https://jalvirix.de/"
    }
}
