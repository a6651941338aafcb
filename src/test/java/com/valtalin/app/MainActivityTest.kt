/*
 * Robolectric tests that launch the app's launcher activity and drive its WebView by calling the
 * WebViewClient and WebChromeClient the activity installed. They check the first load, settings,
 * splash timing, link routing, error pages, the diagnostic dialog, file upload, pull-to-refresh,
 * back navigation and recreation. Time passes only when the main looper is idled, so each delay is
 * checked just before and just after its deadline. Analytics events are read back from ShadowLog,
 * and dialogs are read from ShadowDialog.
 */
package com.valtalin.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Looper
import android.view.View
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.ValueCallback
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.time.Duration

/**
 * The URL the activity is expected to load first, and the only page whose finish schedules the
 * diagnostic script.
 */
private const val HOME = "https://shop.example"
/**
 * The bundled page expected after a main-frame load error; a refresh from it returns to HOME.
 */
private const val OFFLINE = "file:///android_asset/offline.html"

/** Stands in for the WebView provider's parse of a chooser result, which Robolectric lacks. */
@Implements(WebChromeClient.FileChooserParams::class)
class ShadowFileChooserParams {
    companion object {
        @JvmStatic @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? =
            if (resultCode == Activity.RESULT_OK && data != null) arrayOf(data.data!!) else null
    }
}

