/*
 * Stand-in for the Godot engine's Android library (org.godotengine:godot), which can't run here:
 * the game that runs in an Activity, the engine's plugin registry and the receiver of its plugins' signals.
 */
package org.godotengine.godot

import android.app.Activity
import android.util.Log
import java.io.File
import javax.xml.parsers.DocumentBuilderFactory
import org.godotengine.godot.plugin.GodotPlugin
import org.w3c.dom.Element

class Godot(private val activity: Activity?) {

    /** Each signal the game received, with its arguments, in order. */
    val receivedSignals: MutableList<Pair<String, List<Any?>>> = mutableListOf()

    private val plugins = LinkedHashMap<String, GodotPlugin>()

    fun getActivity(): Activity? = activity

    /** What a game's `Engine.get_singleton(name)` looks up. */
    fun getPlugin(name: String): GodotPlugin? = plugins[name]

    /**
     * Creates every plugin that the manifest names as `org.godotengine.plugin.v2.<name>` meta-data,
     * keeps it by its name and calls its onMainCreate, as the engine does when the game starts.
     */
    fun startPlugins(manifest: File) {
        val entries = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
            .newDocumentBuilder().parse(manifest).getElementsByTagName("meta-data")
        for (i in 0 until entries.length) {
            val entry = entries.item(i) as Element
            if (!entry.getAttributeNS(ANDROID_NS, "name").startsWith(PLUGIN_PREFIX)) continue
            val plugin = Class.forName(entry.getAttributeNS(ANDROID_NS, "value"))
                .getConstructor(Godot::class.java).newInstance(this) as GodotPlugin
            plugins[plugin.getPluginName()] = plugin
            plugin.onMainCreate(activity)
        }
    }

    internal fun onSignal(pluginName: String, signalName: String, args: List<Any?>) {
        receivedSignals.add(signalName to args)
        Log.i(TAG, "$pluginName: $signalName$args")
    }

    private companion object {
        const val TAG = "Godot"
        const val ANDROID_NS = "http://schemas.android.com/apk/res/android"
        const val PLUGIN_PREFIX = "org.godotengine.plugin.v2."
    }
}
