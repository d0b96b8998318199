/*
 * Bridges Core Web Vitals measured inside a WebView page back to native code.
 * attachJavascriptInterface registers this object under a fixed JavaScript name. loadWebVitals
 * then stores the listener and injects a script that loads the web-vitals library and sends every
 * CLS, FID and LCP change to the three annotated callbacks, which pass the values on to the stored
 * listener. Both steps need JavaScript enabled and Android O or later. The registered object is
 * only visible to pages loaded after it is added, so attaching has to come before the page load.
 */
package com.instabug.apm.webview.vital

import android.os.Build
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.instabug.library.util.DeviceStateProvider

internal class WebVitalsBridge : WebViewVitalsEvents {

    /**
     * Set only by loadWebVitals, and until then callbacks from the page are dropped. Each
     * successful load call replaces it, so one bridge reports to the latest listener only.
     */
    private var listener: WebViewVitalsEvents? = null

    fun loadWebVitals(webView: WebView, listener: WebViewVitalsEvents) {
        // This is the same gate as in attachJavascriptInterface; when it fails, the listener is
        // not stored, nothing is injected and no error is raised.
        if (webView.settings.javaScriptEnabled && DeviceStateProvider.getOSVersion() >= Build.VERSION_CODES.O) {
            this.listener = listener
            webView.evaluateJavascript(
                WEB_VITALS_SCRIPT_INJECTION, null
            )
        }
    }

    /**
     * Returns whether the interface was registered, so the caller knows whether the page can reach
     * the callbacks at all.
     */
    fun attachJavascriptInterface(webView: WebView): Boolean {
        if (webView.settings.javaScriptEnabled && DeviceStateProvider.getOSVersion() >= Build.VERSION_CODES.O) {
            webView.addJavascriptInterface(this, JAVASCRIPT_INTERFACE_NAME)
            return true
        }
        return false
    }

    /**
     * The page calls these through the registered interface on a WebView background thread, not on
     * the main thread.
     */
    @JavascriptInterface
    override fun onCls(value: Double) {
        listener?.onCls(value)
    }

    @JavascriptInterface
    override fun onFid(value: Double) {
        listener?.onFid(value)
    }

    @JavascriptInterface
    override fun onLCP(value: Double) {
        listener?.onLCP(value)
    }

    internal companion object {
        /**
         * Must match the global name the injected script calls, which is why the script
         * interpolates this constant.
         */
        private const val JAVASCRIPT_INTERFACE_NAME = "IBGVitals"

        /**
         * With reportAllChanges each metric can fire several times as it updates, so listeners see
         * intermediate values as well as later ones. Callbacks start only after the external
         * script has loaded; if it never loads, no vitals arrive.
         */
        private val WEB_VITALS_SCRIPT_INJECTION = """
            (function() {
                var script = document.createElement('script');
                script.src = 'https://unpkg.com/web-vitals/dist/web-vitals.iife.js';
                script.onload = function() {
                    webVitals.onCLS(
                        function(vital) {
                            $JAVASCRIPT_INTERFACE_NAME.onCls(vital.value);
                        }, {
                            reportAllChanges: true
                        });
                    webVitals.onFID(function(vital) {
                        $JAVASCRIPT_INTERFACE_NAME.onFid(vital.value);
                    }, {
                        reportAllChanges: true
                    });
                    webVitals.onLCP(function(vital) {
                        $JAVASCRIPT_INTERFACE_NAME.onLCP(vital.value);
                    }, {
                        reportAllChanges: true
                    });
                };
                document.head.appendChild(script);
            })();
        """.trimIndent()

    }
}
