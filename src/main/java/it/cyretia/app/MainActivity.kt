/*
 * Shows the site in a full-screen WebView, keeping navigation on the allowed hosts and sending
 * outside web, mail, map, SMS, phone and WhatsApp links to other apps through view intents.
 * Startup wires the views and configures the WebView clients, then loads the start page, or shows
 * an offline panel with a retry button when there is no connection. The WebView client switches
 * between the page and the offline panel when a page starts and on main-frame errors. After each
 * page finishes, it reads a user id and consent flags from meta tags and passes them to OneSignal.
 */
package it.cyretia.app

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.onesignal.OneSignal

class MainActivity : AppCompatActivity() {

    private val startUrl = "https://www.app.example/intro"
    /**
     * Compared exactly against the lowercased host, so a subdomain such as m.app.example counts as
     * external.
     */
    private val allowedHosts = setOf("www.app.example", "app.example")
    private val privacyPolicyUrl = "https://www.app.example/privacy"

    private lateinit var webView: WebView
    private lateinit var progress: ProgressBar
    private lateinit var offlineContainer: View
    private lateinit var retryButton: Button
    private lateinit var privacyLink: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        // Splash screen compat first.
        installSplashScreen()
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        webView = findViewById(R.id.webView)
        progress = findViewById(R.id.progress)
        offlineContainer = findViewById(R.id.offlineContainer)
        retryButton = findViewById(R.id.retryButton)
        privacyLink = findViewById(R.id.privacyLink)

        // Must run before loadStartUrl so the clients are attached when the first load begins.
        setupWebView()

        retryButton.setOnClickListener { loadStartUrl() }
        privacyLink.setOnClickListener { openExternalUrl(privacyPolicyUrl) }

        // Back steps through WebView history first, and closes the activity only when no history
        // is left.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (webView.canGoBack()) {
                    webView.goBack()
                } else {
                    finish()
                }
            }
        })

        loadStartUrl()
    }

    private fun setupWebView() {
        // Cookie settings (third-party cookies are not needed)
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, false)

        // JavaScript must be on for the meta-tag read in onPageFinished.
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true

            loadsImagesAutomatically = true

            // Media
            mediaPlaybackRequiresUserGesture = true

            // UI
            builtInZoomControls = false
            displayZoomControls = false
            setSupportZoom(false)
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                // The bar shows only while loading is partway, so both 0 and 100 hide it.
                progress.visibility = if (newProgress in 1..99) View.VISIBLE else View.GONE
            }
        }

        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                // Read user id and consent flags from the page's meta tags as "uid|notify|adv".
                view.evaluateJavascript(
                    """
                    (function(){
                      var uid = document.querySelector('meta[name="cwl-user-id"]')?.content || "";
                      var notify = document.querySelector('meta[name="cwl-notify-app"]')?.content || "";
                      var adv = document.querySelector('meta[name="cwl-adv-app"]')?.content || "";
                      return uid + "|" + notify + "|" + adv;
                    })();
                    """.trimIndent()
                ) { result ->
                    val parts = result.removePrefix("\"").removeSuffix("\"").split("|")
                    // The callback receives the script's value as a JSON string literal, so the
                    // outer quotes are stripped and "42|1|0" gives 42, 1 and 0. A result without
                    // two separators, such as null, is skipped.
                    if (parts.size >= 3) {
                        val userId = parts[0].trim()
                        val notify = parts[1].trim()
                        val adv = parts[2].trim()
                        // An empty uid skips every call. Otherwise the user is logged in as
                        // wp_<uid>, and each flag becomes "1" only when it is exactly "1", so
                        // "yes" or "" gives "0".
                        if (userId.isNotEmpty()) {
                            OneSignal.login("wp_$userId")
                            OneSignal.User.addTag("push_enabled", if (notify == "1") "1" else "0")
                            OneSignal.User.addTag("adv_enabled", if (adv == "1") "1" else "0")
                        }
                    }
                }
            }

            // A request with no URL is blocked by returning true.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val uri = request.url ?: return true
                return handleUrl(uri)
            }

            // Older platform versions call this string variant, and both variants go through
            // handleUrl.
            @Suppress("deprecation")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                val uri = Uri.parse(url)
                return handleUrl(uri)
            }

            // Returns true when the WebView must not load the URL itself, and false to let it
            // navigate in place.
            private fun handleUrl(uri: Uri): Boolean {
                val scheme = uri.scheme?.lowercase()

                // Special schemes (Android intents)
                when (scheme) {
                    "mailto", "geo", "sms", "tel" -> {
                        openIntent(uri)
                        return true
                    }
                    "whatsapp" -> {
                        // Try to open WhatsApp if installed; otherwise ignore the link.
                        openIntent(uri)
                        return true
                    }
                }

                // http/https
                if (scheme != "http" && scheme != "https") {
                    // Unknown schemes: ignore.
                    return true
                }

                // A host outside allowedHosts, or a missing host, goes to an outside app while the
                // WebView stays on its current page.
                val host = uri.host?.lowercase()
                if (host != null && allowedHosts.contains(host)) {
                    // Let WebView handle internal navigation.
                    return false
                }

                // External link
                openExternalUrl(uri.toString())
                return true
            }

            // Each new page hides the offline panel, so a page that loads after a failure becomes
            // visible again.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                showOnline()
            }

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError
            ) {
                // Only react to primary frame errors.
                if (request.isForMainFrame) {
                    showOffline()
                }
            }

            override fun onReceivedHttpError(
                view: WebView,
                request: WebResourceRequest,
                errorResponse: WebResourceResponse
            ) {
                // An error status on the page itself, such as 404 or 500, also shows the offline
                // panel.
                if (request.isForMainFrame && errorResponse.statusCode >= 400) {
                    showOffline()
                }
            }
        }
    }

    /**
     * Called at startup and by the retry button; with no connection it goes straight to the
     * offline panel without touching the WebView.
     */
    private fun loadStartUrl() {
        if (!isOnline()) {
            showOffline()
            return
        }
        showOnline()
        webView.loadUrl(startUrl)
    }

    private fun showOffline() {
        offlineContainer.visibility = View.VISIBLE
        webView.visibility = View.GONE
        // Progress is hidden along with the WebView, while showOnline leaves the bar to
        // onProgressChanged.
        progress.visibility = View.GONE
    }

    private fun showOnline() {
        offlineContainer.visibility = View.GONE
        webView.visibility = View.VISIBLE
    }

    private fun openExternalUrl(url: String) {
        val uri = Uri.parse(url)
        openIntent(uri)
    }

    /**
     * Every URI goes out as ACTION_VIEW, and if no app handles it the link is silently dropped.
     */
    private fun openIntent(uri: Uri) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, uri)
            startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            // No app available; do nothing.
        }
    }

    /**
     * Returns false when there is no active network or no capabilities for it; otherwise it
     * returns true only if the network advertises the INTERNET capability.
     */
    private fun isOnline(): Boolean {
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        return caps.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
}
