/*
 * Loops a tutorial in which a pointer slides along a guide while both fade out and back in.
 * startAnimation runs three infinitely repeating animators in one AnimatorSet with a shared
 * duration, interpolator and 500 ms start delay. onResume sets the AppPrefs DetailReadShown flag
 * and starts it; onPause cancels it.
 */
package app.dialog3

import android.animation.AnimatorSet
import android.animation.Keyframe
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.os.Bundle
import android.view.View
import android.view.animation.DecelerateInterpolator
import app.config.AppPrefs
import app.request.ViewerIds
import app.request.ViewerLayouts

class GuideTutorialFragment : BaseTutorialFragment() {
    override val contentViewId: Int = ViewerIds.tutorial_guide_content
    override val layoutId: Int = ViewerLayouts.tutorial_guide

    private var animatorSet: AnimatorSet? = null

    companion object {
        fun newInstance(): GuideTutorialFragment {
            val fragment = GuideTutorialFragment()

            val args = Bundle()
            fragment.setArguments(args)

            return fragment
        }
    }

    private fun updatePointerPosition(pointer: View, guide: View, animation: ValueAnimator) {
        val progress = animation.getAnimatedValue("progress") as Float
        // Moves the pointer across three quarters of the guide width; e.g. a 400 px guide and
        // progress 0.5 give translationX 150.
        val x = guide.width * 0.75f * progress
        pointer.translationX = x
    }

    fun startAnimation() {
        val guide = getView()?.findViewById<View>(ViewerIds.tutorial_guide_guide) ?: return
        val pointer = getView()?.findViewById<View>(ViewerIds.tutorial_guide_pointer) ?: return

        // Within each cycle both views stay opaque until 0.1, fade out by 0.65, stay hidden until
        // 0.98 and return to opaque at 1.
        val fadePvh = PropertyValuesHolder.ofKeyframe("alpha",
                Keyframe.ofFloat(0f, 1f),
                Keyframe.ofFloat(0.1f, 1f),
                Keyframe.ofFloat(0.65f, 0f),
                Keyframe.ofFloat(0.98f, 0f),
                Keyframe.ofFloat(1f, 1f))

        val guideFader = ObjectAnimator.ofPropertyValuesHolder(guide, fadePvh)
        guideFader.setRepeatCount(-1)

        val pointerFader = ObjectAnimator.ofPropertyValuesHolder(pointer, fadePvh)
        pointerFader.setRepeatCount(-1)

        // Progress climbs from 0 to 1 between 0.1 and 0.65 while the views fade, then returns to 0
        // by 0.98 while they are hidden, so the slide back is not seen.
        val pointerMoverPvh = PropertyValuesHolder.ofKeyframe("progress",
                Keyframe.ofFloat(0f, 0f),
                Keyframe.ofFloat(0.1f, 0f),
                Keyframe.ofFloat(0.65f, 1f),
                Keyframe.ofFloat(0.98f, 0f))

        val pointerMover = ValueAnimator.ofPropertyValuesHolder(pointerMoverPvh)
        pointerMover.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(animation: ValueAnimator) {
                updatePointerPosition(pointer, guide, animation)
            }
        })
        pointerMover.setRepeatCount(-1)

        val set = AnimatorSet()
        set.play(guideFader).with(pointerFader).with(pointerMover)
        // Duration, interpolator and start delay set on the set apply to every child animator.
        set.setDuration(3000)
        set.setInterpolator(DecelerateInterpolator())
        set.setStartDelay(500)

        // Cancelling any previous set keeps repeated calls from running two loops at once.
        animatorSet?.cancel()
        animatorSet = set
        set.start()
    }

    fun stopAnimation() {
        animatorSet?.cancel()
        animatorSet = null
        val guide = getView()?.findViewById<View>(ViewerIds.tutorial_guide_guide) ?: return
        val pointer = getView()?.findViewById<View>(ViewerIds.tutorial_guide_pointer) ?: return

        guide.clearAnimation()
        pointer.clearAnimation()
    }

    override fun onPause() {
        super.onPause()
        stopAnimation()
    }

    override fun onResume() {
        super.onResume()

        val context = getContext()
        if (context != null && !AppPrefs.isDetailReadShown(context)) {
            AppPrefs.setDetailReadShown(context, true)
        }

        startAnimation()
    }
}
