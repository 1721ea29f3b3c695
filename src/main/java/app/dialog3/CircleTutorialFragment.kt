/*
 * Plays a looping tutorial in which a finger image travels round a circle inside a root view.
 * startAnimation chains a short reset that parks the finger at the start angle, fades root and
 * finger in, then repeats the circular move forever; both update paths place the finger through
 * getFingerPosition. onPause cancels the set and sets both views to alpha 0, so each onResume
 * fades them in again after setting the AppPrefs DetailGuriGuriShown flag.
 */
package app.dialog3

import android.animation.AnimatorSet
import android.animation.Keyframe
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.graphics.PointF
import android.os.Bundle
import android.view.View
import android.view.animation.DecelerateInterpolator
import app.config.AppPrefs
import app.request.ViewerIds
import app.request.ViewerLayouts

class CircleTutorialFragment : BaseTutorialFragment() {
    override val contentViewId: Int = ViewerIds.tutorial_circle_content
    override val layoutId: Int = ViewerLayouts.tutorial_circle
    private var animatorSet: AnimatorSet? = null

    companion object {

        fun newInstance(): CircleTutorialFragment {
            val fragment = CircleTutorialFragment()

            val args = Bundle()
            fragment.setArguments(args)

            return fragment
        }
    }

    /**
     * Centre x is half the root width; centre y and radius come from the root height, e.g. height
     * 900 gives centerY 900*21/45 = 420 and radius 399, so at the start angle π/2 (cos 0, sin 1)
     * the finger sits at x = centerX - finger.width/2, y = 819. Returns the origin when the view
     * or either child is missing.
     */
    private fun getFingerPosition(angle: Float): PointF {
        val rootView = getView()?.findViewById<View>(ViewerIds.tutorial_circle_root) ?: return PointF(0f, 0f)
        val finger = getView()?.findViewById<View>(ViewerIds.tutorial_circle_finger) ?: return PointF(0f, 0f)

        val size = 45f
        val rotationRadius = 21f
        val centerX = rootView.width / 2f
        val centerY = rootView.height * rotationRadius / size
        val radius = centerY * 0.95f

        return PointF(centerX + radius * Math.cos(angle.toDouble()).toFloat() - finger.width / 2,
                centerY + radius * Math.sin(angle.toDouble()).toFloat())
    }

    private fun startAnimation() {
        val rootView = getView()?.findViewById<View>(ViewerIds.tutorial_circle_root) ?: return
        val finger = getView()?.findViewById<View>(ViewerIds.tutorial_circle_finger) ?: return

        // Runs for 10 ms only to place the finger at the start angle before it becomes visible.
        val reseter = ValueAnimator.ofFloat(0f, 1f)
        reseter.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(animation: ValueAnimator) {
                updateFingerPosition(finger, animation)
            }
        })
        reseter.setDuration(10)

        // With a single value each fader animates from the view's current alpha to 1, which is 0
        // after stopAnimation.
        val rootViewFader= ObjectAnimator.ofFloat(rootView, "alpha",  1f)
        val fingerFader= ObjectAnimator.ofFloat(finger, "alpha", 1f)
        rootViewFader      .setDuration(100)
        fingerFader  .setDuration(100)

        // Angles in radians: from a quarter turn round to five quarter turns
        val pvhFingerAngle = PropertyValuesHolder.ofKeyframe("angle",
                Keyframe.ofFloat(0f,      1.5707964f),
                Keyframe.ofFloat(0.1f,    1.5707964f),
                Keyframe.ofFloat(0.65f,   7.8539815f))
        val fingerMover = ValueAnimator.ofPropertyValuesHolder(pvhFingerAngle)
        fingerMover.setDuration(3000)
        // -1 is ValueAnimator.INFINITE; each 3000 ms cycle's fraction passes through the
        // DecelerateInterpolator before the keyframes are looked up, and the full turn happens
        // between keyframe fractions 0.1 and 0.65.
        fingerMover.setRepeatCount(-1)
        fingerMover.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(animation: ValueAnimator) {
                updateFingerAngle(finger, animation)
            }
        })
        fingerMover.setInterpolator( DecelerateInterpolator() )

        val set = AnimatorSet()
        // Order: reset, then both fades together, then the endless circling, which starts only
        // once the fades have run.
        set.play(reseter).before(rootViewFader)
        set.play(rootViewFader).with(fingerFader)
        set.play(fingerMover).after(rootViewFader)
        set.start()
        animatorSet = set
    }

    private fun updateFingerPosition(finger: View, animation: ValueAnimator) {
        // Ignores the animated value and always uses the start angle.
        val position = getFingerPosition(1.5707964f)

        finger.translationX = position.x
        finger.translationY = position.y
    }

    private fun updateFingerAngle(finger: View, animation: ValueAnimator) {
        val angle = animation.getAnimatedValue("angle") as Float
        val position = getFingerPosition(angle)

        finger.translationX = position.x
        finger.translationY = position.y
    }

    private fun stopAnimation() {
        animatorSet?.cancel()
        animatorSet = null
        val rootView = getView()?.findViewById<View>(ViewerIds.tutorial_circle_root) ?: return
        val finger = getView()?.findViewById<View>(ViewerIds.tutorial_circle_finger) ?: return

        rootView.clearAnimation()
        finger.clearAnimation()
        rootView.setAlpha(0f)
        finger.setAlpha(0f)
    }

    override fun onPause() {
        super.onPause()
        stopAnimation()
    }

    override fun onResume() {
        super.onResume()

        val context = getContext()
        if (context != null && !AppPrefs.isDetailGuriGuriShown(context)) {
            AppPrefs.setDetailGuriGuriShown(context, true)
        }

        startAnimation()
    }
}
