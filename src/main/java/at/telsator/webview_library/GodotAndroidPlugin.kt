/*
 * Embeds a single Android WebView over the Godot view, fullscreens page video in a separate
 * window, and blocks touches from reaching Godot with a transparent overlay that removes itself
 * after a timeout. Godot calls the annotated methods, and each one does its view work inside
 * runOnUiThread, so the return value or signal can come before the view changes. Page events from
 * EmbeddedWebViewClient, fullscreen changes from EmbeddedChromeClient and the page's JavaScript
 * bridge all go back to Godot as the signals registered in getPluginSignals. The webView and
 * fullscreen fields are shared with the nested client classes, which read and clear them directly.
 */
package at.telsator.webview_library

import android.app.Activity
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.GodotPlugin
import org.godotengine.godot.plugin.SignalInfo
import org.godotengine.godot.plugin.UsedByGodot

class GodotAndroidPlugin(godot: Godot) : GodotPlugin(godot) {

    /**
     * The one embedded WebView: it is created on the first showWebViewEmbedded call, reused by
     * later calls and nulled only by deleteWebView.
     */
    private var webView: WebView? = null
    /**
     * Set by EmbeddedChromeClient.onShowCustomView while page video is fullscreen; a non-null
     * value makes that method turn down a second fullscreen request.
     */
    private var customView: View? = null
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null
    /**
     * Black window-level host of customView; non-null exactly while fullscreen is showing, which
     * exitFullscreenIfActiveInternal uses to decide whether to restore UI and emit a signal.
     */
    private var fullscreenContainer: FrameLayout? = null

    /**
     * Non-null means a touch blocker overlay is attached; addTouchBlocker then only resets the
     * timeout instead of adding another overlay.
     */
    private var touchBlockerFullscreen: View? = null
    /**
     * Main-looper handler used only for the touch blocker's auto-removal, so clearing all of its
     * callbacks cancels just those timeouts.
     */
    private val handler = Handler(Looper.getMainLooper())

    companion object {
        private const val TAG = "TouchBlocker"

        /**
         * Time before the touch blocker
         * is removed automatically.
         *
         * Always remember to remove the touch blocker manually
         * from inside the engine.
         */
        private const val TOUCH_BLOCKER_TIMEOUT_MS: Long = 3 * 60 * 1000
    }

    override fun getPluginName(): String {
        return "webview-library"
    }

    /**
     * Puts a blocker over the content as soon as the activity exists, so touches are consumed from
     * startup until Godot calls removeTouchBlocker or TOUCH_BLOCKER_TIMEOUT_MS (3 * 60 * 1000 =
     * 180000 ms) passes. A null activity skips the blocker entirely.
     */
    override fun onMainCreate(activity: Activity?): View? {
        if (activity == null)
            return super.onMainCreate(activity)

        // Temporarily block touches
        val tempBlocker = object : View(activity) {
            override fun onTouchEvent(event: MotionEvent): Boolean {
                Log.d(TAG, "Blocked touch event (fullscreen): ${event.action}")
                return true // consume -> input doesn't reach Godot
            }
        }
        tempBlocker.isClickable = true
        tempBlocker.setBackgroundColor(Color.TRANSPARENT)

        val params = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // Recording the view here lets addTouchBlocker see it as already active and lets
        // removeTouchBlockerInternal find it to detach.
        touchBlockerFullscreen = tempBlocker
        activity.addContentView(tempBlocker, params)
        Log.d(TAG, "Touch blocker fullscreen added")

        // Runs on the main looper, the same thread that adds and removes the view, so the field
        // needs no locking.
        handler.postDelayed({
            removeTouchBlockerInternal("timeout")
        }, TOUCH_BLOCKER_TIMEOUT_MS)

        return super.onMainCreate(activity)
    }


