package app.bitmapfont

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import app.config.LoadOptions
import java.io.Serializable

/**
 * One scene, numbered sceneNo. Its images are the glyphs: the first pageGlyphCount are the page
 * itself, the rest are the overlays that the steps (runs) show. pageWidth and pageHeight are the
 * page's width and height; transitionType is the transition type (0 none), transitionRepeat its
 * repeat count and transitionDuration its length in ms.
 */
class Page : Serializable {
    var sceneNo: Int = 0
    var color: Int = 0
    var transitionRepeat: Int = 0
    var pageWidth: Int = 0
    var pageHeight: Int = 0
    var pageGlyphCount: Int = 0
    var transitionDuration: Int = 0
    var transitionType: Int = 0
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
    fun renderGlyph(i: Int): Bitmap = decode(glyphs[pageGlyphCount + i], null)

    /** The page for a texture, decoded in the given pixel format and scaled down to maxSize. */
    fun buildPageSceneBitmap(options: LoadOptions): Bitmap {
        val decode = BitmapFactory.Options()
        decode.inPreferredConfig =
            if (options.pixelFormat == LoadOptions.PixelFormat.RGB565) Bitmap.Config.RGB_565 else Bitmap.Config.ARGB_8888
        var sample = 1
        while (options.maxSize > 0 && maxOf(pageWidth, pageHeight) / sample > options.maxSize) sample *= 2
        decode.inSampleSize = sample
        return drawPage(decode, 0)
    }

    /** The scene as it stands after its last step: the page with every overlay on it. */
    fun buildComaSceneBitmap(): Bitmap = drawPage(null, glyphs.size - pageGlyphCount)

    private fun drawPage(options: BitmapFactory.Options?, overlays: Int): Bitmap {
        if (pageGlyphCount == 1 && overlays == 0) return decode(glyphs[0], options)
        val scale = options?.inSampleSize ?: 1
        val bitmap = Bitmap.createBitmap(pageWidth / scale, pageHeight / scale,
            options?.inPreferredConfig ?: Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(color)
        for (i in 0 until pageGlyphCount + overlays) {
            val glyph = glyphs[i]
            val image = decode(glyph, options)
            var x = glyph.advance.toFloat()
            var y = glyph.height.toFloat()
            if (i >= pageGlyphCount) {
                // An overlay stands where the step that shows it has moved to.
                val step = runs.firstOrNull { it.glyphIndices.contains(i - pageGlyphCount) }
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
