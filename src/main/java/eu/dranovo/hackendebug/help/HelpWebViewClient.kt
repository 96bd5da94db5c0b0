/*
 * Intercepts link taps in the help WebView. Two fixed URLs are handed to the system as ACTION_VIEW
 * intents and open outside the page, while every other URL gets the default WebViewClient
 * handling.
 */
package eu.dranovo.hackendebug.help

import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Controls web view behavior
 */
class HelpWebViewClient : WebViewClient() {
    val devOptionsUrl = "https://developer.android.com/studio/debug/dev-options"
    val connectWatchUrl = "https://blog.example/blog/android/bugjaeger/sideload-apk-files/connect-watch"

    @Suppress("OVERRIDE_DEPRECATION")
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {

        var updateUrl = url
        // Only an exact string match is rerouted. Returning true stops the WebView from loading
        // the URL, even when starting the activity failed.
        if (updateUrl.equals(devOptionsUrl) || updateUrl.equals(connectWatchUrl)) {
            // Reroute to a new intent to open an external web browser
            try {
                val myIntent = Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl!!))
                view?.context?.startActivity(myIntent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return true;

        } else {
            return super.shouldOverrideUrlLoading(view, url)
        }
    }


}
