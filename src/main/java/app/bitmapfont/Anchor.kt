package app.bitmapfont

import java.io.Serializable

/**
 * What a step or an overlay image does besides showing: for a step, x holds the effect bits
 * (1 blackout, 2 vibrate), y their length in ms and spacing the auto-advance delay in ms.
 */
class Anchor(val mode: Mode) : Serializable {
    enum class Mode { STEP, IMAGE }

    var level: Int = 0
    var hasPosition: Boolean = false
    var hasSpacing: Boolean = false
    var isMarked: Boolean = false
    var x: Int = 0
    var y: Int = 0
    var spacing: Int = 0
}
