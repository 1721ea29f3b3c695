package app.comic.reader

import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationSet

/**
 * 애니메이션 체이닝 리스너.
 * 애니메이션 완료 시 지정된 AnimationSet을 해당 뷰에 시작.
 *
 * @param view  AnimationSet을 시작할 뷰
 * @param set   이어서 시작할 AnimationSet
 */
class ChainedAnimationListener(
    private val view: View,
    private val set: AnimationSet
) : Animation.AnimationListener {
    override fun onAnimationStart(animation: Animation?) {}
    override fun onAnimationRepeat(animation: Animation?) {}
    override fun onAnimationEnd(animation: Animation?) {
        // Starts only after this animation ends; it replaces any animation still attached to the
        // view.
        view.startAnimation(set)
    }
}
