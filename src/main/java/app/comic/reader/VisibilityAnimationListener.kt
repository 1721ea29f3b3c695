/*
 * Sets a view to VISIBLE or INVISIBLE once its animation ends, using the constructor flag.
 */
package app.comic.reader

import android.view.View
import android.view.animation.Animation

/**
 * 애니메이션 완료 후 View의 가시성을 VISIBLE 또는 INVISIBLE로 설정하는 리스너.
 */
class VisibilityAnimationListener(
    private val view: View,
    private val visible: Boolean
) : Animation.AnimationListener {
    override fun onAnimationStart(animation: Animation) {}
    override fun onAnimationRepeat(animation: Animation) {}
    override fun onAnimationEnd(animation: Animation) {
        // The animation is cleared first, so the view's final state comes from the flag rather
        // than the animation.
        view.clearAnimation()
        view.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }
}