    /**
     * Adds the touch blocker, or resets its timeout if it is already active.
     */
    @UsedByGodot
    fun addTouchBlocker(timeoutMs: Int) {
        val activity = activity ?: return
        activity.runOnUiThread {
            // already active?
            if (touchBlockerFullscreen != null) {
                // Timeout-Reset
                handler.removeCallbacksAndMessages(null)
                // Clearing every pending callback first means only the newest timeout counts; for
                // example, a 3-minute blocker refreshed with 5000 is removed 5000 ms after the
                // refresh.
                handler.postDelayed({ removeTouchBlockerInternal("timeout") }, timeoutMs.toLong())
                Log.d(TAG, "Touch blocker timeout updated to ${timeoutMs}ms")
                return@runOnUiThread
            }

            // Read again inside the UI runnable because the activity can be gone by the time it
            // runs.
            val host = this@GodotAndroidPlugin.activity ?: return@runOnUiThread

            val view = object : View(host) {
                override fun onTouchEvent(event: MotionEvent): Boolean {
                    Log.d(TAG, "Blocked touch event (fullscreen): ${event.action}")
                    // Consume → Input kommt NICHT in Godot an
                    return true
                }
            }.apply {
                // clickable = true, damit onTouchEvent abgefeuert wird
                isClickable = true
                // volldurchsichtig, aber klickbar
                setBackgroundColor(Color.TRANSPARENT)
            }

            val params = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )

            touchBlockerFullscreen = view
            // Content views added later are drawn on top, so a blocker added after the WebView
            // also covers the WebView.
            host.addContentView(view, params)

            handler.postDelayed({
                removeTouchBlockerInternal("timeout")
            }, timeoutMs.toLong())

            Log.d(TAG, "Touch blocker fullscreen added (timeout=${timeoutMs}ms)")
        }
    }

    /**
     * Safe to call repeatedly: with no blocker it only nulls the field, clears timeouts and logs.
     * Called from the timeout runnable or runOnUiThread, so it always touches views on the main
     * thread.
     */
    private fun removeTouchBlockerInternal(reason: String) {
        touchBlockerFullscreen?.let { v ->
            (v.parent as? ViewGroup)?.removeView(v)
        }
        touchBlockerFullscreen = null
        // Also cancels the pending timeout when removal came from GDScript, so an old timer cannot
        // fire against a later blocker.
        handler.removeCallbacksAndMessages(null)
        Log.d(TAG, "Touch blocker removed by $reason")
    }

    /**
     * Remove the touch blocker from GDScript.
     */
    @UsedByGodot
    fun removeTouchBlocker() {
        // Without an activity the call does nothing and the blocker stays until its timeout.
        val activity = activity ?: return
        activity.runOnUiThread {
            removeTouchBlockerInternal("GDScript")
        }
    }

    /**
     * Signals:
     * - webview_error_received(errorMessage: String),
     * - webview_finished_loading(url:Result: String),
     * - webview_started_loading(),
     * - webview_position_set(Pixel-Coords: Int, Pixel-Coords:Int),
     * - webview_entered_fullscreen(), webview_exited_fullscreen(),
     * - webview_deleted()
     * - webview_video_ended()
     */
    override fun getPluginSignals(): MutableSet<SignalInfo> {
        // Every name used in an emitSignal call in this class is registered here, each with
        // argument classes in the order the emit passes its values.
        val signals: MutableSet<SignalInfo> = mutableSetOf()
        signals.add(SignalInfo("webview_error_received", String::class.java))
        // Ints are registered by their boxed class because emitSignal takes its arguments as
        // objects, so a status code arrives as Integer.
        signals.add(SignalInfo("webview_http_error_received", Int::class.javaObjectType, String::class.java))
        signals.add(SignalInfo("webview_ssl_error_received", String::class.java))
        signals.add(SignalInfo("webview_finished_loading", String::class.java))
        signals.add(SignalInfo("webview_started_loading"))
        signals.add(SignalInfo("webview_position_set", Int::class.javaObjectType, Int::class.javaObjectType))
        signals.add(SignalInfo("webview_entered_fullscreen"))
        signals.add(SignalInfo("webview_exited_fullscreen"))
        signals.add(SignalInfo("webview_deleted"))
        signals.add(SignalInfo("webview_video_ended"))

        return signals
    }

    /**
     * Parameters:
     * - urlOrHtml: String,
     * - controlX: Int,
     * - controlY: Int,
     * - controlWidth: Int,
     * - controlHeight: Int,
     * - isHtml: Boolean = false,
     * - baseUrlStr: String = "",
     * - backToPortrait: Boolean = true  (orientation after leaving fullscreen: portrait if true, landscape otherwise)
     */
    @UsedByGodot
    fun showWebViewEmbedded(
        urlOrHtml: String,
        controlX: Int,
        controlY: Int,
        controlWidth: Int,
        controlHeight: Int,
        isHtml: Boolean = false,
        baseUrlStr: String = "",
        backToPortrait: Boolean = true
    ) : Int {
        // Returns 1 only when there is no activity; 0 means the load was queued on the UI thread,
        // not that the page loaded.
        val activity = activity ?: return 1 // no activity == 1

        activity.runOnUiThread {
            // Settings and clients are set once at creation, so backToPortrait passed on later
            // calls reaches the existing chrome client only through the assignment below.
            if (webView == null) {
                webView = WebView(activity).apply {
                    settings.javaScriptEnabled = true
                    // Pages reach the bridge as window.AndroidBridge, and it can call onVideoEnded
                    // only while JavaScript is on.
                    addJavascriptInterface(JavascriptBridge(activity, this@GodotAndroidPlugin), "AndroidBridge")
                    settings.mediaPlaybackRequiresUserGesture = false
                    settings.domStorageEnabled = true

                    settings.useWideViewPort = true
                    settings.loadWithOverviewMode = true
                    settings.setSupportZoom(true)
                    settings.builtInZoomControls = false
                    settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL

                    setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY)
                    setBackgroundColor(Color.TRANSPARENT) // if there is a transparent HTML page
                    webViewClient = EmbeddedWebViewClient(this@GodotAndroidPlugin, this)
                    webChromeClient = EmbeddedChromeClient(activity, this@GodotAndroidPlugin, backToPortrait)
                }

                // The FrameLayout.LayoutParams given here are what the later cast relies on when
                // margins are applied.
                activity.addContentView(
                    webView,
                    FrameLayout.LayoutParams(controlWidth, controlHeight)
                )
            }
            (webView!!.webChromeClient as EmbeddedChromeClient).backToPortrait = backToPortrait

            // With isHtml, urlOrHtml is the markup itself and baseUrlStr sets the origin for its
            // relative links; otherwise urlOrHtml is loaded as a URL.
            if (isHtml) {
                webView!!.loadDataWithBaseURL(baseUrlStr, urlOrHtml, "text/html", "utf-8", null)
            } else {
                webView!!.loadUrl(urlOrHtml)
            }

            // Placement uses margins: controlX 100 and controlY 200 put the top-left corner 100 px
            // from the left and 200 px from the top of the content area.
            val layoutParams = webView!!.layoutParams as FrameLayout.LayoutParams

            layoutParams.width = controlWidth
            layoutParams.height = controlHeight
            layoutParams.leftMargin = controlX
            layoutParams.topMargin = controlY

            webView!!.layoutParams = layoutParams

            webView!!.requestLayout()
        }
        return 0 // success == 0
    }

    @UsedByGodot
    fun setWebViewVisible(isVisible: Boolean) {
        val activity = activity ?: return

        activity.runOnUiThread {
            // GONE rather than INVISIBLE also drops the view from layout, and the page keeps its
            // state.
            webView?.visibility = if (isVisible) View.VISIBLE else View.GONE
        }
    }

    /**
     * Leaves fullscreen the same way onHideCustomView does, but only if it is showing; without an
     * activity it does nothing. If no EmbeddedChromeClient is found, it restores system UI flags
     * to 0 and portrait orientation.
     */
    private fun exitFullscreenIfActiveInternal() {
        val act = activity ?: return
        val wm = act.getSystemService(Activity.WINDOW_SERVICE) as WindowManager
        val wasActive = fullscreenContainer != null

        // removeView throws when the container is not attached; the exception is ignored so the
        // fields below still get cleared.
        try {
            fullscreenContainer?.let { wm.removeView(it) }
        } catch (_: Exception) {}

        fullscreenContainer = null
        customView = null

        if (wasActive) {
            val chromeClient = webView?.webChromeClient as? EmbeddedChromeClient
            val decorView = act.window.decorView
            decorView.systemUiVisibility = chromeClient?.originalSystemUiVisibility ?: 0
            // Only an explicit false gives landscape; true or a missing client gives portrait.
            act.requestedOrientation = if (chromeClient?.backToPortrait == false)
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        // Tells the WebView its fullscreen view is gone, even when no container was showing, so
        // the page can leave its fullscreen state.
        customViewCallback?.onCustomViewHidden()
        customViewCallback = null

        if (wasActive) {
            emitSignal("webview_exited_fullscreen")
        }
    }

    /**
     * Removes the WebView and releases its resources.
     */
    @UsedByGodot
    fun deleteWebView(): Int {
        // Leaves fullscreen first so the window-level container and its callback are released
        // before the WebView is destroyed.
        val activity = activity ?: return 1

        activity.runOnUiThread {
            exitFullscreenIfActiveInternal()

            webView?.let { w ->
                (w.parent as? ViewGroup)?.removeView(w)

                // A plain WebViewClient replaces EmbeddedWebViewClient so the about:blank load
                // below sends no loading signals to Godot.
                w.webChromeClient = null
                w.webViewClient = WebViewClient()

                w.stopLoading()
                w.loadUrl("about:blank")
                w.removeAllViews()

                // destroy comes last, after the view is detached and its loads stopped; after it,
                // the instance cannot be reused, which is why the field is nulled.
                w.destroy()
            }
            webView = null

            emitSignal("webview_deleted")
        }
        return 0
    }

    @UsedByGodot
    fun setSizePx(pxWidth: Int, pxHeight: Int) {
        val activity = activity ?: return

        activity.runOnUiThread {
            // Does nothing when no WebView exists; the size is not kept for a later one.
            webView?.let { wv ->
                val params = wv.layoutParams
                    ?: FrameLayout.LayoutParams(0, 0)

                // A 0 means fill the parent: setSizePx(0, 400) gives MATCH_PARENT width and 400 px
                // height.
                val finalWidth = if (pxWidth == 0) ViewGroup.LayoutParams.MATCH_PARENT else pxWidth
                val finalHeight = if (pxHeight == 0) ViewGroup.LayoutParams.MATCH_PARENT else pxHeight

                params.width = finalWidth
                params.height = finalHeight

                wv.layoutParams = params
                wv.requestLayout()
            }
        }
    }

    @UsedByGodot
    fun setPositionPxy(pX: Int, pY: Int) {
        // Setting x and y moves the drawn view without changing its margins; without an activity
        // the move is skipped.
        activity?.runOnUiThread {
            webView?.let { wv ->
                wv.x = pX.toFloat()
                wv.y = pY.toFloat()
            }
        }
        // Emitted on the calling thread, right after the move is queued and whether or not a
        // WebView exists, so the signal does not confirm the move.
        emitSignal("webview_position_set", pX, pY)
    }

    private class JavascriptBridge(
        private val activity: Activity?,
        private val plugin: GodotAndroidPlugin
    ) {
        @JavascriptInterface
        fun onVideoEnded() {
            // The WebView calls bridge methods on its own background thread, so the signal is sent
            // from the UI thread.
            activity?.runOnUiThread {
                plugin.emitSignal("webview_video_ended")
            }
        }
    }

    /**
     * Passes page load events to Godot; embeddedView is kept to read the current URL when a
     * callback gives none.
     */
    private class EmbeddedWebViewClient(
        private val plugin: GodotAndroidPlugin,
        private val embeddedView: WebView
    ): WebViewClient() {

        override fun onPageStarted(view: android.webkit.WebView?, url: String?, favicon: android.graphics.Bitmap?) {
            plugin.emitSignal("webview_started_loading")
        }

        override fun onPageFinished(view: android.webkit.WebView?, finishedUrl: String?) {
            // A null finishedUrl is replaced by the WebView's current URL, which can itself be
            // null.
            val effectiveUrl = finishedUrl ?: embeddedView.url
            // Emit namely the real URL
            plugin.emitSignal("webview_finished_loading", effectiveUrl)
        }

        override fun onReceivedError(
            view: android.webkit.WebView?,
            request: android.webkit.WebResourceRequest?,
            error: android.webkit.WebResourceError?
        ) {
            super.onReceivedError(view, request, error)
            // This fires for any failed request, subresources included; a null error is sent as
            // the text "null" because toString is called on the null.
            plugin.emitSignal("webview_error_received", error?.description.toString())
            Log.e("WebViewError", "Error loading URL: ${error?.description.toString()}")
        }

        override fun onReceivedHttpError(
            view: android.webkit.WebView?,
            request: android.webkit.WebResourceRequest?,
            errorResponse: android.webkit.WebResourceResponse?
        ) {
            // Only main-frame responses are sent, so failing images or scripts do not raise this
            // signal; missing values become -1 and an empty string.
            if (request?.isForMainFrame == true) {
                plugin.emitSignal(
                    "webview_http_error_received",
                    errorResponse?.statusCode ?: -1,
                    errorResponse?.reasonPhrase ?: ""
                )
            }
        }

        override fun onReceivedSslError(
            view: android.webkit.WebView?,
            handler: android.webkit.SslErrorHandler?,
            error: android.net.http.SslError?
        ) {
            // cancel stops the load instead of going on past the certificate error; a null error
            // is sent as "null".
            plugin.emitSignal("webview_ssl_error_received", error.toString())
            handler?.cancel()
        }
    }

    /**
     * Handles page fullscreen video and permission requests; backToPortrait is updated by each
     * showWebViewEmbedded call, and fullscreen state lives in the plugin's fields.
     */
    private class EmbeddedChromeClient(
        private val activity: Activity?,
        private val plugin: GodotAndroidPlugin,
        var backToPortrait: Boolean
    ) : WebChromeClient() {

        /**
         * System UI flags saved on entering fullscreen and put back on exit, by this class or by
         * exitFullscreenIfActiveInternal.
         */
        var originalSystemUiVisibility: Int = 0

        override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
            val act = activity ?: return

            // Only one fullscreen view at a time; a second request is refused by reporting it
            // hidden right away.
            if (plugin.customView != null) {
                callback?.onCustomViewHidden()
                return
            }

            plugin.customView = view
            plugin.customViewCallback = callback

            // Container für Fullscreen-Video bauen
            plugin.fullscreenContainer = FrameLayout(act).apply {
                setBackgroundColor(Color.BLACK)
                addView(
                    plugin.customView,
                    FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                    )
                )
            }

            val decorView = act.window.decorView
            // Saved before the immersive flags are set, so the exit restores what the app had, not
            // the fullscreen flags.
            originalSystemUiVisibility = decorView.systemUiVisibility
            decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                )

            val wm = act.getSystemService(Activity.WINDOW_SERVICE) as WindowManager
            // A panel window from the activity's own WindowManager sits over the whole activity
            // window, Godot view and WebView included, with FLAG_FULLSCREEN hiding the status bar.
            val params = WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                PixelFormat.TRANSLUCENT
            )
            wm.addView(plugin.fullscreenContainer, params)

            // Lets the sensor rotate the screen freely while the video is fullscreen; leaving
            // fullscreen sets a fixed orientation again.
            act.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR

            plugin.emitSignal("webview_entered_fullscreen")
        }

        /**
         * Unlike exitFullscreenIfActiveInternal, this always restores UI and emits the signal,
         * even if no container was showing.
         */
        override fun onHideCustomView() {
            val act = activity ?: return

            val wm = act.getSystemService(Activity.WINDOW_SERVICE) as WindowManager
            try {
                plugin.fullscreenContainer?.let { wm.removeView(it) }
            } catch (_: Exception) {}

            plugin.fullscreenContainer = null
            plugin.customView = null

            val decorView = act.window.decorView
            decorView.systemUiVisibility = originalSystemUiVisibility

            if(this.backToPortrait) {
                act.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }else {
                act.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            }

            // Calling the saved callback tells the WebView that fullscreen has ended.
            plugin.customViewCallback?.onCustomViewHidden()
            plugin.customViewCallback = null

            plugin.emitSignal("webview_exited_fullscreen")
        }

        /**
         * A null request returns without answering. A request for camera and protected media is
         * answered with protected media alone.
         */
        override fun onPermissionRequest(request: PermissionRequest?) {
            // Protected media (DRM video) only: camera, microphone and MIDI are not the page's to take unasked
            val granted = request?.resources?.filter { it == PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID } ?: return
            // When nothing is left after filtering, as for a microphone-only request, the whole
            // request is denied instead of granting an empty set.
            if (granted.isEmpty()) request.deny() else request.grant(granted.toTypedArray())
        }
    }
}
