/*
 * Intercepts link clicks in a WebView and decides which links leave the page. Both
 * shouldOverrideUrlLoading overloads reduce the request to a URL string and pass it to handleUrl.
 * handleUrl tries video and audio extensions, web prefixes, "wt:" links and "mailto:" links in
 * that order. Returning true stops the WebView from loading the link; false lets it load the link
 * itself.
 */
package uk.co.lanbetro.core.modules.richcontent

import android.annotation.TargetApi
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.MailTo
import android.net.Uri
import android.os.Build
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

class PageWebViewClient(context: Context, private val activity: Activity) : WebViewClient() {

    private val context: Context

    init {
        // Only the application context is kept for starting intents, so each starts as a new
        // task; the activity is held separately for in-app "wt:" links.
        this.context = context.applicationContext
    }

    private fun supportAudioFormat(url: String): Boolean {
        val audioFormats = listOf("m4a", "aac", "mp3", "flac", "ogg", "wav")
        // This is a case-sensitive suffix test on the whole URL, so "a.MP3" or "a.mp3?x=1" do not
        // count as audio.
        return audioFormats.any { url.endsWith(".$it") }
    }

    private fun supportVideoFormat(url: String): Boolean {
        val videoFormats = listOf("mp4", "3gp")
        return videoFormats.any { url.endsWith(".$it") }
    }

    private fun showMedia(url: String, mimeType: String): Boolean {

        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(Uri.parse(url), mimeType)
            // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            return true

        } catch (e: Exception) {
            return false
        }
    }

    private fun showUrlInBrowser(url: String) {

        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    private fun showMailClient(url: String) {

        // handleUrl only calls this for URLs starting with "mailto:", which is the form
        // MailTo.parse requires.
        val mailTo = MailTo.parse(url)
        val to = mailTo.to
        val body = mailTo.body
        val subject = mailTo.subject
        val cc = mailTo.cc


        val emailIntent = Intent(Intent.ACTION_SEND)
        // The parsed "to" string is passed unchanged as a one-element array.
        emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(to))
        emailIntent.putExtra(Intent.EXTRA_TEXT, body)
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
        // When the link has no cc, the extra is stored as null.
        emailIntent.putExtra(Intent.EXTRA_CC, if (cc != null) arrayOf(cc) else null)
        emailIntent.type = "message/rfc822"
        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        try {
            context.startActivity(emailIntent)
        } catch (e: ActivityNotFoundException) {
            // no mail app: the link does nothing
        }
    }

    private fun handleUrl(url: String): Boolean {

        // check for inline media
        if (supportVideoFormat(url) && showMedia(url, "video/*")) {

            return true

        } else if (supportAudioFormat(url) && showMedia(url, "audio/*")) {

            return true

        } else if (url.startsWith("http") || url.startsWith("www")) {

            // http
            showUrlInBrowser(url)
            return true

        } else if (url.startsWith("wt:")) {

            // show wt content
            uk.co.lanbetro.core.utils.handleUrl(activity, url, null)
            return true

        } else if (url.startsWith("mailto:")) {

            // email
            showMailClient(url)
            return true

        } else {

            // Returning false here lets the WebView load the URL itself.
            return false
        }
    }

    /**
     * The platform calls this request-based overload on newer versions and the String overload
     * below on older ones. Both go through handleUrl, so the routing is the same either way.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {

        // With no URL there is nothing to route, so the WebView handles the request normally.
        if (request == null || request.url == null) return false

        val url = request.url.toString()
        return handleUrl(url)
    }

    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {

        if (url == null) return false

        return handleUrl(url)
    }
}
