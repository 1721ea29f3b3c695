package app.comic.reader

import android.view.View
import android.view.animation.Animation
import app.config.AnimationEndListener

/**
 * 애니메이션 종료 후 2초 뒤 액션바를 숨기는 타이머를 시작하는 핸들러.
 */
class AnimationEndDelayListener(
    private val view: View,
    private val fragment: ViewerFragment
) : AnimationEndListener() {

    override fun onAnimationEnd(animation: Animation) {
        view.clearAnimation()

        // 2초 후 액션바 숨김 타이머 시작
        fragment.deferredRunnable = Runnable {
            // Cleared before hiding, so a null deferredRunnable means no hide is pending.
            fragment.deferredRunnable = null
            fragment.getViewer()?.hideActionBar(true)
        }
        fragment.deferredRunnable?.let {
            // 2000 ms after the animation ends.
            fragment.handler.postDelayed(it, 2000)
        }
    }
}
