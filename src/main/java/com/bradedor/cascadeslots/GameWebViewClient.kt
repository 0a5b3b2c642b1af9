package com.bradedor.cascadeslots

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView

import androidx.webkit.WebResourceErrorCompat
import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewClientCompat

/**
 * Intercepts navigations inside the in-app WebView.
 *
 * Origin policy:
 *  - [LOCAL_HOST]  -> served from the APK assets through the
 *    [WebViewAssetLoader] (see [LOCAL_URL]).
 *  - [REMOTE_HOST] -> remote game, loaded normally.
 *  - Anything else -> blocked.
 *
 * Fallback policy:
 *  - If the main frame returns an HTTP error (status >= 400) or fails at
 *    the network layer, [onRemoteFailed] is invoked once on the view's
 *    thread so the activity can reload the bundled local game.
 */
class GameWebViewClient(
    private val assetLoader: WebViewAssetLoader,
    private val onRemoteFailed: () -> Unit,
) : WebViewClientCompat() {

    /**
     * Set both here and by the activity; once true, later main-frame errors no longer trigger the
     * fallback.
     */
    @Volatile
    var localOnly: Boolean = false

    /**
     * Returning null lets the WebView fetch every host except the asset host itself.
     */
    override fun shouldInterceptRequest(
        view: WebView,
        request: WebResourceRequest,
    ): WebResourceResponse? {
        if (request.url.host == LOCAL_HOST) {
            return assetLoader.shouldInterceptRequest(request.url)
        }
        return null
    }

    override fun shouldOverrideUrlLoading(
        view: WebView,
        request: WebResourceRequest,
    ): Boolean {
        // Hosts must match exactly, so subdomains of either host are blocked. Only navigations
        // come through here, not subresource requests.
        return when (request.url.host) {
            null -> true                     // no host -> block
            LOCAL_HOST -> false              // WebViewAssetLoader handles
            REMOTE_HOST -> false             // load normally
            else -> true                     // block unknown hosts
        }
    }

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceErrorCompat,
    ) {
        // A failed subresource, such as one image, leaves the running game in place.
        if (request.isForMainFrame) {
            fallback(view)
        }
    }

    override fun onReceivedHttpError(
        view: WebView,
        request: WebResourceRequest,
        errorResponse: WebResourceResponse,
    ) {
        // Redirects and other statuses below 400 are not errors here.
        if (request.isForMainFrame && errorResponse.statusCode >= 400) {
            fallback(view)
        }
    }

    private fun fallback(view: WebView) {
        if (localOnly) {
            // Already loading the local bundle; don't loop.
            return
        }
        // Set before posting, so a second error that arrives before the posted callback runs does
        // not queue another reload.
        localOnly = true
        // Posted rather than called directly, so the new URL loads outside the error callback.
        view.post { onRemoteFailed() }
    }

    companion object {
        const val LOCAL_HOST = "appassets.androidplatform.net"
        const val LOCAL_URL = "https://appassets.androidplatform.net/assets/game/index.html"
        const val REMOTE_HOST = "gameserver.example"
        const val REMOTE_URL = "https://gameserver.example/game/"
    }
}
