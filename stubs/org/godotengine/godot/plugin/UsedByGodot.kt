/*
 * Stand-in for the Godot engine's Android library (org.godotengine:godot), which can't run here:
 * marks a plugin method that a game calls.
 */
package org.godotengine.godot.plugin

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class UsedByGodot
