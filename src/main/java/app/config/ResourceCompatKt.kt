package app.config

import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.os.Build

/**
 * This compatible routine provides comaptbility support to get color resources.
 *
 * @param id the id of a color resource
 *
 * @return a color integer value by which the color can be set in passing to the function
 * setColor().
 *
 * @see [Resources.getColor]
 */
fun Resources.getColorCompat(id: Int): Int = when (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    // The overload that takes a theme exists only from API 23. A null theme resolves the colour
    // without any theme attributes.
    true -> getColor(id, null)
    false -> getColor(id)
}

/**
 * This compatible routine provides comaptbility support to get image resources as drawable objects.
 *
 * @param id the id of a image resource
 *
 * @return an object of [Drawable]
 *
 * @see [Resources.getDrawable]
 */
fun Resources.getDrawableCompat(id: Int): Drawable = getDrawable(id, null)
