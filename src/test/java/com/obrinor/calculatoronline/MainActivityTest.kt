/*
 * Robolectric tests that start MainActivity through the app's launcher intent and then drive the
 * WebViewClient and WebChromeClient it set on its WebView by calling their callbacks directly.
 * They pass in hand-built requests, errors and SSL handlers. Each result is read back through
 * Robolectric shadows: the last loaded URL, the last evaluated script, the next started activity
 * and the WebView history. Some tests depend on call order, because onPageFinished for the offline
 * or the live page decides whether a later main-frame error falls back.
 */
package com.obrinor.calculatoronline

import android.content.Intent
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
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

// Robolectric's WebView fetches no pages: the tests call the clients that MainActivity set on its
// WebView the way the WebView engine would.
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Must equal R.string.calculator_url: launch loads that string, and later tests compare
     * lastLoadedUrl with this value.
     */
    private val liveUrl = "https://www.calc-maker.example/calculator"
    /**
     * The asset that the main-frame error test also opens directly as offline.html.
     */
    private val offlinePage = "file:///android_asset/offline.html"

    /**
     * Uses the package's launcher intent, so the manifest's launcher entry is exercised. setup()
     * takes the activity to resumed, and the controller is returned so a test can recreate the
     * activity.
     */
    private fun launch() = RuntimeEnvironment.getApplication().run {
        Robolectric.buildActivity(MainActivity::class.java, packageManager.getLaunchIntentForPackage(packageName)).setup()
    }

    /**
     * Looks the view up on each access, so after recreate() it returns the new activity's WebView.
     */
    private val MainActivity.webView: WebView get() = findViewById(R.id.webView)

    /**
     * Only the URL and whether the request is for the main frame vary between tests; every other
     * field is fixed.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * A host-lookup failure, the error a WebView reports when there is no network.
     */
    private val offline = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    }

    @Test
    fun launcherStartsCalculatorPage() {
        val activity = launch().get()

        assertEquals("Calculator Online", activity.title)
        assertTrue(activity.supportActionBar!!.isShowing)
        val primary = TypedValue()
        // Resolves the theme's colorPrimary to check that the theme maps it to the brand colour.
        activity.theme.resolveAttribute(androidx.appcompat.R.attr.colorPrimary, primary, true)
        assertEquals(activity.getColor(R.color.brand_primary), primary.data)
        with(activity.webView.settings) {
            assertTrue(javaScriptEnabled && domStorageEnabled)
            assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, mixedContentMode)
            // 100 percent, so the page text is not zoomed.
            assertEquals(100, textZoom)
        }
        assertEquals(activity.getString(R.string.calculator_url), shadowOf(activity.webView).lastLoadedUrl)
    }

    @Test
    fun progressBarShowsOnlyWhileLoading() {
        val activity = launch().get()
        val chrome = shadowOf(activity.webView).webChromeClient
        val bar = activity.findViewById<ProgressBar>(R.id.progressBar)

        // A report of 40 shows the bar at 40. A report of 100 hides it, and a following 0 leaves
        // it hidden.
        chrome.onProgressChanged(activity.webView, 40)
        assertEquals(View.VISIBLE, bar.visibility)
        assertEquals(40, bar.progress)
        chrome.onProgressChanged(activity.webView, 100)
        assertEquals(View.GONE, bar.visibility)
        chrome.onProgressChanged(activity.webView, 0)
        assertEquals(View.GONE, bar.visibility)
    }

    @Test
    fun siteLinksStayAndOthersGoToAnotherApp() {
        val activity = launch().get()
        val web = shadowOf(activity.webView)

        // The bare host without www still stays inside the WebView: false is returned and nothing
        // is launched.
        assertFalse(web.webViewClient.shouldOverrideUrlLoading(activity.webView, request("https://calc-maker.example/loan")))
        assertNull(shadowOf(activity).nextStartedActivity)
        // A phone scheme, a messaging host and an unrelated host are each consumed (true) and
        // handed out as ACTION_VIEW with the same Uri.
        for (url in listOf("tel:+15550100", "https://wa.me/15550100", "https://example.org/")) {
            assertTrue(web.webViewClient.shouldOverrideUrlLoading(activity.webView, request(url)))
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals(Uri.parse(url), started.data)
        }
        // None of those links was loaded into the WebView.
        assertEquals(liveUrl, web.lastLoadedUrl)
    }

    @Test
    fun linkThatNoAppHandlesIsDropped() {
        val activity = launch().get()
        // Makes startActivity throw when no activity resolves the intent, as on a device with no
        // handler.
        shadowOf(activity.application).checkActivities(true)

        val client = shadowOf(activity.webView).webViewClient
        // The unhandled scheme is still consumed, and no started activity is recorded.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("whatsapp://send?text=2%2B2")))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun mainFrameErrorShowsOfflinePage() {
        val activity = launch().get()
        shadowOf(activity.webView).webViewClient.onReceivedError(activity.webView, request(liveUrl), offline)

        assertEquals(offlinePage, shadowOf(activity.webView).lastLoadedUrl)
        // The offline page carries a link back to the live URL, which gives the user a retry.
        assertTrue(activity.assets.open("offline.html").reader().readText().contains("href=\"$liveUrl\""))
    }

    @Test
    fun offlineFallbackRules() {
        val webView = launch().get().webView
        val web = shadowOf(webView)

        // A failed sub-resource on the live page does not replace the page.
        web.webViewClient.onReceivedError(webView, request("$liveUrl/logo.png", mainFrame = false), offline)
        assertEquals(liveUrl, web.lastLoadedUrl)

        // While the offline page is up, a failed retry doesn't load it again; once a live page has
        // finished, a failure falls back again.
        web.webViewClient.onPageFinished(webView, offlinePage)
        webView.loadUrl(liveUrl)
        web.webViewClient.onReceivedError(webView, request(liveUrl), offline)
        assertEquals(liveUrl, web.lastLoadedUrl)
        web.webViewClient.onPageFinished(webView, liveUrl)
        web.webViewClient.onReceivedError(webView, request(liveUrl), offline)
        assertEquals(offlinePage, web.lastLoadedUrl)

        // The stub records cancel(). The test checks only that cancel is called.
        var cancelled = false
        val handler = object : SslErrorHandler() {
            override fun cancel() { cancelled = true }
        }
        web.webViewClient.onReceivedSslError(webView, handler, SslError(SslError.SSL_UNTRUSTED, null as SslCertificate?, liveUrl))
        assertTrue(cancelled)
    }

    @Test
    fun mobileStylesheetGoesOnlyIntoLivePages() {
        val webView = launch().get().webView
        val web = shadowOf(webView)

        web.webViewClient.onPageFinished(webView, offlinePage)
        // Still null because nothing has been evaluated yet, so the offline page gets no script.
        assertNull(web.lastEvaluatedJavascript)
        web.webViewClient.onPageFinished(webView, liveUrl)
        // Only fragments are checked: a CSS rule that hides an element and a step that removes an
        // 'open' class.
        assertTrue(web.lastEvaluatedJavascript.contains(".calc-hero{display:none!important;}"))
        assertTrue(web.lastEvaluatedJavascript.contains("g.classList.remove('open')"))
    }

    @Test
    fun recreatedActivityRestoresHistoryInsteadOfReloading() {
        val controller = launch()
        // Builds a two-entry history in the shadow without loading anything.
        shadowOf(controller.get().webView).pushEntryToHistory(liveUrl)
        shadowOf(controller.get().webView).pushEntryToHistory("$liveUrl/percentage")

        // recreate() runs the save and restore cycle. The new WebView shows the last entry and can
        // still go back, rather than starting over at the start URL.
        val webView = controller.recreate().get().webView
        assertEquals("$liveUrl/percentage", webView.url)
        assertTrue(webView.canGoBack())
    }

    @Test
    fun backKeyWalksHistoryThenLeaves() {
        val activity = launch().get()
        val web = shadowOf(activity.webView)
        web.pushEntryToHistory(liveUrl)
        web.pushEntryToHistory("$liveUrl/percentage")
        fun pressBack() {
            // Both down and up are sent, as a real key press delivers them.
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        }

        pressBack()
        assertEquals(liveUrl, activity.webView.url)
        assertFalse(activity.isFinishing)
        pressBack()
        // The count stays at 1: with no history left, the second press finishes the activity
        // instead of calling goBack.
        assertEquals(1, web.goBackInvocations)
        assertTrue(activity.isFinishing)
    }
}
