package app.comic.reader

import android.view.View
import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.FrameLayout

/**
 * FrameLayout의 leftMargin을 from → to 로 보간하여 뷰를 이동하는 애니메이션.
 *
 * @param view     이동시킬 뷰
 * @param from     시작 leftMargin
 * @param to       목표 leftMargin
 */
class MarginAnimation(
    private val view: View,
    private val from: Int,
    private val to: Int
) : Animation() {

    override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
        // The view must use FrameLayout.LayoutParams; any other type makes this cast throw.
        val lp = view.layoutParams as FrameLayout.LayoutParams
        // Example: from 0, to 200, time 0.5 gives leftMargin 100; toInt truncates toward zero.
        lp.leftMargin = from + (interpolatedTime * (to - from)).toInt()
        view.layoutParams = lp
    }
}
