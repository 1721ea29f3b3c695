/*
 * Payload of a NORMAL overlay, built from one frame glyph's index.
 */
package app.scene

data class OverlayNormal(
    val index: Int,
    val posX: Int,
    val posY: Int,
    val width: Int,
    val height: Int
)
