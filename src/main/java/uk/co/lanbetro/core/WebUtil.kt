/*
 * Sets up a WebView supplied by the caller, attaches the caller's clients and points the view at a
 * page bundle's local HTML.
 */
package uk.co.lanbetro.core

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.File
import uk.co.lanbetro.core.model.PageBundle

object WebUtil {

    /**
     * Shows the page bundle's contents/index.html, so its relative images/, audio/ and video/ links
     * resolve inside the bundle.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @JvmStatic
    fun loadPageBundle(context: Context, webView: WebView, webViewClient: WebViewClient, webChromeClient: WebChromeClient, pageBundle: PageBundle) {
        webView.settings.javaScriptEnabled = true
        webView.settings.allowFileAccess = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = webViewClient
        webView.webChromeClient = webChromeClient

        val index = File(pageBundle.contentsPath, "index.html")
        webView.loadUrl(Uri.fromFile(index).toString())
    }
}
