/*
 * Hosts one full-screen WebView that loads a fixed home URL and adds native controls around it: a
 * splash view, a progress bar, pull-to-refresh, back navigation through web history, a file picker
 * for page uploads, and hand-off of non-web schemes and listed hosts to other apps. onCreate wires
 * these up in order (views, settings, cookies, page client, chrome client, refresh and back
 * handlers), then either does the first load or restores saved state. The page client's callbacks
 * drive the progress bar, refresh spinner and splash. They also feed a bounded navigation log that
 * a one-time diagnostic dialog shows when the home page renders almost no text. Analytics is
 * optional and is skipped when its instance could not be obtained.
 */
package com.valtalin.app

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.firebase.analytics.FirebaseAnalytics
import org.json.JSONObject
import org.json.JSONTokener

class MainActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    private lateinit var refresh: SwipeRefreshLayout
    private lateinit var progress: ProgressBar
    private lateinit var splash: View
    /**
     * Guards hideSplash so the fade is scheduled only once, whether the first finished page or the
     * 8-second fallback triggers it.
     */
    private var splashGone = false
    /**
     * Taken when the activity object is constructed, before onCreate; hideSplash measures the
     * minimum splash time from this point.
     */
    private val startTime = SystemClock.uptimeMillis()
    /**
     * Holds the page's pending upload request; it is cleared after each answer so no callback is
     * answered twice.
     */
    private var fileCallback: ValueCallback<Array<Uri>>? = null

    // Diagnostics: recent navigation log + last main-frame HTTP error info
    private val navLog = ArrayList<String>()
    private var lastHttpInfo = "none"
    /**
     * Keeps only the 12 newest entries, each cut to 110 characters: adding a 13th entry removes
     * index 0, the oldest.
     */
    private fun log(m: String) { navLog.add(m.take(110)); if (navLog.size > 12) navLog.removeAt(0) }
    /**
     * Set on the first finished home-page load, so the diagnostic is scheduled at most once per
     * activity instance.
     */
    private var diagShown = false
    private var analytics: FirebaseAnalytics? = null

    private val home = "https://shop.example"

    // Hosts that are opened outside the app
    private val externalHosts = listOf(
        "facebook.com", "instagram.com", "youtube.com", "youtu.be",
        "x.com", "twitter.com", "whatsapp.com", "wa.me", "partner.example"
    )

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity is started. parseResult gives null for a cancelled pick, which still answers the
     * page's pending request.
     */
    private val fileChooser = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { res ->
        fileCallback?.onReceiveValue(
            WebChromeClient.FileChooserParams.parseResult(res.resultCode, res.data)
        )
        fileCallback = null
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.Theme_Sami) // switch off splash theme
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        try {
            analytics = FirebaseAnalytics.getInstance(this)
        } catch (e: Exception) {
            // Firebase not initialized (e.g. google-services plugin missing) —
            // run as a plain WebView without analytics rather than crashing.
            analytics = null
        }

        webView = findViewById(R.id.webView)
        refresh = findViewById(R.id.refresh)
        progress = findViewById(R.id.progress)
        splash = findViewById(R.id.splash)

        // Never strand the user behind the splash, even if page callbacks lie
        splash.postDelayed({ hideSplash() }, 8000)

        webView.setBackgroundColor(Color.WHITE)

        // Remote debugging on debug builds -> chrome://inspect to see real site errors
        if ((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true)
        }

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
            setSupportZoom(false)
            userAgentString = userAgentString.replace("; wv", "") // hide "WebView" flag
            javaScriptCanOpenWindowsAutomatically = true
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }

        // Keep sessions/carts/logins across launches
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            // Third-party cookie acceptance is set per WebView, which is why the view is passed
            // in.
            setAcceptThirdPartyCookies(webView, true)
        }

        webView.webViewClient = object : WebViewClient() {

            override fun shouldOverrideUrlLoading(view: WebView, req: WebResourceRequest): Boolean {
                val uri = req.url
                val scheme = uri.scheme ?: run { log("OVR no-scheme -> load"); return false }
                if (scheme != "http" && scheme != "https") {
                    log("OVR EXTERNAL $uri"); return openExternal(uri)
                }
                val host = uri.host ?: run { log("OVR no-host -> load"); return false }
                val external = externalHosts.any { host == it || host.endsWith(".$it") }
                return if (external) { log("OVR EXTERNAL $uri"); openExternal(uri) }
                else { log("OVR load $uri"); false }
            }

            override fun onReceivedSslError(v: WebView, h: SslErrorHandler, e: SslError) {
                log("SSL error ${e.primaryError} ${e.url}")
                // Cancelling aborts the load that hit the certificate problem; the failure is
                // recorded only in the navigation log.
                h.cancel() // keep secure by default
            }

            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                log("START $url"); progress.visibility = View.VISIBLE
            }

            // Runs for finished loads including the offline asset page, so the splash, progress
            // bar and refresh spinner are cleared even after a failure. Flushing writes cookies to
            // persistent storage so a login or cart survives the process ending.
            override fun onPageFinished(view: WebView, url: String?) {
                log("FIN $url")
                hideSplash()
                CookieManager.getInstance().flush()
                progress.visibility = View.GONE
                refresh.isRefreshing = false

                // Firebase Analytics: log each finished http(s) page load as a screen view,
                // named by the page title.
                if ((url?.startsWith("http") == true) && analytics != null) {
                    val params = Bundle().apply {
                        putString("screen_name", view.title ?: "page")
                        putString("screen_class", "WebPage")
                    }
                    analytics!!.logEvent("screen_view", params)
                }

                // Only URLs starting with the home string arm the diagnostic, and the 3-second
                // delay lets the page render before its DOM is inspected.
                if (!diagShown && url != null && url.startsWith(home)) {
                    diagShown = true
                    view.postDelayed({ runDiagnostic() }, 3000)
                }
            }

            override fun onReceivedHttpError(view: WebView, req: WebResourceRequest, resp: WebResourceResponse) {
                // Records only main-frame HTTP errors; each header is tried in lower case and
                // title case because map lookup is case-sensitive. The text appears only in the
                // diagnostic dialog.
                if (req.isForMainFrame) {
                    val h = resp.responseHeaders
                    lastHttpInfo = "${resp.statusCode} ${resp.reasonPhrase} | server=" +
                        "${h["server"] ?: h["Server"]} | type=${h["content-type"] ?: h["Content-Type"]}"
                }
            }

            override fun onReceivedError(view: WebView, req: WebResourceRequest, err: WebResourceError) {
                log("ERR ${err.errorCode} ${err.description} ${req.url}")
                if (req.isForMainFrame) view.loadUrl("file:///android_asset/offline.html")
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                progress.progress = newProgress
            }

            // <input type="file"> — photos/documents from the device
            override fun onShowFileChooser(
                w: WebView, cb: ValueCallback<Array<Uri>>, params: FileChooserParams
            ): Boolean {
                // An earlier request that is still pending is answered with null first, so it is
                // not left waiting when a new chooser opens.
                fileCallback?.onReceiveValue(null)
                fileCallback = cb
                // If no activity can handle the chooser intent, launch throws; returning false
                // then tells the WebView no chooser was shown, and the stored callback is dropped.
                return try {
                    fileChooser.launch(params.createIntent()); true
                } catch (e: Exception) {
                    fileCallback = null; false
                }
            }
        }

        // Pull to refresh
        refresh.setColorSchemeResources(R.color.gold) // gold spinner
        refresh.setProgressBackgroundColorSchemeResource(R.color.brand_black)
        refresh.setOnRefreshListener {
            val cur = webView.url
            if (cur == null || cur.startsWith("file:///")) webView.loadUrl(home) else webView.reload()
        }

        // Back button navigates web history instead of closing the app
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Finishes the activity only once the web history has nothing left to go back to.
                if (webView.canGoBack()) webView.goBack() else finish()
            }
        })

        // A fresh launch loads home; on recreation, the WebView history saved in
        // onSaveInstanceState is restored from the bundle instead.
        if (savedInstanceState == null) {
            // Send an empty X-Requested-With header instead of the app package name
            webView.loadUrl(home, mapOf("X-Requested-With" to ""))
        } else {
            webView.restoreState(savedInstanceState)
        }
    }

    /**
     * Keeps the splash for at least 1800 ms from startTime, then fades it out over 400 ms and
     * removes it from layout. Example: called at 600 ms, remaining is 1200, so the fade starts
     * 1200 ms later; called at 2500 ms, remaining is -700, which is clamped to 0, so it fades at
     * once.
     */
    private fun hideSplash() {
        if (splashGone) return
        splashGone = true
        val remaining = 1800 - (SystemClock.uptimeMillis() - startTime)
        splash.postDelayed({
            splash.animate().alpha(0f).setDuration(400).withEndAction {
                splash.visibility = View.GONE
            }.start()
        }, remaining.coerceAtLeast(0))
    }

    // Dumps the actual rendered DOM + top-layer candidates so we can SEE the blank cause
    private fun runDiagnostic() {
        // Runs in the page and returns a JSON string. It holds the HTML length and first 250
        // characters, user agent, title, body background, visible text length, the element at the
        // viewport centre, and every visible fixed element covering at least 90% of both viewport
        // width and height.
        val js = """
        (function(){
          var b=document.body, cs=getComputedStyle(b);
          var el=document.elementFromPoint(innerWidth/2, innerHeight/2);
          var found=[];
          document.querySelectorAll('body *').forEach(function(e){
            var s=getComputedStyle(e);
            if(s.position==='fixed'){
              var r=e.getBoundingClientRect();
              if(r.width>=innerWidth*0.9 && r.height>=innerHeight*0.9 && s.display!=='none' && s.visibility!=='hidden' && s.opacity!=='0'){
                found.push(e.tagName+'#'+e.id+'.'+e.className+' bg='+s.backgroundColor+' z='+s.zIndex);
              }
            }
          });
          return JSON.stringify({htmlLen:document.documentElement.outerHTML.length, html:document.documentElement.outerHTML.slice(0,250), ua:navigator.userAgent, title:document.title, bodyBg:cs.backgroundColor, textLen:b.innerText.length,
            center: el ? (el.tagName+'#'+el.id+'.'+el.className) : null, overlaysHidden:found, size:innerWidth+'x'+innerHeight});
        })()
        """
        // evaluateJavascript returns the script's value JSON-encoded, so a returned string arrives
        // quoted; JSONTokener unwraps it to the inner JSON text and falls back to the raw value.
        // The dialog shows only when textLen is under 50 or the text cannot be parsed.
        webView.evaluateJavascript(js) { raw ->
            val text = try { JSONTokener(raw).nextValue().toString() } catch (e: Exception) { raw ?: "no result" }
            // Only alert when page is blank (low visible text) — stay quiet when it works
            val quiet = try { JSONObject(text).optInt("textLen", 0) >= 50 } catch (e: Exception) { false }
            if (quiet) return@evaluateJavascript
            // The message joins the last main-frame HTTP error, the end of the user agent, the
            // navigation log, and the page report.
            AlertDialog.Builder(this)
                .setTitle("Diagnostic")
                .setMessage("HTTP: $lastHttpInfo\nUA end: ${webView.settings.userAgentString.takeLast(50)}\n\nNAV:\n${navLog.joinToString("\n")}\n\n$text")
                .setPositiveButton("OK", null).show()
        }
    }

    /**
     * intent: URIs are parsed into an Intent limited to browsable activities, with component and
     * selector cleared, so page content cannot name a specific app component. Other URIs become a
     * plain VIEW intent. Every path returns true, even when no app handles the intent, so the
     * WebView never loads these URLs itself.
     */
    private fun openExternal(uri: Uri): Boolean {
        return try {
            val intent = if (uri.scheme == "intent") Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME).apply {
                // Links from web content may only start browsable activities
                addCategory(Intent.CATEGORY_BROWSABLE)
                component = null
                selector = null
            }
            else Intent(Intent.ACTION_VIEW, uri)
            startActivity(intent)
            true
        } catch (e: Exception) {
            true // swallow unhandled schemes silently
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the WebView's back/forward list into the bundle that restoreState in onCreate
        // reads on recreation.
        webView.saveState(outState)
    }
}
