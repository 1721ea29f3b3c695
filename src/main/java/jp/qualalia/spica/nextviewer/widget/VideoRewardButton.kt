package jp.qualalia.spica.nextviewer.widget

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton

/**
 * The home screen's button that opens the rewarded video. It is shown activated while a reward
 * can be had (a skipped video makes it available again).
 */
class VideoRewardButton(context: Context, attrs: AttributeSet?) : ExtendedFloatingActionButton(context, attrs) {

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        isActivated = rewardAvailable
    }

    companion object {
        private var rewardAvailable = true

        @JvmStatic
        fun setRewardAvailable(available: Boolean) {
            rewardAvailable = available
        }
    }
}
