/*
 * Shows and drives a modal progress dialog in one of four styles, keyed by a fragment tag. The
 * companion helpers first dismiss any ProgressDialogFragment already under the target tag, then
 * create a new one. newInstance packs the type, message resource, cancelable flag, maximum
 * progress and dim flag into the arguments. onCreateDialog reads them back to build either an
 * AlertDialog with an inflated spinner layout or a horizontal ProgressDialog. onResume clears
 * backgrounds up the view tree for the non-horizontal styles. setProgressValue moves the
 * horizontal bar, and cancelling notifies the host activity when it implements
 * ProgressCancelListener.
 */
package app.dialog3

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import androidx.fragment.app.FragmentManager
import app.request.ResString
import app.request.ViewerIds
import app.request.ViewerLayouts
import app.config.DialogKeyListener

class ProgressDialogFragment : BaseDialogFragment() {

    /**
     * HORIZONTAL is the only type built as a ProgressDialog with a message, a maximum and a
     * settable value; the other three inflate a layout into an AlertDialog.
     */
    enum class ProgressType {
        INVISIBLE,
        SIMPLE_SPINNER,
        MK_SPINNER,
        HORIZONTAL
    }

    /**
     * Implemented by the hosting activity, not set on the fragment; onCancel checks for it at
     * cancel time.
     */
    interface ProgressCancelListener {
        fun onProgressCancel()
    }

    companion object {

        /**
         * The helpers named "WithDefaultTag", together with showHorizontal, register and dismiss
         * under this one tag, so they replace one another.
         */
        private val TAG = "defaultProgressDialogFragment"

        /**
         * The argument keys must match the ones read in onCreateDialog and onResume. maxProgress
         * is read only for HORIZONTAL, so the spinner helpers pass -1.
         */
        fun newInstance(type: ProgressType, resMessageId: Int, cancelable: Boolean, maxProgress: Int, dimEnabled: Boolean): ProgressDialogFragment {
            val fragment = ProgressDialogFragment()
            val args = Bundle()
            args.putSerializable("type", type)
            args.putInt("messageId", resMessageId)
            args.putBoolean("cancelable", cancelable)
            args.putInt("maxProgress", maxProgress)
            args.putBoolean("dimEnabled", dimEnabled)
            fragment.setArguments(args)
            return fragment
        }

        fun getTag(): String {
            return TAG
        }

        fun showHorizontal(fragmentManager: FragmentManager, resMessageId: Int, cancelable: Boolean, maxProgress: Int) {
            dismissByTag(fragmentManager, getTag())
            newInstance(ProgressType.HORIZONTAL, resMessageId, cancelable, maxProgress, true).show(fragmentManager, getTag())
        }

        fun showInvisible(fragmentManager: FragmentManager, tag: String, cancelable: Boolean) {
            dismissByTag(fragmentManager, tag)
            newInstance(ProgressType.INVISIBLE, ResString.loadingMessage, cancelable, -1, false).show(fragmentManager, tag)
        }

        /**
         * Fragments under the tag that are not ProgressDialogFragment are left alone, and an
         * absent tag does nothing.
         */
        fun dismissByTag(fm: FragmentManager, tag: String = getTag()) {
            fm.findFragmentByTag(tag)?.takeIf { it is ProgressDialogFragment }?.let {
                (it as ProgressDialogFragment).dismiss()
            }
        }

        fun showInvisibleWithDefaultTag(fragmentManager: FragmentManager, cancelable: Boolean) {
            showInvisible(fragmentManager, getTag(), cancelable)
        }

        fun showMkSpinner(fragmentManager: FragmentManager, tag: String, cancelable: Boolean) {
            dismissByTag(fragmentManager, tag)
            ProgressDialogFragment.newInstance(ProgressDialogFragment.ProgressType.MK_SPINNER, ResString.loadingMessage, cancelable, -1, false).show(fragmentManager, tag)
        }

        fun showMkSpinnerWithDefaultTag(fragmentManager: FragmentManager, cancelable: Boolean) {
            showMkSpinner(fragmentManager, getTag(), cancelable)
        }

        fun showSimpleSpinnerWithDefaultTag(fragmentManager: FragmentManager, resMessageId: Int, cancelable: Boolean) {
            showSimpleSpinner(fragmentManager, getTag(), resMessageId, cancelable)
        }

        fun showSimpleSpinner(fragmentManager: FragmentManager, tag: String, resMessageId: Int, cancelable: Boolean, dimEnabled: Boolean = false) {
            dismissByTag(fragmentManager, tag)
            newInstance(ProgressType.SIMPLE_SPINNER, resMessageId, cancelable, -1, dimEnabled).show(fragmentManager, tag)
        }
    }

