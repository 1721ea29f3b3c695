package app.bitmapfont

import java.io.Serializable

/**
 * One step of a scene: where the view moves to (lineNumber is x, lineStart is y), how long the
 * move takes (lineEnd, ms), its effects and the overlay images it shows (indexes after the scene's
 * page images).
 */
class Line : Serializable {
    var lineNumber: Int = 0
    var lineStart: Int = 0
    var lineEnd: Int = 0
    var anchor: Anchor = Anchor(Anchor.Mode.STEP)
    var glyphIndices: IntArray = IntArray(0)
}
