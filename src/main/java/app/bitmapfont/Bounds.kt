package app.bitmapfont

import java.io.Serializable

/** The metrics of a scene's transition (type 1, 2 or 3; 0 when it has none). */
class Bounds : Serializable {
    var type: Int = 0
    var width: Int = 0
    var height: Int = 0
    var advance: Int = 0
    var originX: Int = 0
    var originY: Int = 0
}
