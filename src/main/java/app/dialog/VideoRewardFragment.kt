/*
 * Runs a rewarded-video flow inside a dialog. The user either skips, or taps watch, which hides
 * the dialog, loads an ad behind a spinner and plays it. On reward, the fragment posts the reward
 * to the server and then shows the same dialog again in a result state. The ad object is kept in
 * rewardedVideo so its listener can show it after loading and onDestroy can release it. Button
 * handlers live in the companion and call back into the fragment. Every outcome is cast to
 * VideoRewardListener, so the host activity must implement it.
 */
package app.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import api.ApiClient
import api.ApiResult
import api.Cancellable
import app.config.DialogKeyListener
import app.dialog3.ProgressDialogFragment
import net.nend.android.NendAdRewardItem
import net.nend.android.NendAdRewardedListener
import net.nend.android.NendAdRewardedVideo
import net.nend.android.NendAdVideo
import resources.IdRes
import resources.LayoutRes
import resources.StringRes

class VideoRewardFragment : DialogFragment() {

    interface VideoRewardListener {
        fun onVideoRewardClosed()
        fun onVideoRewardSkipped()
    }

    /**
     * Created on each startVideo call and null until the first watch tap.
     */
    private var rewardedVideo: NendAdRewardedVideo? = null
    private var pendingRequest: Cancellable? = null

    companion object {
        fun show(fm: FragmentManager) {
            VideoRewardFragment().show(fm, "tag_videoRewardDialog")
        }

        /**
         * Finds the dialog by the same tag show uses, so callers need no reference to it. A
         * fragment under that tag that is not a DialogFragment is ignored.
         */
        fun dismiss(fm: FragmentManager) {
            val fragment = fm.findFragmentByTag("tag_videoRewardDialog")
            if (fragment is DialogFragment) {
                fragment.dismiss()
            }
        }

        private fun handleRewardClose(fragment: VideoRewardFragment, view: View) {
            (fragment.activity as VideoRewardListener).onVideoRewardClosed()
        }

        /**
         * After a video attempt, the close button reports closed, not skipped, the same as the
         * reward-close button.
         */
        private fun handleRewardCancel(fragment: VideoRewardFragment, view: View) {
            (fragment.activity as VideoRewardListener).onVideoRewardClosed()
        }

        private fun onWatchClick(fragment: VideoRewardFragment, view: View, watchButton: View) {
            // Hiding instead of dismissing keeps the fragment and its view alive, so showButtons
            // can bring the same dialog back later.
            fragment.dialog?.hide()
            // A click already runs on the UI thread, so runOnUiThread runs the start right away.
            fragment.activity!!.runOnUiThread { startVideoOnUiThread(fragment, view) }
        }

        private fun startVideoOnUiThread(fragment: VideoRewardFragment, view: View) {
            fragment.startVideo(view)
        }

        private fun onSkipClick(fragment: VideoRewardFragment, view: View) {
            (fragment.activity as VideoRewardListener).onVideoRewardSkipped()
        }
    }

    /**
     * Sets the initial state before any video: watch is visible and close means skip. showButtons
     * later rebinds close.
     */
    private fun bindButtons(view: View) {
        view.findViewById<View>(IdRes.watchButton).apply {
            visibility = View.VISIBLE
            setOnClickListener { watchButton -> onWatchClick(this@VideoRewardFragment, view, watchButton) }
        }
        view.findViewById<View>(IdRes.closeButton).setOnClickListener { v -> onSkipClick(this@VideoRewardFragment, v) }
    }

    /**
     * Switches the dialog to its after-video state. Watch is gone, reward-close is shown, close is
     * rebound from skip to closed, the loading text is hidden, and the dialog hidden by
     * onWatchClick is shown again.
     */
    fun showButtons(view: View) {
        view.findViewById<View>(IdRes.watchButton).visibility = View.GONE
        view.findViewById<View>(IdRes.rewardCloseButton).apply {
            visibility = View.VISIBLE
            setOnClickListener { v -> handleRewardClose(this@VideoRewardFragment, v) }
        }
        view.findViewById<View>(IdRes.closeButton).setOnClickListener { v -> handleRewardCancel(this@VideoRewardFragment, v) }

        view.findViewById<TextView>(IdRes.loadingText).visibility = View.GONE
        dialog?.show()
    }

    /**
     * Reached after the server accepted the reward. It sets the title and shows the label before
     * switching the buttons.
     */
    fun showErrorState(view: View) {
        view.findViewById<TextView>(IdRes.errorTitle).setText(StringRes.rewardErrorTitle)
        view.findViewById<TextView>(IdRes.errorLabel).visibility = View.VISIBLE
        showButtons(view)
    }

    fun showFailureState(view: View, errorCode: Int) {
        view.findViewById<TextView>(IdRes.errorTitle).visibility = View.GONE
        view.findViewById<TextView>(IdRes.errorDetail).apply {
            visibility = View.VISIBLE
            // Only code 204 replaces the detail text. Other codes, including the -1 used for play
            // and server failures, keep whatever text the layout holds.
            if (errorCode == 204) {
                setText(StringRes.rewardErrorDetail)
            }
        }
        showButtons(view)
    }

