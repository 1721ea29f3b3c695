package app.comic.reader

import android.view.View
import android.view.animation.Animation
import app.comic.reader.ViewerFragment.TutorialType
import app.config.AnimationEndListener
import app.config.AppPrefs

/**
 * 숨김 애니메이션 종료 핸들러.
 * View를 GONE으로 즉시 전환하고, 튜토리얼 타이머(5초)를 시작.
 */
class HideOnAnimationEnd(
    private val view: View,
    private val fragment: ViewerFragment
) : AnimationEndListener() {

    override fun onAnimationEnd(animation: Animation) {
        // Detach the finished animation before hiding, so no animation stays attached to the
        // hidden view.
        view.clearAnimation()
        view.visibility = View.GONE

        // 액션바가 표시 중이면 재설정
        if (fragment.isActionBarShowing()) {
            fragment.setToolbarVisible(true, true)
        }

        // 더블 페이지 모드가 아니고 안내를 아직 보지 않았을 때만 튜토리얼 타이머 시작
        if (!fragment.isDoublePageMode() && !AppPrefs.isDetailReadShown(view.context)) {
            // 5초 후 READ 튜토리얼을 연다
            fragment.delayedRunnable = Runnable {
                // Cleared before the popup is scheduled, so a non-null delayedRunnable means the
                // timer is still pending.
                fragment.delayedRunnable = null
                fragment.scheduleTutorialPopup(TutorialType.READ)
            }
            fragment.delayedRunnable?.let {
                // 5000 ms, that is 5 seconds after the hide finishes.
                fragment.handler.postDelayed(it, 5000)
            }
        }
    }
}
