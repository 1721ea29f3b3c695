package app.bitmapfont

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import app.config.LoadOptions
import java.io.Serializable

/**
 * One scene. Its images are the glyphs: the first anchorY are the page itself, the rest are the
 * overlays that the steps (runs) show. clipHeight and anchorX are the page's width and height;
 * height is the transition type (0 none) and clipWidth its repeat count.
 */
class Page : Serializable {
    var startIndex: Int = 0
    var color: Int = 0
    var clipWidth: Int = 0
    var clipHeight: Int = 0
    var anchorX: Int = 0
    var anchorY: Int = 0
    var width: Int = 0
    var height: Int = 0
    var pageIndex: Int = 0
    var upperMetrics: Bounds = Bounds()
    var lowerMetrics: Bounds = Bounds()
    var runs: ArrayList<Line> = ArrayList()
    val glyphs: MutableList<Glyph> = ArrayList()

    fun addGlyph(glyph: Glyph) {
        glyphs.add(glyph)
    }

    fun getRun(i: Int): Line = runs[i]

    /** The page without its overlays. */
    fun renderPage(): Bitmap = drawPage(null, 0)

    /** The overlay image of the given index (an entry of a step's glyphIndices). */
    fun renderGlyph(i: Int): Bitmap = decode(glyphs[anchorY + i], null)

    /** The page for a texture, decoded in the given pixel format and scaled down to maxSize. */
    fun buildPageSceneBitmap(options: LoadOptions): Bitmap {
        val decode = BitmapFactory.Options()
        decode.inPreferredConfig =
            if (options.pixelFormat == LoadOptions.PixelFormat.RGB565) Bitmap.Config.RGB_565 else Bitmap.Config.ARGB_8888
        var sample = 1
        while (options.maxSize > 0 && maxOf(clipHeight, anchorX) / sample > options.maxSize) sample *= 2
        decode.inSampleSize = sample
        return drawPage(decode, 0)
    }

    /** The scene as it stands after its last step: the page with every overlay on it. */
    fun buildComaSceneBitmap(): Bitmap = drawPage(null, glyphs.size - anchorY)

    private fun drawPage(options: BitmapFactory.Options?, overlays: Int): Bitmap {
        if (anchorY == 1 && overlays == 0) return decode(glyphs[0], options)
        val scale = options?.inSampleSize ?: 1
        val bitmap = Bitmap.createBitmap(clipHeight / scale, anchorX / scale,
            options?.inPreferredConfig ?: Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(color)
        for (i in 0 until anchorY + overlays) {
            val glyph = glyphs[i]
            val image = decode(glyph, options)
            var x = glyph.advance.toFloat()
            var y = glyph.height.toFloat()
            if (i >= anchorY) {
                // An overlay stands where the step that shows it has moved to.
                val step = runs.firstOrNull { it.glyphIndices.contains(i - anchorY) }
                x += step?.lineNumber ?: 0
                y += step?.lineStart ?: 0
            }
            canvas.drawBitmap(image, x / scale, y / scale, null)
        }
        return bitmap
    }

    private fun decode(glyph: Glyph, options: BitmapFactory.Options?): Bitmap {
        val data = glyph.maskData!!
        return BitmapFactory.decodeByteArray(data, 0, glyph.pitch, options)
    }
}
