package app.story2

import android.view.View
import androidx.viewpager.widget.ViewPager
import kotlin.math.abs

/** Pages beside the current one are drawn a little smaller and fainter, as in the episode carousel. */
class CarouselPageTransformer : ViewPager.PageTransformer {
    override fun transformPage(page: View, position: Float) {
        val scaleFactor = 1 - abs(position) / 7
        page.scaleX = scaleFactor
        page.scaleY = scaleFactor
        page.alpha = if (abs(position) >= 1.5f) 0f else (1 - abs(position) / 2).coerceAtMost(1f)
    }
}
