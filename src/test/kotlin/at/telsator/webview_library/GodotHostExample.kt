package at.telsator.webview_library

import android.app.Activity
import android.view.ViewGroup
import android.webkit.WebView
import java.io.File
import org.godotengine.godot.Godot
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start: one short game that reaches the plugin as a Godot game does, and prints every signal it receives.
 * Run it with `mvn -q test -Dtest=GodotHostExample`.
 */
@RunWith(RobolectricTestRunner::class)
class GodotHostExample {

    @Test
    fun playOneShortGame() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val godot = Godot(activity)
        godot.startPlugins(File("src/main/AndroidManifest.xml"))

        // Engine.get_singleton("webview-library")
        val webview = godot.getPlugin("webview-library") as GodotAndroidPlugin
        webview.removeTouchBlocker()
        webview.showWebViewEmbedded("https://example.com/", 0, 100, 720, 900, false, "", true)

        // Robolectric's WebView loads nothing: report the page as the WebView's engine would.
        val page = activity.findViewById<ViewGroup>(android.R.id.content)!!
            .getChildAt(0) as WebView
        shadowOf(page).webViewClient.onPageStarted(page, page.url, null)
        shadowOf(page).webViewClient.onPageFinished(page, page.url)

        webview.setPositionPxy(0, 200)
        webview.deleteWebView()

        godot.receivedSignals.forEach { (name, args) -> println("$name ${args.joinToString(", ")}".trim()) }
    }
}