    /**
     * Call only on HORIZONTAL instances, since the other types build an AlertDialog and the cast
     * would fail. Before the dialog exists, the call does nothing.
     */
    fun setProgressValue(progress: Int) {
        if (dialog != null) {
            val progressDialog = dialog as ProgressDialog
            progressDialog.progress = progress
        }
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        val activity = getActivity()
        if (activity is ProgressCancelListener) {
            activity.onProgressCancel()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity: Activity? = getActivity()
        val args = arguments!!
        val type = args.getSerializable("type") as ProgressDialogFragment.ProgressType
        val maxProgress = args.getInt("maxProgress")
        // newInstance never stores "message", so fragments it creates always resolve the text from
        // messageId.
        var message = args.getString("message")
        if (message == null) {
            message = activity!!.resources.getString(args.getInt("messageId"))
        }
        val cancelable = args.getBoolean("cancelable")
        var dialog: Dialog
        if (type == ProgressDialogFragment.ProgressType.SIMPLE_SPINNER || type == ProgressDialogFragment.ProgressType.MK_SPINNER) {
            val inflater = activity!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            var layoutId: Int
            if (type == ProgressDialogFragment.ProgressType.MK_SPINNER) {
                // MK_SPINNER uses its own layout only when the package name contains "nextviewer";
                // otherwise it looks the same as SIMPLE_SPINNER.
                if (activity.packageName.contains("nextviewer")) {
                    layoutId = ViewerLayouts.progressDialogMk
                } else {
                    layoutId = ViewerLayouts.progressDialog
                }
            } else {
                layoutId = ViewerLayouts.progressDialog
            }
            val layout = inflater.inflate(layoutId, null)
            dialog = AlertDialog.Builder(activity).setView(layout).create()
            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Only the spinner branch reads dimEnabled; INVISIBLE always sets the dim to zero.
            if (!args.getBoolean("dimEnabled")) {
                dialog.window!!.setDimAmount(0.0f)
            }
            // The flag is set on the fragment, not on the dialog, because DialogFragment applies
            // its own cancelable state to the dialog it shows.
            setCancelable(cancelable)
            return dialog
        }
        if (type == ProgressDialogFragment.ProgressType.INVISIBLE) {
            val inflater = activity!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val layout = inflater.inflate(ViewerLayouts.progressDialog, null)
            // INVISIBLE reuses the spinner layout with the progress bar forced visible and a
            // transparent frame.
            layout.findViewById<View>(ViewerIds.progressBar).visibility = View.VISIBLE
            layout.findViewById<View>(ViewerIds.progressFrame).background = ColorDrawable(Color.TRANSPARENT)
            dialog = AlertDialog.Builder(activity).setView(layout).create()
            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog.window!!.setDimAmount(0.0f)
            setCancelable(cancelable)
            return dialog
        }
        val progressDialog = ProgressDialog(activity)
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
        progressDialog.progress = 0
        // The bar starts at 0 and runs up to maxProgress; setProgressValue changes it later.
        progressDialog.max = maxProgress
        progressDialog.setMessage(message)
        progressDialog.setOnKeyListener(DialogKeyListener())
        val window = progressDialog.window
        // Clearing FLAG_DIM_BEHIND removes the dim behind the dialog.
        window!!.setFlags(0, WindowManager.LayoutParams.FLAG_DIM_BEHIND)

        setCancelable(cancelable)
        return progressDialog
    }

    /**
     * DialogFragment shows its dialog in onStart, so by now the layout is attached and its parent
     * chain reaches the window's root views.
     */
    override fun onResume() {
        super.onResume()
        val requireArguments = arguments!!
        val type = requireArguments.getSerializable("type") as ProgressType
        val targetView = dialog
        if ((type == ProgressType.SIMPLE_SPINNER || type == ProgressType.MK_SPINNER || type == ProgressType.INVISIBLE) && targetView != null) {
            // Clear the background of the view and of every ancestor above it
            var view: View? = targetView.findViewById(ViewerIds.progressRoot)
            // The walk ends at the first parent that is not a View, which for an attached window
            // is the view root. The progressRoot view must exist in every non-horizontal layout.
            do {
                view!!.setBackgroundResource(android.R.color.transparent)
                val parent = view!!.parent
                view = if (parent != null && parent is View) parent else null
            } while (view != null)
        }
    }
}
