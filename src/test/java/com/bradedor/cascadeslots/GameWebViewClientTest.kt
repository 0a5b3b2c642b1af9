/*
 * Robolectric tests drive GameWebViewClient's callbacks directly with hand-built requests, errors
 * and responses, using the WebView of a freshly launched online MainActivity. They pin down when a
 * main-frame failure swaps the remote game for the bundled local copy, and that this happens only
 * once. They also check that the local URL is answered from the app's assets and which hosts
 * navigation may stay on. Fallback loads are checked only after idling the main looper, because
 * the local URL is not loaded until the looper runs.
 */
package com.bradedor.cascadeslots

import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebViewClient

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GameWebViewClientTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own launched activity and
     * client, with the remote game loaded and no fallback done yet.
     */
    private val view = launch(online = true).gameView
    private val client = shadowOf(view).webViewClient as GameWebViewClient
    private val networkError = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "offline"
    }

    /**
     * Minimal GET request in which only the URL and the main-frame flag vary between tests.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Response with the given status and no body; the tests only vary the code.
     */
    private fun status(code: Int) = WebResourceResponse("text/html", "utf-8", code, "Status", emptyMap(), null)

    private fun loadedAfterIdle(): String? {
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(view).lastLoadedUrl
    }

    @Test
    fun mainFrameNetworkErrorFallsBackToLocalOnce() {
        client.onReceivedError(view, request(GameWebViewClient.REMOTE_URL), networkError)
        // Right after the error the remote URL is still the last one loaded; the local load
        // appears only once the main looper has run.
        assertEquals(GameWebViewClient.REMOTE_URL, shadowOf(view).lastLoadedUrl)
        assertEquals(GameWebViewClient.LOCAL_URL, loadedAfterIdle())

        // Resets the recorded URL so that a second fallback would show. Errors for the local page
        // itself, whether network or HTTP 500, must leave it at about:blank.
        view.loadUrl("about:blank")
        client.onReceivedError(view, request(GameWebViewClient.LOCAL_URL), networkError)
        client.onReceivedHttpError(view, request(GameWebViewClient.LOCAL_URL), status(500))
        assertEquals("about:blank", loadedAfterIdle())
    }

    @Test
    fun mainFrameHttpErrorFallsBackToLocal() {
        client.onReceivedHttpError(view, request(GameWebViewClient.REMOTE_URL), status(400))
        assertEquals(GameWebViewClient.LOCAL_URL, loadedAfterIdle())
    }

    @Test
    fun subresourceErrorsAndLowStatusesKeepRemoteGame() {
        // A failing image is not the main frame, so neither its network error nor its 404 may
        // trigger fallback. A 200 on the main frame is not an error either.
        val image = request(GameWebViewClient.REMOTE_URL + "logo.png", mainFrame = false)
        client.onReceivedError(view, image, networkError)
        client.onReceivedHttpError(view, image, status(404))
        client.onReceivedHttpError(view, request(GameWebViewClient.REMOTE_URL), status(200))
        assertEquals(GameWebViewClient.REMOTE_URL, loadedAfterIdle())
    }

    @Test
    fun localUrlIsServedFromAssets() {
        val response = client.shouldInterceptRequest(view, request(GameWebViewClient.LOCAL_URL))!!
        val page = RuntimeEnvironment.getApplication().assets.open("game/index.html").readBytes()
        assertEquals("text/html", response.mimeType)
        assertTrue(page.contentEquals(response.data.readBytes()))
        // Only the local URL is intercepted; a remote request gets null, so the WebView fetches it
        // itself.
        assertNull(client.shouldInterceptRequest(view, request(GameWebViewClient.REMOTE_URL)))
    }

    @Test
    fun navigationIsLimitedToGameAndAssetHosts() {
        // False keeps navigation inside the WebView. The local URL and paths on the game host
        // stay, while another host, a subdomain of the game host and about:blank all return true.
        // The subdomain case shows the host must match exactly, not by suffix.
        assertFalse(client.shouldOverrideUrlLoading(view, request(GameWebViewClient.LOCAL_URL)))
        assertFalse(client.shouldOverrideUrlLoading(view, request("https://gameserver.example/level/2")))
        assertTrue(client.shouldOverrideUrlLoading(view, request("https://other.example/")))
        assertTrue(client.shouldOverrideUrlLoading(view, request("https://cdn.gameserver.example/")))
        assertTrue(client.shouldOverrideUrlLoading(view, request("about:blank")))
    }
}
