/*
 * Builds a dialog that offers to jump to the next or previous episode, go back to the first scene,
 * or cancel. The wording of each option depends on page or non-page mode. newInstance packs the
 * mode, the scene number and a Serializable listener into the fragment arguments, and
 * onCreateDialog reads them back, so the choices come from the arguments alone. Each choice
 * handler dismisses the dialog first and then reports to the listener: CHANGE_TO_NEXT or
 * CHANGE_TO_PREVIOUS for episode moves, or onFirstSceneSelected. The title and labels are format
 * strings that take the mode-specific wording as their arguments.
 */
package app.dialog

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import resources.IdRes
import resources.LayoutRes
import resources.StringRes
import java.io.Serializable

class ChangeEpisodeDialogFragment : DialogFragment() {

    /**
     * Dismissing before notifying means the dialog is already closing when the listener reacts,
     * for example by opening other content.
     */
    private fun onNextClick(listener: ChangeEpisodeDialogFragmentListener, activity: FragmentActivity, v: View) {
        dismiss()
        listener.onEpisodeSelected(activity, CHANGE_TO_NEXT)
    }

    private fun onPreviousClick(listener: ChangeEpisodeDialogFragmentListener, activity: FragmentActivity, v: View) {
        dismiss()
        listener.onEpisodeSelected(activity, CHANGE_TO_PREVIOUS)
    }

    private fun onFirstSceneClick(listener: ChangeEpisodeDialogFragmentListener, activity: FragmentActivity, v: View) {
        dismiss()
        listener.onFirstSceneSelected(activity)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Arguments are required, so a fragment built without newInstance throws a null-pointer
        // exception here.
        val args = arguments!!
        // The listener comes back out of the arguments bundle, so it must be the Serializable
        // implementation that newInstance accepted. Any other type makes this cast throw.
        val listener = args.getSerializable(KEY_LISTENER) as ChangeEpisodeDialogFragmentListener
        val isPageMode = args.getBoolean(KEY_IS_PAGE_MODE)
        // Holds the sceneNo given to newInstance; getInt yields 0 if the key is absent.
        val startPage = args.getInt(KEY_SCENE_NO)
        val activity = activity!!
        val resources = activity.resources

        // Inflating with no parent is acceptable here because AlertDialog supplies the container
        // through setView.
        @SuppressLint("InflateParams")
        val dialogView = activity.layoutInflater.inflate(LayoutRes.dialog_change_episode, null).apply {
            val partNextView: TextView = findViewById(IdRes.change_episode_next)
            // Page mode picks the page wording and otherwise the coma wording. The chosen text
            // then fills the placeholder in change_episode_next_format.
            val partNext = resources.getString(
                    if (isPageMode) {
                        StringRes.change_episode_next_episode_page
                    } else {
                        StringRes.change_episode_next_episode_coma
                    })
            partNextView.text = resources.getString(StringRes.change_episode_next_format, partNext)
            partNextView.setOnClickListener {
                onNextClick(listener, activity, it)
            }
            val partPreviousView: TextView = findViewById(IdRes.change_episode_previous)
            val partPrevious = resources.getString(
                    if (isPageMode) {
                        StringRes.change_episode_previous_episode_page
                    } else {
                        StringRes.change_episode_previous_episode_coma
                    })
            partPreviousView.text = resources.getString(StringRes.change_episode_previous_format, partPrevious)
            partPreviousView.setOnClickListener {
                onPreviousClick(listener, activity, it)
            }
            val firstPageView: TextView = findViewById(IdRes.change_episode_first_scene)
            // Scene 1 is already the start, so the first-scene option is removed with GONE and
            // takes no space. For example, sceneNo 3 shows it and sceneNo 1 hides it; any other
            // value, including 0, shows it.
            if (startPage == 1) {
                firstPageView.visibility = View.GONE
            } else {
                val partFirst = resources.getString(
                        if (isPageMode) {
                            StringRes.change_episode_first_scene_page
                        } else {
                            StringRes.change_episode_first_scene_coma
                        })
                firstPageView.text = partFirst
                firstPageView.setOnClickListener {
                    onFirstSceneClick(listener, activity, it)
                }
            }
            val cancelView: TextView = findViewById(IdRes.change_episode_cancel)
            cancelView.text = resources.getString(StringRes.change_episode_cancel)
            // Cancel only closes the dialog and never calls the listener.
            cancelView.setOnClickListener { dismiss() }
        }

        // Recomputes the same mode-dependent words as the labels above for the title, which takes
        // the next wording, then the previous wording, as its two format arguments.
        val partNext = resources.getString(
                if (isPageMode) {
                    StringRes.change_episode_next_episode_page
                } else {
                    StringRes.change_episode_next_episode_coma
                })
        val partPrevious = resources.getString(
                if (isPageMode) {
                    StringRes.change_episode_previous_episode_page
                } else {
                    StringRes.change_episode_previous_episode_coma
                })
        val title = resources.getString(StringRes.change_episode_title, partNext, partPrevious)

        return AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(dialogView)
                .create()
    }

    /**
     * Callers implement this; direction is CHANGE_TO_NEXT (0) or CHANGE_TO_PREVIOUS (1).
     */
    interface ChangeEpisodeDialogFragmentListener {
        fun onEpisodeSelected(activity: Activity, direction: Int)
        fun onFirstSceneSelected(activity: Activity)
    }

    companion object ChangeEpisodeDialogFactory {
        private const val KEY_IS_PAGE_MODE = "isPageMode"
        private const val KEY_SCENE_NO = "sceneNo"
        private const val KEY_LISTENER = "listener"

        /**
         * @param listener Serializableである必要があります
         */
        fun newInstance(
                isPageMode: Boolean,
                sceneNo: Int,
                listener: ChangeEpisodeDialogFragmentListener
        ): ChangeEpisodeDialogFragment {
            val dlg = ChangeEpisodeDialogFragment()
            val args = Bundle()
            // Rejects a non-Serializable listener up front, because putSerializable needs one and
            // onCreateDialog reads it back with a cast.
            if (listener !is Serializable) {
                throw IllegalArgumentException("listener must be Serailizable")
            }
            args.putSerializable(KEY_LISTENER, listener)
            args.putBoolean(KEY_IS_PAGE_MODE, isPageMode)
            args.putInt(KEY_SCENE_NO, sceneNo)
            dlg.arguments = args
            return dlg
        }

        /**
         * These values are passed as the direction argument of onEpisodeSelected.
         */
        const val CHANGE_TO_NEXT = 0
        const val CHANGE_TO_PREVIOUS = 1
    }
}
