/*
 * Runs a looping tutorial animation in which a pointer view and two line views fade in opposite
 * phase, started on resume and cancelled on pause. On resume it also records in AppPrefs that the
 * detail toolbar has been shown. startPointerAnimation stores its AnimatorSet in pointerAnimSet,
 * which stopAnimations cancels before resetting the views to the opening frame: lines hidden,
 * pointer opaque.
 */
package app.dialog3

import android.animation.AnimatorSet
import android.animation.Keyframe
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.os.Bundle
import android.view.View
import app.config.AppPrefs
import app.request.ViewerIds
import app.request.ViewerLayouts

class LoadingAnimationFragment : BaseTutorialFragment() {

    override fun onPause() {
        super.onPause()
        stopAnimations()
    }

    override fun onResume() {
        super.onResume()
        context?.apply {
            // Written only when not already set, so the flag goes from false to true once.
            if (!AppPrefs.isDetailToolbarShown(this)) {
                AppPrefs.setDetailToolbarShown(this, true)
            }
        }
        startPointerAnimation()
    }

    override val contentViewId: Int
        get() = titleResId

    /**
     * 縦方向のポインタアニメーション
     */
    private fun startPointerAnimation() {
        // If the view or any of the three children is missing, nothing is animated and
        // pointerAnimSet is left unchanged.
        val topView = view?.findViewById<View>(ViewerIds.pointerTutorialTop) ?: return
        val bottomView = view?.findViewById<View>(ViewerIds.pointerTutorialBottom) ?: return
        val pointerView = view?.findViewById<View>(ViewerIds.pointerTutorialPointer) ?: return

        // ポインタ側
        val holderPtr = PropertyValuesHolder.ofKeyframe(
            "alpha",
            Keyframe.ofFloat(0.0f, 1.0f),
            Keyframe.ofFloat(0.2f, 0.2f),
            Keyframe.ofFloat(0.8f, 0.2f),
            Keyframe.ofFloat(1.0f, 1.0f)
        )
        // 縦線側
        val holderLine = PropertyValuesHolder.ofKeyframe(
            "alpha",
            Keyframe.ofFloat(0.0f, 0.0f),
            Keyframe.ofFloat(0.2f, 1.0f),
            Keyframe.ofFloat(0.8f, 1.0f),
            Keyframe.ofFloat(1.0f, 0.0f)
        )

        val animPointer = ObjectAnimator.ofPropertyValuesHolder(pointerView, holderPtr)
        val animTop = ObjectAnimator.ofPropertyValuesHolder(topView, holderLine)
        val animBottom = ObjectAnimator.ofPropertyValuesHolder(bottomView, holderLine)

        // Each child repeats on its own, so the set never ends and must be cancelled in onPause;
        // the 500 ms start delay applies only before the first cycle.
        animPointer.repeatCount = ObjectAnimator.INFINITE
        animTop.repeatCount = ObjectAnimator.INFINITE
        animBottom.repeatCount = ObjectAnimator.INFINITE

        val animSet = AnimatorSet()
        animSet.startDelay = 500
        // Set on the AnimatorSet, this duration overrides each child's own duration.
        animSet.duration = 3000
        animSet.playTogether(animPointer, animTop, animBottom)
        animSet.start()
        pointerAnimSet = animSet
    }

    private fun stopAnimations() {
        pointerAnimSet?.cancel()
        pointerAnimSet = null
        val topView = view?.findViewById<View>(ViewerIds.pointerTutorialTop) ?: return
        val bottomView = view?.findViewById<View>(ViewerIds.pointerTutorialBottom) ?: return
        val pointerView = view?.findViewById<View>(ViewerIds.pointerTutorialPointer) ?: return

        topView.alpha = 0.0f
        bottomView.alpha = 0.0f
        pointerView.alpha = 1.0f

        arrayOf(topView, bottomView, pointerView).forEach {
            it.clearAnimation()
        }
    }

    override val layoutId: Int
        get() = layoutResId

    private var pointerAnimSet: AnimatorSet? = null
    private val titleResId = ViewerIds.pointerTutorialTitle
    private val layoutResId = ViewerLayouts.pointerTutorial

    companion object {
        fun newInstance(): LoadingAnimationFragment {
            val args = Bundle()
            val fragment = LoadingAnimationFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
