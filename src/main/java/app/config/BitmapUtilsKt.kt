package app.config

import android.graphics.Bitmap
import android.graphics.Color
import kotlin.math.max

/**
 * Largest allowed per-channel difference, inclusive, so a difference of exactly 5 still counts as
 * equal. Alpha is never compared.
 */
private const val TOLERANCE: Int = 5

/**
 * This function returns whether the specified pixel maps are similar by comparing five evenly
 * spaced vertical lines and five evenly spaced horizontal lines of pixels from each to see if the
 * color values of each corresponding pixel are within a small tolerance of each other. The
 * performance of this function is optimized by only comparing a subset of pixels specified by two
 * loops shown below. Bitmaps with different dimensions are never similar.
 *
 * @param other a Bitmap object of a pixel map to compare with this one
 * @return true if no more than 20% of the compared pixels differ beyond the tolerance
 */
fun Bitmap.isSimilar(other: Bitmap): Boolean {
    // Return false immediately if the dimensions of the specified Bitmaps are not the same.
    if (this.width != other.width || this.height != other.height)
        return false

    var total = 0
    var diff = 0

    // Sized to the longer side so one buffer holds either a full column (height values) or a full
    // row (width values).
    val pixels1 = IntArray(max(this.height, this.width))
    val pixels2 = IntArray(max(this.height, this.width))

    // check vertical lines
    for (x in 0 until 5) {
        // Samples the centre of each fifth of the width. For a width of 100 this gives columns 10,
        // 30, 50, 70 and 90, always inside 0 until width.
        val xCoordinate = (this.width / 5.0 * (x + 0.5)).toInt()

        // A stride of 1 with a region one pixel wide packs the column contiguously, so pixels1[y]
        // holds row y.
        this.getPixels(pixels1, 0, 1, xCoordinate, 0, 1, height)
        other.getPixels(pixels2, 0, 1, xCoordinate, 0, 1, height)

        /*
         * Only compare every 5th pixels to improve the performance of the procedure.
         */
        for (y in 0 until height step 5) {
            val pixelColor1 = pixels1[y]
            val pixelColor2 = pixels2[y]

            val r1 = Color.red(pixelColor1)
            val g1 = Color.green(pixelColor1)
            val b1 = Color.blue(pixelColor1)
            val r2 = Color.red(pixelColor2)
            val g2 = Color.green(pixelColor2)
            val b2 = Color.blue(pixelColor2)

            val dR = r2 - r1
            val dG = g2 - g1
            val dB = b2 - b1

            // One channel beyond the tolerance is enough to count the whole pixel as differing.
            if (dR > TOLERANCE
                || dR < -TOLERANCE
                || dG > TOLERANCE
                || dG < -TOLERANCE
                || dB > TOLERANCE
                || dB < -TOLERANCE
            ) {
                diff += 1
            }

            // For a 100x100 pair this counts 5 * 20 column samples plus 5 * 20 row samples, 200 in
            // all, so up to 40 differing samples still count as similar.
            total += 1
        }
    }

    // check horizontal lines
    for (y in 0 until 5) {
        val yCoordinate = (this.height / 5.0 * (y + 0.5)).toInt()

        this.getPixels(pixels1, 0, this.width, 0, yCoordinate, this.width, 1)
        other.getPixels(pixels2, 0, this.width, 0, yCoordinate, this.width, 1)

        /*
         * Only compare every 5th pixels to improve the performance of the procedure.
         */
        for (x in 0 until width step 5) {
            val pixelColor1 = pixels1[x]
            val pixelColor2 = pixels2[x]

            val r1 = Color.red(pixelColor1)
            val g1 = Color.green(pixelColor1)
            val b1 = Color.blue(pixelColor1)
            val r2 = Color.red(pixelColor2)
            val g2 = Color.green(pixelColor2)
            val b2 = Color.blue(pixelColor2)

            val dR = r2 - r1
            val dG = g2 - g1
            val dB = b2 - b1

            if (dR > TOLERANCE
                || dR < -TOLERANCE
                || dG > TOLERANCE
                || dG < -TOLERANCE
                || dB > TOLERANCE
                || dB < -TOLERANCE
            ) {
                diff += 1
            }

            total += 1
        }
    }

    // If more than 20% inequality then the two bitmaps are totally different.
    return !(diff.toFloat() / total > 0.2)
}

/**
 * This function returns whether the specified Bitmap only has a single solid color. The
 * function uses the following algorithm: we take the color of the top left pixel and scan along
 * five evenly spaced vertical and five evenly spaced horizontal lines of the Bitmap; if we ever
 * encounter a pixel with RGB value vastly different from the one we started from, then we know
 * that the Bitmap is not a solid color.
 *
 * @return a boolean value indicating whether the Bitmap has a solid color
 */
fun Bitmap.isSolidBorder(): Boolean {
    // Every sample is compared against the top-left pixel, not against its neighbours.
    val referencePixel = this.getPixel(0, 0)

    val r0 = Color.red(referencePixel)
    val g0 = Color.green(referencePixel)
    val b0 = Color.blue(referencePixel)

    val pixels = IntArray(max(this.height, this.width))

    // check vertical lines
    for (x in 0 until 5) {
        val xCoordinate = (this.width / 5.0 * (x + 0.5)).toInt()

        this.getPixels(pixels, 0, 1, xCoordinate, 0, 1, this.height)

        /*
         * Only compare every 5th pixels to improve the performance of the procedure.
         */
        for (y in 0 until this.height step 5) {
            val pixelColor = pixels[y]

            val r = Color.red(pixelColor)
            val g = Color.green(pixelColor)
            val b = Color.blue(pixelColor)

            val rDiff = r0 - r

            // Returns on the first channel outside the tolerance, so the remaining samples are
            // skipped.
            if (rDiff > TOLERANCE || rDiff < -TOLERANCE)
                return false

            val gDiff = g0 - g

            if (gDiff > TOLERANCE || gDiff < -TOLERANCE)
                return false

            val bDiff = b0 - b

            if (bDiff > TOLERANCE || bDiff < -TOLERANCE)
                return false
        }
    }

    // check horizontal lines
    for (y in 0 until 5) {
        val yCoordinate = (this.height / 5.0 * (y + 0.5)).toInt()

        this.getPixels(pixels, 0, this.width, 0, yCoordinate, this.width, 1)

        /*
         * Only compare every 5th pixels to improve the performance of the procedure.
         */
        for (x in 0 until this.width step 5) {
            val pixelColor = pixels[x]

            val r = Color.red(pixelColor)
            val g = Color.green(pixelColor)
            val b = Color.blue(pixelColor)

            val rDiff = r0 - r

            if (rDiff > TOLERANCE || rDiff < -TOLERANCE)
                return false

            val gDiff = g0 - g

            if (gDiff > TOLERANCE || gDiff < -TOLERANCE)
                return false

            val bDiff = b0 - b

            if (bDiff > TOLERANCE || bDiff < -TOLERANCE)
                return false
        }
    }

    // Reached only when every sampled pixel matches the reference. Unsampled pixels may still
    // differ.
    return true
}
