/*
 * Hosts a single web calculator inside a full-screen WebView, with a progress bar and an offline
 * fallback page from the app's assets. On a fresh start the activity loads the live URL; after
 * recreation it restores the WebView's saved history instead. Links to the live site's host stay
 * in the WebView, and every other navigation is handed to another app through an Intent. When a
 * live page finishes loading, a script injects a phone-layout stylesheet. A main-frame load error
 * swaps in the offline page, and the loadedOfflinePage flag that both callbacks share keeps that
 * swap from repeating.
 */
package com.obrinor.calculatoronline

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    /**
     * Written by onPageFinished and onReceivedError; once it is true, a later main-frame error
     * does not reload the offline page, so a failing offline page cannot start a reload loop.
     */
    private var loadedOfflinePage = false

    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar

    private val liveUrl = "https://www.calc-maker.example/calculator"
    /**
     * Compared by exact string against the URL that onPageFinished reports, so it must match the
     * form the WebView gives back for this asset.
     */
    private val offlinePage = "file:///android_asset/offline.html"

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        webView = findViewById(R.id.webView)
        progressBar = findViewById(R.id.progressBar)

        with(webView.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            loadsImagesAutomatically = true
            // The live URL is https, so any http subresource on the page is blocked rather than
            // loaded.
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            useWideViewPort = true            // honour the viewport meta tag
            loadWithOverviewMode = false      // don't force a zoomed-out overview
            textZoom = 100                    // do NOT shrink text for "desktop" sites
            cacheMode = WebSettings.LOAD_DEFAULT
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                progressBar.progress = newProgress
                // The bar shows only while a load is under way: a progress of 0 or 100 hides it,
                // and any value from 1 to 99 shows it.
                progressBar.visibility = if (newProgress in 1..99) View.VISIBLE else View.GONE
            }
        }

        webView.webViewClient = object : WebViewClient() {
            // Returning false lets the WebView load the URL itself, and returning true cancels
            // that load after the URI has been passed to openExternally.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val uri = request.url
                val scheme = uri.scheme ?: ""
                val host = uri.host ?: ""

                // This is a substring match on the host, so any host whose name contains this text
                // also stays in the WebView.
                if (host.contains("calc-maker.example")) return false

                if (scheme == "tel" || scheme == "mailto" || scheme == "whatsapp") {
                    openExternally(uri)
                    return true
                }
                if (host.contains("wa.me") || host.contains("whatsapp.com")) {
                    openExternally(uri)
                    return true
                }
                // Any URI that reaches this line, including plain http links to other sites,
                // leaves the app.
                openExternally(uri)
                return true
            }

            override fun onPageFinished(view: WebView, url: String?) {
                super.onPageFinished(view, url)
                // This runs on every finished load. For example, once the offline page finishes,
                // the flag is true, and a later finished load of a live page sets it back to
                // false.
                loadedOfflinePage = (url == offlinePage)

                // Only the live site gets the mobile-layout stylesheet, not the offline page.
                if (!loadedOfflinePage) {
                    injectMobileLayoutCss(view)
                }
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                super.onReceivedError(view, request, error)
                // Only a failed top-level document triggers the fallback, so a failed image or
                // script request leaves the current page in place. The flag is set before loadUrl
                // so that an error on the offline page is ignored.
                if (request.isForMainFrame && !loadedOfflinePage) {
                    loadedOfflinePage = true
                    view.loadUrl(offlinePage)
                }
            }

            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                // Every certificate error cancels the request, and no dialog is shown to override
                // it.
                handler.cancel()
            }
        }

        // restoreState brings back the back/forward history that onSaveInstanceState stored, so a
        // rotation does not reload the start page.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState)
        } else {
            webView.loadUrl(liveUrl)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        webView.saveState(outState)
    }

    /**
     * Injects a stylesheet that adapts the live site's calculator layout to a phone
     * screen: hides the hero banner, collapses multi-column grids to one column and
     * turns the category sidebar into a compact card picker. The injected script also
     * closes the open category again once a calculator has been picked.
     */
    private fun injectMobileLayoutCss(view: WebView) {
        // The !important flags are there to beat the site's own rules, and the :has() selectors
        // only take effect where the WebView's engine supports them.
        val css = """
            .calc-hero{display:none!important;}
            .calc-outer{grid-template-columns:1fr!important;padding:78px 16px 0!important;}
            .calc-sidebar{position:static!important;border-bottom:2px solid #f0f0f0;padding:10px 12px;}
            .csnav-title{display:none!important;}
            .calc-main{padding:12px 12px 0!important;}
            .nb-main-grid,.br-grid,.sd-grid,.lh-grid,.af-grid,.rg-grid,.ct-grid,.dbb-grid,.tbb-grid,
            .pc-grid,.sk-grid,.bb-grid,.fl-grid,.rc-grid,.fc-grid,.fs-grid,.ans-grid{
                grid-template-columns:1fr!important;
            }

            /* ── Category picker: two cards side by side; tapping one expands its
               calculators as a card grid and hides the other, until a calculator
               is picked (JS below re-collapses back to the two-card row). ── */
            .calc-sidebar{
                display:grid!important;
                grid-template-columns:1fr 1fr!important;
                gap:10px!important;
            }
            .calc-sidebar:has(.csnav-group.open){
                grid-template-columns:1fr!important;
            }
            .calc-sidebar:has(.csnav-group.open) .csnav-group:not(.open){
                display:none!important;
            }
            .csnav-group-btn{
                flex-direction:column!important;
                justify-content:center!important;
                align-items:center!important;
                gap:4px!important;
                width:100%!important;
                height:64px!important;
                font-size:.66rem!important;
                margin:0!important;
                border-radius:12px!important;
            }
            .csnav-group-btn .csnav-arrow{display:none!important;}
            .csnav-dropdown{
                display:none;
                grid-template-columns:repeat(3,1fr);
                gap:8px;
                padding:10px 2px 4px;
            }
            .csnav-group.open .csnav-dropdown{display:grid!important;}
            .csnav-item{
                flex-direction:column!important;
                align-items:center!important;
                justify-content:center!important;
                text-align:center!important;
                gap:6px!important;
                width:auto!important;
                min-height:72px;
                padding:10px 4px!important;
                border:1.5px solid #e8e8f2!important;
                border-radius:12px!important;
                font-size:.64rem!important;
                line-height:1.25!important;
                box-shadow:0 1px 4px rgba(0,0,0,.04);
            }
            .csnav-item.active{
                background:#eef0ff!important;
                border-color:#2d2db4!important;
                color:#2d2db4!important;
            }
            .csnav-icon{font-size:1.45rem!important;width:auto!important;}
        """.trimIndent()

        // JSONObject.quote turns the CSS into a quoted, escaped JavaScript string literal, so the
        // quotes and newlines it contains do not break the script.
        val js = """
            (function(){
                var s = document.createElement('style');
                s.id = 'sp-app-mobile-layout';
                s.textContent = ${JSONObject.quote(css)};
                document.head.appendChild(s);

                // The site only auto-collapses the category card back to a picker on
                // selection when it thinks the viewport is "mobile" (<=680px) — this app
                // is always phone-shaped, so force that collapse regardless of width.
                document.querySelectorAll('.csnav-item').forEach(function(btn){
                    btn.addEventListener('click', function(){
                        document.querySelectorAll('.csnav-group').forEach(function(g){
                            g.classList.remove('open');
                        });
                    });
                });
            })();
        """.trimIndent()

        // The result callback is null because the script returns nothing the app uses. The script
        // runs again on each finished live page, adding a style element with the same id each
        // time.
        view.evaluateJavascript(js, null)
    }

    /**
     * Any failure to start an activity, such as no app for the scheme, is caught and dropped, so
     * the tap does nothing and the WebView stays where it was.
     */
    private fun openExternally(uri: Uri) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: Exception) {
            // no app available
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back first walks the WebView's own history, and it reaches the default handling (leaving
        // the activity) only when there is no earlier page.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
}
