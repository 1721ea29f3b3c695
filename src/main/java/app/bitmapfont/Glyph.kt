package app.bitmapfont

import java.io.Serializable

/**
 * One image of a scene: its encoded bytes (maskData, pitch bytes long), its place (advance is x,
 * height is y) and its size (width, and offsetX for the height).
 */
class Glyph : Serializable {
    var index: Int = 0
    var advance: Int = 0
    var height: Int = 0
    var width: Int = 0
    var offsetX: Int = 0
    var anchor: Anchor = Anchor(Anchor.Mode.IMAGE)
    var pitch: Int = 0
    var maskData: ByteArray? = null
}
