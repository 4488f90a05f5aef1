/*
 * Robolectric tests drive MainActivity and ApplicationClass through shadows: they start the
 * activity with or without a simulated network, click its views, call its WebViewClient and
 * WebChromeClient callbacks directly, and then check view visibility, loaded URLs, started intents
 * and OneSignal user state. The simulated device starts with no network, so goOnline has to run
 * before start for the activity to load its start page. The helpers build activities and fake
 * requests, and they assert which of the two screens is showing.
 */
package it.cyretia.app

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.onesignal.OneSignal
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val startUrl = "https://www.app.example/intro"

    /**
     * Gives the active network a capability set that includes internet, so the app's connectivity
     * checks see it as online. It only affects checks made after this call.
     */
    private fun goOnline() {
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /**
     * Starts offline by default. setup() runs the activity through create, start and resume, so
     * any first page load has already happened when this returns.
     */
    private fun start(online: Boolean = false): MainActivity {
        if (online) goOnline()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun MainActivity.visibility(id: Int) = findViewById<View>(id).visibility
    private val MainActivity.webView get() = findViewById<WebView>(R.id.webView)
    private val MainActivity.web get() = shadowOf(webView)

    /**
     * Builds a minimal GET request. Passing mainFrame false stands for a subresource such as an
     * image, which the error tests need to tell apart from the page itself.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * The offline container and the web view must never both be visible: exactly one of them
     * shows.
     */
    private fun assertOffline(activity: MainActivity, offline: Boolean) {
        assertEquals(if (offline) View.VISIBLE else View.GONE, activity.visibility(R.id.offlineContainer))
        assertEquals(if (offline) View.GONE else View.VISIBLE, activity.visibility(R.id.webView))
    }

    @Test
    fun launch() {
        val offline = start()
        assertTrue(offline.application is ApplicationClass)
        assertOffline(offline, true)
        val online = start(online = true)
        assertOffline(online, false)
        // When online, the very first load must be the exact start URL.
        assertEquals(startUrl, online.web.lastLoadedUrl)
    }

    @Test
    fun appStartLogsInWithStoredAnonymousId() {
        val app = RuntimeEnvironment.getApplication() as ApplicationClass
        val prefs = app.getSharedPreferences("onesignal_prefs", Context.MODE_PRIVATE)
        // Robolectric already created the application before this test ran, so an id must already
        // be stored; the !! fails the test otherwise. The pattern is "anon_" followed by 36
        // characters of hex digits and hyphens.
        val id = prefs.getString("anon_external_id", null)!!
        assertTrue(id, id.matches(Regex("anon_[0-9a-f-]{36}")))
        assertEquals(id, OneSignal.User.externalId)
        app.onCreate()
        assertEquals(id, prefs.getString("anon_external_id", null))
        assertEquals(id, OneSignal.User.externalId)
        // A blank stored value counts as having no id, so the next onCreate must write a fresh
        // anon_ id and log in with it.
        prefs.edit().putString("anon_external_id", " ").commit()
        app.onCreate()
        val replaced = prefs.getString("anon_external_id", null)!!
        assertTrue(replaced, replaced.startsWith("anon_") && replaced != id)
        assertEquals(replaced, OneSignal.User.externalId)
    }

    @Test
    fun retryLoadsStartPageOnceOnline() {
        val activity = start()
        // Retrying while offline keeps the offline screen and loads nothing.
        activity.findViewById<View>(R.id.retryButton).performClick()
        assertOffline(activity, true)
        assertNull(activity.web.lastLoadedUrl)
        goOnline()
        activity.findViewById<View>(R.id.retryButton).performClick()
        assertOffline(activity, false)
        assertEquals(startUrl, activity.web.lastLoadedUrl)
    }

    @Test
    fun privacyLinkOpensPolicyAndIgnoresMissingApp() {
        val activity = start()
        activity.findViewById<View>(R.id.privacyLink).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://www.app.example/privacy", intent.dataString)
        // With this check on, startActivity throws when no app can handle the intent. The second
        // click must swallow that error, so no activity is recorded.
        shadowOf(activity.application).checkActivities(true)
        activity.findViewById<View>(R.id.privacyLink).performClick()
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun linksLoadInPlaceOpenOutsideOrAreDropped() {
        val activity = start()
        val client = activity.web.webViewClient
        // load means the method returns false and the web view keeps the URL. open means it
        // returns true and starts ACTION_VIEW with the same URL. drop means it returns true and
        // starts nothing. Host matching ignores case and accepts the bare or www host, but not
        // other subdomains.
        mapOf(
            "https://app.example/x" to "load", "HTTPS://WWW.APP.EXAMPLE/y" to "load",
            "https://sub.app.example/" to "open", "https://other.example/" to "open",
            "mailto:a@app.example" to "open", "tel:123" to "open", "whatsapp://send?text=hi" to "open",
            "ftp://app.example/f" to "drop", "market://details?id=x" to "drop"
        ).forEach { (url, outcome) ->
            @Suppress("deprecation")
            val overloads = listOf(
                client.shouldOverrideUrlLoading(activity.webView, request(url)),
                client.shouldOverrideUrlLoading(activity.webView, url)
            )
            // The request overload and the deprecated String overload must agree.
            // nextStartedActivity consumes the recorded intent, so each pass sees only its own
            // intent.
            for (overridden in overloads) {
                assertEquals(url, outcome != "load", overridden)
                val intent = shadowOf(activity).nextStartedActivity
                assertEquals(url, if (outcome == "open") url else null, intent?.dataString)
                assertEquals(url, if (outcome == "open") Intent.ACTION_VIEW else null, intent?.action)
            }
        }
    }

    @Test
    fun pageUserIdLogsInWithTagsAndEmptyIdLogsNobodyIn() {
        val activity = start(online = true)
        val anonymousId = OneSignal.User.externalId
        // Finishing a page evaluates JavaScript. Its callback gets a JSON-quoted "id|push|adv"
        // string: an empty id leaves the anonymous login and sets no tags, while "42" logs in as
        // wp_42 with the two flags as tags.
        activity.web.webViewClient.onPageFinished(activity.webView, startUrl)
        val callback = activity.web.lastEvaluatedJavascriptCallback
        callback.onReceiveValue("\"||\"")
        assertEquals(anonymousId, OneSignal.User.externalId)
        assertTrue(OneSignal.User.getTags().isEmpty())
        callback.onReceiveValue("\"42|1|0\"")
        assertEquals("wp_42", OneSignal.User.externalId)
        assertEquals(mapOf("push_enabled" to "1", "adv_enabled" to "0"), OneSignal.User.getTags())
    }

    @Test
    fun loadStatesSwitchProgressAndOfflineScreen() {
        val activity = start(online = true)
        val view = activity.webView
        val chrome = activity.web.webChromeClient
        val client = activity.web.webViewClient
        val notFound = WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null)
        // Progress below 100 shows the bar, and 100 hides it.
        chrome.onProgressChanged(view, 50)
        assertEquals(View.VISIBLE, activity.visibility(R.id.progress))
        chrome.onProgressChanged(view, 100)
        assertEquals(View.GONE, activity.visibility(R.id.progress))
        // A 404 on a subresource is ignored. The same error on the main frame switches to the
        // offline screen and hides the bar, even in the middle of a load.
        client.onReceivedHttpError(view, request("$startUrl/img.png", mainFrame = false), notFound)
        assertOffline(activity, false)
        chrome.onProgressChanged(view, 50)
        client.onReceivedHttpError(view, request(startUrl), notFound)
        assertOffline(activity, true)
        assertEquals(View.GONE, activity.visibility(R.id.progress))
        // A new page start brings the web view back.
        client.onPageStarted(view, startUrl, null)
        assertOffline(activity, false)
        // A network failure on the main frame also shows the offline screen.
        client.onReceivedError(view, request(startUrl), object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "host lookup"
        })
        assertOffline(activity, true)
    }

    @Test
    fun backGoesBackInHistoryThenFinishes() {
        val activity = start()
        // Two history entries allow exactly one step back. After that goBack the test expects no
        // earlier entry to remain, so the second back press finishes the activity.
        activity.web.pushEntryToHistory("https://www.app.example/a")
        activity.web.pushEntryToHistory("https://www.app.example/b")
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, activity.web.goBackInvocations)
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
