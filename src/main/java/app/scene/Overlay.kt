/*
 * Pairs an overlay kind with an optional payload, such as a scene number.
 */
package app.scene

data class Overlay(
    val type: OverlayType,
    val value: Any? = null
)
