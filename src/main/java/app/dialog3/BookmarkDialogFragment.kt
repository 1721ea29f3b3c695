/*
 * Shows a bookmark menu for the current content and carries out the chosen action. newInstance
 * packs the scene, step and HeaderCache into arguments. onAttach finds the listener on the
 * activity or on the Viewer's stateFragment. onCreateDialog reports the opening to
 * ConfigEventListener and builds the menu from whether a bookmark already exists.
 * onBookmarkItemSelected maps the tap to open, add or delete, reports it and ends with
 * onDismissed, as cancelling does.
 */
package app.dialog3

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import app.request.ResString
import app.request.ViewerLayouts
import app.touch.HeaderCache
import app.bookmark.BookmarkManager
import jp.co.brirovia.android.nextviewer.core.ConfigEventListener
import jp.co.brirovia.android.nextviewer.core.Viewer

class BookmarkDialogFragment : BaseDialogFragment() {

    interface BookmarkDialogListener {
        fun onBookmarkAdded(sceneNo:Int, stepNo:Int)
        fun onDismissed()
    }

    companion object {
        fun newInstance(contentsManager: HeaderCache, currentSceneNo:Int, currentStepNo:Int): BookmarkDialogFragment {
            val fragment = BookmarkDialogFragment()
            val args = Bundle()
            args.putInt("sceneNo", currentSceneNo)
            args.putInt("stepNo", currentStepNo)
            // HeaderCache must be Serializable for this call; the dialog reads it back with
            // getSerializable and uses its getUniqueID() as the bookmark key.
            args.putSerializable("cm", contentsManager)
            fragment.arguments = args
            return fragment
        }
    }

    private var listener: BookmarkDialogListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Lookup order is the activity first, then the Viewer's stateFragment; if neither
        // implements the listener, attaching fails with ClassCastException.
        if (context is BookmarkDialogListener) {
            listener = context
        }
        else {
            val fragment = (context as Viewer).stateFragment
            if (fragment is BookmarkDialogFragment.BookmarkDialogListener) {
                listener = fragment as BookmarkDialogListener
            }
            else {
                throw ClassCastException("Activity doesn't implement BookmarkDialogListener.")
            }
        }
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)

        listener!!.onDismissed()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = getActivity()

        val configEventListener = ConfigEventListener.getInstance(activity)
        val configId = "config_bookmark"
        configEventListener.onSettingSelected(activity!!, configId)

        val args: Bundle = arguments!!
        val sceneNo = args.getInt("sceneNo")
        val contentsManager = args.getSerializable("cm") as HeaderCache
        val contentsName = contentsManager.getUniqueID()

        val store = BookmarkManager.getInstance()
        val hasBookmark = store.exists(activity, contentsName)

        // Menu order matters: with a bookmark the indices are 0 open, 1 add, 2 delete; without one
        // only add is offered, at index 0.
        val choices: Array<CharSequence> =
                if (hasBookmark) arrayOf(getString(ResString.cnv_bookmark_open), getString(ResString.cnv_bookmark_add), getString(ResString.cnv_bookmark_delete))
                else arrayOf(getString(ResString.cnv_bookmark_add))

        val builder = AlertDialog.Builder(activity)
        builder.setTitle(getString(ResString.bookmark_title))
        builder.setItems(choices) { di, i1 -> onBookmarkItemSelected(contentsManager, activity, hasBookmark, sceneNo, configEventListener, di, i1) }
        return builder.create()
    }

    private fun onBookmarkItemSelected(contentsManager: HeaderCache, activity: FragmentActivity, hasBookmark: Boolean, sceneNo: Int, configEventListener: ConfigEventListener, di: DialogInterface, i1: Int) {
        val contentsName = contentsManager.getUniqueID()
        val store = BookmarkManager.getInstance()
        val inflater = activity.getLayoutInflater()

        // Normalises the tap to the three-item numbering, so with no bookmark the single item
        // becomes add; e.g. hasBookmark false and i1 0 give which 1.
        val which: Int = if (hasBookmark) i1 else 1

        when (which) {
            0 -> {
                // Opening hands the stored scene and step to onBookmarkAdded, not the values
                // passed to this dialog.
                val bs = store.find(activity, contentsName)
                listener!!.onBookmarkAdded(bs!!.getSceneNo(), bs!!.getStepNo())

                val msg = Toast.makeText(activity, ResString.bookmark_opened, Toast.LENGTH_SHORT)
                msg.show()
            }
            1 -> {
                // Adding saves the scene given to newInstance with step 0, then shows a toast
                // built from the bookmark_added_toast layout.
                store.save(activity, contentsName, sceneNo, 0)

                val toast = Toast(activity)
                toast.setDuration(Toast.LENGTH_SHORT)
                val view = inflater.inflate(ViewerLayouts.bookmark_added_toast, null)
                toast.setView(view)
                toast.show()
            }
            2 -> {
                store.remove(activity, contentsName)

                val toast = Toast.makeText(activity, ResString.bookmark_deleted, Toast.LENGTH_SHORT)
                toast.show()
            }
        }

        // イベント通知
        configEventListener.onIntSetting(activity, "config_bookmark", which)

        // The value reported just above is the normalised which, so an add is reported as 1
        // whatever the menu size; onDismissed follows every selection, matching onCancel.
        listener!!.onDismissed()
    }
}
