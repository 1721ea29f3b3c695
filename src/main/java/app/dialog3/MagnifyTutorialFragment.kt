/*
 * Loops a fade of the magnify tutorial image while the screen is resumed: onResume sets the
 * AppPrefs DetailLoupeShown flag and starts the animator, onPause cancels it and hides the image.
 */
package app.dialog3

import android.animation.Keyframe
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.os.Bundle
import android.view.View
import app.config.AppPrefs
import app.request.ViewerIds
import app.request.ViewerLayouts

class MagnifyTutorialFragment : BaseTutorialFragment() {
    override val contentViewId: Int = ViewerIds.tutorial_magnify_content
    override val layoutId: Int = ViewerLayouts.tutorial_magnify

    private var fingerAnimator: ObjectAnimator? = null

    companion object {
        fun newInstance(): MagnifyTutorialFragment {
            val fragment = MagnifyTutorialFragment()

            val args = Bundle()
            fragment.setArguments(args)

            return fragment
        }
    }

    private fun startAnimation() {
        val finger = getView()?.findViewById<View>(ViewerIds.tutorial_magnify_image) ?: return

        // In each 3000 ms cycle the image is hidden until fraction 0.45, fades in by 0.5, stays
        // visible until 0.95 and fades out by 1, so each cycle ends at alpha 0 like its start.
        val pvh = PropertyValuesHolder.ofKeyframe("alpha",
                Keyframe.ofFloat(0f, 0f),
                Keyframe.ofFloat(0.45f, 0f),
                Keyframe.ofFloat(0.5f, 1f),
                Keyframe.ofFloat(0.95f, 1f),
                Keyframe.ofFloat(1f, 0f))
        val anim = ObjectAnimator.ofPropertyValuesHolder(finger, pvh)
        anim.setRepeatCount(-1)
        anim.setDuration(3000)
        // Cancelling the previous animator first keeps only one loop driving the image.
        fingerAnimator?.cancel()
        fingerAnimator = anim
        anim.start()
    }

    private fun stopAnimation() {
        fingerAnimator?.cancel()
        fingerAnimator = null
        val finger = getView()?.findViewById<View>(ViewerIds.tutorial_magnify_image) ?: return

        finger.clearAnimation()
        // Leaves the image transparent, matching the first keyframe for the next start.
        finger.setAlpha(0f)
    }

    override fun onPause() {
        super.onPause()
        stopAnimation()
    }

    override fun onResume() {
        super.onResume()

        val context = getContext()
        if (context != null && !AppPrefs.isDetailLoupeShown(context)) {
            AppPrefs.setDetailLoupeShown(context, true)
        }

        startAnimation()
    }
}
