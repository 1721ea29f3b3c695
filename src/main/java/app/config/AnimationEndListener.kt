package app.config

import android.view.animation.Animation

/** An Animation.AnimationListener for those that only act when the animation ends. */
abstract class AnimationEndListener : Animation.AnimationListener {
    override fun onAnimationStart(animation: Animation) {
    }

    override fun onAnimationRepeat(animation: Animation) {
    }

    override fun onAnimationEnd(animation: Animation) {
    }
}
