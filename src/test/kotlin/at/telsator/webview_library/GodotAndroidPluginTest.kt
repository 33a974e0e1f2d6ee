/*
 * Tests GodotAndroidPlugin under Robolectric by building one resumed Activity, a Godot around it
 * and a plugin on that Godot. Each test calls plugin methods or fires the WebView's client
 * callbacks by hand. It then checks the children of the activity's content frame, the activity's
 * orientation and system UI flags, and the signals Godot recorded in order. The plugin is built
 * directly rather than through startPlugins, so its onMainCreate has not run and the content frame
 * starts empty unless a test adds something. JUnit builds a new instance for each test, so every
 * test gets fresh fields.
 */
package at.telsator.webview_library

import android.app.Activity
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import java.io.File
import java.time.Duration
import org.godotengine.godot.Godot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GodotAndroidPluginTest {

    /**
     * setup() takes the activity through create, start and resume, so the android.R.id.content
     * frame exists before the plugin touches it.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val godot = Godot(activity)
    private val plugin = GodotAndroidPlugin(godot)
    private val content = activity.findViewById<ViewGroup>(android.R.id.content)!!

    /**
     * Moves the paused main-looper clock forward and runs every delayed task now due; with a 1000
     * ms task, advance(999) leaves it pending and a further advance(1) runs it.
     */
    private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Keeps only the argument lists of signals with this name, in emission order, so the result's
     * size counts how often it was emitted.
     */
    private fun signal(name: String) = godot.receivedSignals.filter { it.first == name }.map { it.second }

    /**
     * Embeds URL at margins 10,20 with size 300x400 and returns the content frame's last child,
     * which holds only while the WebView is the most recently added view.
     */
    private fun showPage(backToPortrait: Boolean = true): WebView {
        plugin.showWebViewEmbedded(URL, 10, 20, 300, 400, false, "", backToPortrait)
        return content.getChildAt(content.childCount - 1) as WebView
    }

    /**
     * Returns whether the view consumed an ACTION_DOWN at (1,1); the tests treat true as proof
     * that the view swallows touches.
     */
    private fun blocksTouches(view: View) =
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))

    /**
     * The mainFrame flag decides whether the plugin treats the request as the main page's, and
     * pageEventsReachTheGame checks both cases.
     */
    private fun request(mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(URL)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Counts onCustomViewHidden calls, so a test can check that the plugin released a fullscreen
     * view exactly once.
     */
    private class Callback : WebChromeClient.CustomViewCallback {
        var hidden = 0
        override fun onCustomViewHidden() { hidden++ }
    }

    @Test
    fun registersFromManifestAndBlocksTouchesAtStart() {
        val game = Godot(activity)
        // Reads the real manifest, so the plugin's name and class come from its meta-data, and
        // onMainCreate runs with the activity.
        game.startPlugins(File("src/main/AndroidManifest.xml"))

        val registered = game.getPlugin("webview-library") as GodotAndroidPlugin
        // Converting to a set drops duplicates, so this checks that the plugin declares ten
        // distinct signal names.
        assertEquals(10, registered.getPluginSignals().map { it.name }.toSet().size)
        // The only child is the startup touch blocker that onMainCreate added.
        assertEquals(1, content.childCount)
        assertTrue(blocksTouches(content.getChildAt(0)))
    }

    @Test
    fun startupBlockerGoesAfterThreeMinutesAndNeedsAnActivity() {
        // Without an activity, onMainCreate adds nothing.
        plugin.onMainCreate(null)
        assertEquals(0, content.childCount)

        plugin.onMainCreate(activity)
        assertTrue(blocksTouches(content.getChildAt(0)))
        // 3*60*1000-1 = 179999 ms, one short of the timeout, so the blocker must still be there;
        // the next millisecond reaches 180000 and removes it.
        advance(3 * 60 * 1000 - 1)
        assertEquals(1, content.childCount)
        advance(1)
        assertEquals(0, content.childCount)
    }

    @Test
    fun addTouchBlockerRestartsItsTimeoutWithoutASecondView() {
        plugin.addTouchBlocker(1000)
        assertTrue(blocksTouches(content.getChildAt(0)))
        advance(500)
        // A second call at 500 ms reuses the existing view and reschedules its removal to 1500 ms
        // instead of 1000 ms, so 999 more ms still find it.
        plugin.addTouchBlocker(1000)
        assertEquals(1, content.childCount)
        advance(999)
        assertEquals(1, content.childCount)
        advance(1)
        assertEquals(0, content.childCount)
    }

    @Test
    fun removeTouchBlockerRemovesItAtOnceAndIsHarmlessWithoutOne() {
        // Called first with no blocker present, which must not throw.
        plugin.removeTouchBlocker()
        plugin.addTouchBlocker(60_000)
        plugin.removeTouchBlocker()
        assertEquals(0, content.childCount)
    }

    @Test
    fun showWebViewEmbeddedLaysOneWebViewAndLoadsUrlOrHtml() {
        // A return value of 0 means the page was shown.
        assertEquals(0, plugin.showWebViewEmbedded(URL, 10, 20, 300, 400, false, "", true))
        val webView = content.getChildAt(0) as WebView
        val params = webView.layoutParams as FrameLayout.LayoutParams
        assertEquals(listOf(10, 20, 300, 400), listOf(params.leftMargin, params.topMargin, params.width, params.height))
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        // "AndroidBridge" is the name under which page script reaches the plugin;
        // videoEndFromThePageSignals calls through it.
        assertNotNull(shadowOf(webView).getJavascriptInterface("AndroidBridge"))
        assertEquals(URL, shadowOf(webView).lastLoadedUrl)

        // With the HTML flag set, the string is loaded as data against the base URL, and the
        // existing WebView is reused rather than a second one added.
        assertEquals(0, plugin.showWebViewEmbedded("<p>hi</p>", 0, 0, 10, 10, true, URL, true))
        assertEquals(1, content.childCount)
        val html = shadowOf(webView).lastLoadDataWithBaseURL
        assertEquals(listOf(URL, "<p>hi</p>"), listOf(html.baseUrl, html.data))
    }

    @Test
    fun showAndDeleteReturnOneWithoutAnActivity() {
        // Godot(null) gives the plugin no activity, so both calls report failure with 1.
        val noGame = GodotAndroidPlugin(Godot(null))
        assertEquals(1, noGame.showWebViewEmbedded(URL, 0, 0, 1, 1, false, "", true))
        assertEquals(1, noGame.deleteWebView())
    }

    @Test
    fun setWebViewVisibleShowsOrHidesIt() {
        val webView = showPage()
        plugin.setWebViewVisible(false)
        assertEquals(View.GONE, webView.visibility)
        plugin.setWebViewVisible(true)
        assertEquals(View.VISIBLE, webView.visibility)
    }

    @Test
    fun setSizePxResizesWithZeroAsFillParent() {
        val webView = showPage()
        // A width of 0 turns into MATCH_PARENT, while other values are kept as pixels.
        plugin.setSizePx(0, 200)
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, webView.layoutParams.width)
        assertEquals(200, webView.layoutParams.height)
    }

    @Test
    fun setPositionPxyMovesItAndSignals() {
        val webView = showPage()
        plugin.setPositionPxy(5, 6)
        assertEquals(listOf(5f, 6f), listOf(webView.x, webView.y))
        // The signal carries Int arguments even though the view's x and y are floats.
        assertEquals(listOf(listOf<Any>(5, 6)), signal("webview_position_set"))
    }

    @Test
    fun deleteWebViewRemovesAndDestroysIt() {
        val webView = showPage()
        // Sets landscape and hidden navigation first, so the later checks show that deleting
        // outside fullscreen leaves both unchanged.
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        assertEquals(0, plugin.deleteWebView())
        assertNull(webView.parent)
        assertTrue(shadowOf(webView).wasDestroyCalled())
        assertEquals(1, signal("webview_deleted").size)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, activity.window.decorView.systemUiVisibility)
    }

    @Test
    fun pageEventsReachTheGame() {
        val webView = showPage()
        val client = shadowOf(webView).webViewClient
        // Robolectric's WebView loads nothing, so the client's callbacks are fired directly.
        client.onPageStarted(webView, URL, null)
        // Null is passed as the URL, yet the finished signal must carry URL, so the plugin does
        // not take the URL from this argument.
        client.onPageFinished(webView, null)
        client.onReceivedError(webView, request(true), object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        })
        val response = WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null)
        // A sub-frame HTTP error must not signal; only the main-frame one on the next line does.
        client.onReceivedHttpError(webView, request(false), response)
        client.onReceivedHttpError(webView, request(true), response)

        assertEquals(1, signal("webview_started_loading").size)
        assertEquals(listOf(listOf(URL)), signal("webview_finished_loading"))
        assertEquals(listOf(listOf("net::ERR_NAME_NOT_RESOLVED")), signal("webview_error_received"))
        assertEquals(listOf(listOf<Any>(404, "Not Found")), signal("webview_http_error_received"))
    }

    @Test
    fun sslErrorSignalsAndCancelsTheLoad() {
        val webView = showPage()
        var cancelled = false
        val handler = object : SslErrorHandler() {
            override fun cancel() { cancelled = true }
        }
        // The certificate's fields are arbitrary; the expected signal argument is the error's
        // toString().
        val error = SslError(SslError.SSL_UNTRUSTED, SslCertificate("a", "b", "c", "d"), URL)
        shadowOf(webView).webViewClient.onReceivedSslError(webView, handler, error)
        // The plugin must cancel the load rather than proceed past the SSL error.
        assertTrue(cancelled)
        assertEquals(listOf(listOf(error.toString())), signal("webview_ssl_error_received"))
    }

    @Test
    fun fullscreenVideoEntersRefusesASecondAndLeavesToPortrait() {
        val chrome = shadowOf(showPage()).webChromeClient
        val decor = activity.window.decorView
        val video = View(activity)
        val callback = Callback()
        // Entering fullscreen wraps the video in a black, full-height panel, hides navigation,
        // allows any sensor orientation and signals once.
        chrome.onShowCustomView(video, callback)

        val panel = video.parent as View
        assertEquals(Color.BLACK, (panel.background as ColorDrawable).color)
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, panel.layoutParams.height)
        assertTrue(decor.systemUiVisibility and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION != 0)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, activity.requestedOrientation)
        assertEquals(1, signal("webview_entered_fullscreen").size)

        val second = Callback()
        // A second request while already fullscreen is refused: its callback is hidden at once and
        // no further signal is emitted.
        chrome.onShowCustomView(View(activity), second)
        assertEquals(1, second.hidden)
        assertEquals(1, signal("webview_entered_fullscreen").size)

        // Leaving fullscreen resets the UI flags to 0 and, because showPage defaults
        // backToPortrait to true, requests portrait; it also releases the first callback.
        chrome.onHideCustomView()
        assertEquals(0, decor.systemUiVisibility)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        assertEquals(1, callback.hidden)
        assertEquals(1, signal("webview_exited_fullscreen").size)
    }

    @Test
    fun fullscreenLeavesToLandscapeWhenNotBackToPortrait() {
        val chrome = shadowOf(showPage(backToPortrait = false)).webChromeClient
        chrome.onShowCustomView(View(activity), Callback())
        chrome.onHideCustomView()
        // With backToPortrait false, leaving fullscreen requests landscape instead.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
    }

    @Test
    fun deleteWebViewLeavesFullscreenFirst() {
        val chrome = shadowOf(showPage(backToPortrait = false)).webChromeClient
        val callback = Callback()
        // LOW_PROFILE is set before entering, so the check after deletion shows that this earlier
        // value is back.
        activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LOW_PROFILE
        chrome.onShowCustomView(View(activity), callback)
        plugin.deleteWebView()
        assertEquals(1, callback.hidden)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        assertEquals(View.SYSTEM_UI_FLAG_LOW_PROFILE, activity.window.decorView.systemUiVisibility)
        // Deletion must emit the fullscreen exit before webview_deleted.
        assertEquals(listOf("webview_exited_fullscreen", "webview_deleted"),
            godot.receivedSignals.map { it.first }.takeLast(2))
    }

    @Test
    fun protectedMediaIsGrantedAndCameraOrMicrophoneDenied() {
        var granted: List<String>? = null
        var denied = false
        // Builds a request that records what was granted or whether it was denied.
        fun request(vararg asked: String) = object : PermissionRequest() {
            override fun getOrigin() = Uri.parse(URL)
            override fun getResources() = arrayOf(*asked)
            override fun grant(resources: Array<out String>) { granted = resources.toList() }
            override fun deny() { denied = true }
        }
        val chrome = shadowOf(showPage()).webChromeClient
        // A mixed request gets only protected media granted; the camera part is dropped.
        chrome.onPermissionRequest(request(PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID, PermissionRequest.RESOURCE_VIDEO_CAPTURE))
        assertEquals(listOf(PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID), granted)
        granted = null
        // A request for only camera and microphone is denied and nothing is granted.
        chrome.onPermissionRequest(request(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE))
        assertNull(granted)
        assertTrue(denied)
    }

    @Test
    fun videoEndFromThePageSignals() {
        val bridge = shadowOf(showPage()).getJavascriptInterface("AndroidBridge")
        // Reflection calls onVideoEnded by name, the same way page script would through the
        // bridge, because the test cannot see the bridge's type.
        bridge.javaClass.getMethod("onVideoEnded").invoke(bridge)
        assertEquals(1, signal("webview_video_ended").size)
    }

    private companion object {
        const val URL = "https://example.com/"
    }
}