/**
 * Registering the shadow lets onShowFileChooser results be parsed under Robolectric.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowFileChooserParams::class])
class MainActivityTest {

    // Started as Android starts it: the manifest's launcher intent names the activity.
    private val controller = RuntimeEnvironment.getApplication().let { app ->
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // Class.forName returns Class<*>, so the cast is unchecked; setup() runs create, start,
        // resume and makes the activity visible.
        @Suppress("UNCHECKED_CAST")
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
    }
    /**
     * A getter rather than a stored value, so after controller.recreate() it and the getters below
     * return the new activity and WebView.
     */
    private val activity get() = controller.get()
    private val web get() = activity.findViewById<WebView>(R.id.webView)
    private val client get() = shadowOf(web).webViewClient
    private val chrome get() = shadowOf(web).webChromeClient

    /**
     * Advances the main looper clock and runs delayed work now due; successive calls add up, e.g.
     * 1700 then 600 ms puts the clock at 2300.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Only the URL and main-frame flag vary; the other members are fixed answers for a plain
     * user-initiated GET.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** Finishes the home page and lets 3 s pass: the diagnostic's script has run by then, not before. */
    private fun diagnosticScript(): ValueCallback<String> {
        client.onPageFinished(web, HOME)
        // At 2900 ms no script has been evaluated and at 3000 ms one has, so the delay lies in
        // that last 100 ms window.
        idle(2900)
        assertNull(shadowOf(web).lastEvaluatedJavascriptCallback)
        idle(100)
        return shadowOf(web).lastEvaluatedJavascriptCallback
    }

    /** Answers the script with [result], JSON-encoded as the WebView does, and gives the dialog's message if one shows. */
    private fun dialogFor(script: ValueCallback<String>, result: String): TextView? {
        // quote() wraps and escapes the text, so {"textLen":12} arrives as "{\"textLen\":12}", as
        // evaluateJavascript would deliver it.
        script.onReceiveValue(JSONObject.quote(result))
        shadowOf(Looper.getMainLooper()).idle()
        // Null when no dialog has shown, or the latest one has no message view.
        return ShadowDialog.getLatestDialog()?.findViewById(android.R.id.message)
    }

    @Test
    fun launch() {
        val loaded = shadowOf(web)
        println("Loaded ${loaded.lastLoadedUrl} with headers ${loaded.lastAdditionalHttpHeaders}")
        assertEquals(HOME, loaded.lastLoadedUrl)
        // An empty X-Requested-With header is expected on the first load.
        assertEquals(mapOf("X-Requested-With" to ""), loaded.lastAdditionalHttpHeaders)
        assertEquals(R.style.Theme_Sami, activity.themeResId)
        with(web.settings) {
            assertTrue(javaScriptEnabled && domStorageEnabled && useWideViewPort && loadWithOverviewMode)
            assertTrue(javaScriptCanOpenWindowsAutomatically)
            assertFalse(supportZoom())
            // The "; wv" WebView marker must be absent from the user agent.
            assertFalse(userAgentString.contains("; wv"))
            assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, mixedContentMode)
        }
        assertTrue(CookieManager.getInstance().acceptCookie())
    }

    @Test
    fun splashFadesOnceAfterFirstPageButNotBefore1800ms() {
        val splash = activity.findViewById<View>(R.id.splash)
        // The splash stays up at 1700 ms and is gone by 2300 ms: the fade begins at 1800 ms and
        // ends within 500 ms.
        client.onPageFinished(web, HOME)
        idle(1700)
        assertEquals(View.VISIBLE, splash.visibility)
        idle(600)
        assertEquals(View.GONE, splash.visibility)
        // Shown again by hand: neither a later page nor the 8 s timeout fades it a second time.
        splash.alpha = 1f
        splash.visibility = View.VISIBLE
        client.onPageFinished(web, "$HOME/next")
        idle(8000)
        assertEquals(View.VISIBLE, splash.visibility)
    }

    @Test
    fun splashGoesAt8sWithoutPage() {
        val splash = activity.findViewById<View>(R.id.splash)
        // With no page finished, the splash is still visible at 7900 ms and gone by 8400 ms.
        idle(7900)
        assertEquals(View.VISIBLE, splash.visibility)
        idle(500)
        assertEquals(View.GONE, splash.visibility)
    }

    @Test
    fun links() {
        val started = shadowOf(activity)
        // True means the activity handled the URL itself instead of letting the WebView load it.
        fun open(url: String) = client.shouldOverrideUrlLoading(web, request(url))
        assertFalse(open("$HOME/product/1"))
        // A host that only contains "facebook" stays in the WebView, so the match is on the host,
        // not on a substring.
        assertFalse(open("https://notfacebook.com/page"))
        assertNull(started.nextStartedActivity)
        for (url in listOf("https://facebook.com/shop", "https://m.facebook.com/shop", "tel:+123", "mailto:a@b.example")) {
            assertTrue(open(url))
            val intent = started.nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(url, intent.dataString)
        }
        // From an intent: URI the activity must start a BROWSABLE intent with its component and
        // selector cleared.
        assertTrue(open("intent://scan/#Intent;scheme=zxing;component=com.other/.Scan;SEL;package=com.other;end"))
        with(started.nextStartedActivity) {
            assertTrue(hasCategory(Intent.CATEGORY_BROWSABLE))
            assertNull(component)
            assertNull(selector)
        }
        // Now an unresolvable intent throws ActivityNotFoundException; the link is still reported
        // handled and nothing starts, so the failure is caught.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(open("market://details?id=none"))
        assertNull(started.nextStartedActivity)
    }

    @Test
    fun pageFeedback() {
        val bar = activity.findViewById<ProgressBar>(R.id.progress)
        val refresh = activity.findViewById<SwipeRefreshLayout>(R.id.refresh)
        client.onPageStarted(web, HOME, null)
        assertEquals(View.VISIBLE, bar.visibility)
        chrome.onProgressChanged(web, 40)
        assertEquals(40, bar.progress)
        refresh.isRefreshing = true
        // Cleared so only events from the two finishes below are counted.
        ShadowLog.clear()
        client.onPageFinished(web, HOME)
        client.onPageFinished(web, OFFLINE)
        assertEquals(View.GONE, bar.visibility)
        assertFalse(refresh.isRefreshing)
        val events = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }
        // One screen_view is expected, so finishing OFFLINE logs nothing; the log stub sorts keys,
        // so screen_class precedes screen_name.
        assertEquals(listOf("screen_view {screen_class=WebPage, screen_name=${web.title}}"), events)
    }

    @Test
    fun errors() {
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        // A sub-resource error leaves the page alone; the main-frame error below switches to
        // OFFLINE.
        client.onReceivedError(web, request("$HOME/logo.png", mainFrame = false), error)
        assertEquals(HOME, web.url)
        client.onReceivedError(web, request(HOME), error)
        assertEquals(OFFLINE, web.url)
        activity.assets.open("offline.html").use { assertTrue(it.reader().readText().contains("pull down")) }

        var cancelled = false
        val handler = object : SslErrorHandler() { override fun cancel() { cancelled = true } }
        // An SSL error must be cancelled, never proceeded.
        client.onReceivedSslError(web, handler, SslError(SslError.SSL_UNTRUSTED, null as SslCertificate?, HOME))
        assertTrue(cancelled)

        val headers = mapOf("Server" to "nginx", "content-type" to "text/html")
        client.onReceivedHttpError(web, request(HOME), WebResourceResponse("text/html", "utf-8", 503, "Unavailable", headers, null))
        client.onReceivedHttpError(web, request("$HOME/app.js", mainFrame = false), WebResourceResponse("text/javascript", "utf-8", 404, "Not Found", headers, null))
        // Only the main-frame 503 is reported, with its Server and content-type values; an answer
        // without textLen still brings up the dialog.
        assertTrue(dialogFor(diagnosticScript(), "{}")!!.text.contains("HTTP: 503 Unavailable | server=nginx | type=text/html"))
    }

    @Test
    fun diagnosticShowsOnlyForBlankHomePage() {
        // Finishing another URL schedules no script, even after 4000 ms.
        client.onPageFinished(web, "https://other.example/")
        idle(4000)
        assertNull(shadowOf(web).lastEvaluatedJavascriptCallback)
        val script = diagnosticScript()
        // A textLen of 50 gives no dialog while 12 does, so the page counts as blank somewhere
        // between them.
        assertNull(dialogFor(script, "{\"textLen\":50}"))
        val message = dialogFor(script, "{\"textLen\":12}")!!.text.toString()
        assertTrue(message.startsWith("HTTP: none\nUA end: "))
        // The navigation log keeps finishes in order, including the earlier page on another host.
        assertTrue(message.contains("NAV:\nFIN https://other.example/\nFIN $HOME"))
        assertTrue(message.endsWith("{\"textLen\":12}"))
    }

    @Test
    fun fileUpload() {
        val answers = mutableListOf<List<Uri>?>()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        // Each answer is recorded as a list, or null when the chooser returns nothing.
        fun choose() = chrome.onShowFileChooser(web, { answers += it?.toList() }, params)
        val picked = Uri.parse("content://media/1")
        assertTrue(choose())
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.action)
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(picked))
        choose()
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null)
        // A third request left open is answered with null when the fourth arrives, giving the
        // third entry.
        choose()
        choose()
        assertEquals(listOf(listOf(picked), null, null), answers)
        shadowOf(activity.application).checkActivities(true)
        // With no activity to handle the chooser intent, the request is refused and false is
        // returned.
        assertFalse(choose())
        // The request that was refused is not kept: the next one answers no stale callback.
        shadowOf(activity.application).checkActivities(false)
        assertTrue(choose())
        assertEquals(4, answers.size)
    }

    @Test
    fun pullToRefresh() {
        val refresh = activity.findViewById<SwipeRefreshLayout>(R.id.refresh)
        // Only a drag gesture calls the listener, so it is taken from the layout.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
            .apply { isAccessible = true }.get(refresh) as SwipeRefreshLayout.OnRefreshListener
        listener.onRefresh()
        // On a normal page, refreshing reloads it once.
        assertEquals(1, shadowOf(web).reloadInvocations)
        web.loadUrl(OFFLINE)
        listener.onRefresh()
        // On OFFLINE, refresh loads HOME instead, so the reload count stays at 1.
        assertEquals(HOME, web.url)
        assertEquals(1, shadowOf(web).reloadInvocations)
    }

    @Test
    fun backGoesThroughHistoryThenCloses() {
        shadowOf(web).pushEntryToHistory(HOME)
        shadowOf(web).pushEntryToHistory("$HOME/cart")
        // With two history entries the first back goes back one page; with none left, the second
        // back finishes the activity.
        activity.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun recreationRestoresWebState() {
        shadowOf(web).pushEntryToHistory("$HOME/cart")
        controller.recreate()
        assertEquals("$HOME/cart", web.url)
        // The new WebView takes the saved history entry rather than a fresh loadUrl of HOME with
        // headers, so no additional headers are recorded.
        assertNull(shadowOf(web).lastAdditionalHttpHeaders)
    }
}
