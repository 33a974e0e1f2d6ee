/*
 * Stand-in for the Godot engine's Android library (org.godotengine:godot), which can't run here:
 * a signal that a plugin declares, by name and argument classes.
 */
package org.godotengine.godot.plugin

class SignalInfo(val name: String, vararg val paramTypes: Class<*>)
