/*
 * Stand-in for the Godot engine's Android library (org.godotengine:godot), which can't run here:
 * the base class of a plugin, which hands its signals to the game under the engine's rule.
 */
package org.godotengine.godot.plugin

import android.app.Activity
import android.util.Log
import android.view.View
import org.godotengine.godot.Godot

abstract class GodotPlugin(private val godot: Godot) {

    private val registeredSignals by lazy { getPluginSignals().associateBy { it.name } }

    /** The game's Activity. */
    val activity: Activity?
        get() = godot.getActivity()

    abstract fun getPluginName(): String

    open fun getPluginSignals(): MutableSet<SignalInfo> = mutableSetOf()

    open fun onMainCreate(activity: Activity?): View? = null

    /**
     * Hands the signal to the game when the plugin declares it, with as many arguments as declared,
     * each an instance of its declared class; else logs a warning and drops it.
     */
    protected fun emitSignal(signalName: String, vararg signalArgs: Any?) {
        val info = registeredSignals[signalName]
        if (info == null) {
            Log.w(TAG, "Signal $signalName is not declared by ${getPluginName()}")
            return
        }
        val types = info.paramTypes
        if (types.size != signalArgs.size || types.indices.any { !types[it].isInstance(signalArgs[it]) }) {
            Log.w(TAG, "Invalid type for argument of signal $signalName: ${signalArgs.toList()}")
            return
        }
        godot.onSignal(getPluginName(), signalName, signalArgs.toList())
    }

    private companion object {
        const val TAG = "GodotPlugin"
    }
}