    fun startVideo(view: View) {
        Log.d("VideoAd", "startVideo")
        // The spinner lives in the child fragment manager, so dismissByTag in the load callbacks
        // finds it there.
        ProgressDialogFragment.showMkSpinnerWithDefaultTag(childFragmentManager, false)

        rewardedVideo = NendAdRewardedVideo(activity, 0, "YOUR_NEND_API_KEY").apply {
            setUserId("DUMMY_USER_ID")
            // The listener is set before loadAd below, so no load callback is missed. Its
            // callbacks reach the dialog through the captured view.
            setAdListener(object : NendAdRewardedListener {
                override fun onFailedToLoad(nendAdVideo: NendAdVideo<*, *>, errorCode: Int) {
                    Log.w("VideoAd", "onFailedToLoad reward")
                    Log.w("VideoAd", "VideoAdError code : $errorCode")
                    // Closes the spinner before the dialog is shown again with the failure
                    // details.
                    ProgressDialogFragment.dismissByTag(childFragmentManager)
                    showFailureState(view, errorCode)
                }

                override fun onFailedToPlay(nendAdVideo: NendAdVideo<*, *>) {
                    Log.d("VideoAd", "onFailedToPlay reward")
                    showFailureState(view, -1)
                }

                override fun onLoaded(nendAdVideo: NendAdVideo<*, *>) {
                    Log.d("VideoAd", "onLoaded reward")
                    ProgressDialogFragment.dismissByTag(childFragmentManager)
                    // showAd runs only when the ad reports itself loaded. Otherwise this callback
                    // only logs.
                    if (rewardedVideo?.isLoaded() == true) {
                        Log.d("VideoAd", "showAd")
                        rewardedVideo!!.showAd(activity)
                    } else {
                        Log.d("VideoAd", "Loading is not completed.")
                    }
                }

                override fun onStarted(nendAdVideo: NendAdVideo<*, *>) {
                    Log.d("VideoAd", "onStarted reward")
                }

                override fun onStopped(nendAdVideo: NendAdVideo<*, *>) {
                    Log.d("VideoAd", "onStopped reward")
                }

                override fun onShown(nendAdVideo: NendAdVideo<*, *>) {
                    Log.d("VideoAd", "onShown reward")
                }

                override fun onAdClicked(nendAdVideo: NendAdVideo<*, *>) {
                    Log.d("VideoAd", "onAdClicked reward")
                }

                override fun onCompleted(nendAdVideo: NendAdVideo<*, *>) {
                    Log.d("VideoAd", "onCompleted reward")
                }

                override fun onClosed(nendAdVideo: NendAdVideo<*, *>) {
                    Log.d("VideoAd", "onClosed reward")
                }

                override fun onInformationClicked(nendAdVideo: NendAdVideo<*, *>) {
                    Log.d("VideoAd", "onInformationClicked reward")
                }

                override fun onRewarded(nendAdVideo: NendAdVideo<*, *>, rewardItem: NendAdRewardItem) {
                    val name = rewardItem.getCurrencyName()
                    val amount = rewardItem.getCurrencyAmount()
                    Log.d("VideoAd", "onRewarded")
                    Log.d("VideoAd", "currencyName : $name")
                    Log.d("VideoAd", "currencyAmount : $amount")
                    // Sends the currency name and amount to the server. Success needs both a
                    // successful result and the OK response code. Anything else shows the failure
                    // state with -1.
                    ApiClient.post(
                        "auth/rewarded/video",
                        listOf("reward_name" to name, "reward_amount" to amount),
                        true,
                        { response ->
                            val result = ApiResult(response, Any::class.java)
                            if (result.isSuccess && result.getResCode() == "OK") {
                                Log.d("VideoAd", "api success")
                                showErrorState(view)
                            } else {
                                Log.e("VideoAd", "api error")
                                showFailureState(view, -1)
                            }
                        }
                    )
                }
            })
        }

        Log.d("VideoAd", "start load ad")
        rewardedVideo!!.loadAd()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // ApiClient is set up on attach, before any reward can be posted from onRewarded.
        ApiClient.configureEndpoint(context)
        ApiClient.initialize(context)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = activity!!.layoutInflater.inflate(LayoutRes.videoRewardLayout, null)
        bindButtons(view)
        // DialogFragment applies this flag to the dialog it creates, so back and outside touches
        // do not cancel it despite the Builder's setCancelable(true).
        isCancelable = false

        val dialog = AlertDialog.Builder(context!!)
            .setOnKeyListener(DialogKeyListener())
            .setView(view)
            .setCancelable(true)
            .create()
        // A transparent window background leaves only the inflated layout's own background
        // visible.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return dialog
    }

    override fun onDestroy() {
        // Releases the ad created by startVideo, if there is one, when the fragment is destroyed.
        rewardedVideo?.releaseAd()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        // Cancels any pending request when the fragment pauses. The field is cleared so a later
        // pause does not cancel it again.
        pendingRequest?.cancel()
        pendingRequest = null
    }

    /**
     * Reports closed, the same as the close buttons after a video attempt.
     */
    override fun onCancel(dialog: DialogInterface) {
        (activity as VideoRewardListener).onVideoRewardClosed()
    }
}
