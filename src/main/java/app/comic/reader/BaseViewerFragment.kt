/*
 * Provides the shared base for the reader's state fragments: overridable hooks, plus helpers that
 * show and dismiss error, confirm and progress dialogs in the child fragment manager. Two flags
 * record whether an error or confirm dialog is pending. showErrorDialog and showConfirmDialog set
 * them, and onErrorAction, onConfirmed and onDeclined clear them, so overrides must call super.
 * The flags go into the saved state and come back in onCreate, so after recreation subclasses can
 * tell in onResume that a dialog is still waiting. The host activity is reached by casting it to
 * Viewer.
 */
package app.comic.reader

import android.os.Bundle
import android.view.KeyEvent
import android.view.Menu
import android.view.MotionEvent
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import app.config.AppError
import app.dialog3.ErrorDialogFragment
import app.dialog3.ProgressDialogFragment
import app.dialog3.QuitConfirmDialogFragment
import jp.co.brirovia.android.nextviewer.core.Viewer

abstract class BaseViewerFragment : Fragment() {

    /**
     * True from showErrorDialog until dismissErrorDialog or onErrorAction runs. It survives
     * recreation through the saved state.
     */
    private var errorShown = false
    private var confirmShown = false

    /**
     * Tags used to find the dialogs again in childFragmentManager.
     */
    private val errorDialogTag = "tag_errorDialog"
    private val confirmDialogTag = "tag_confirmDialog"

    /**
     * Bundle keys for the two flags in the saved instance state.
     */
    private val errorDialogKey = "key_errorDialog"
    private val confirmDialogKey = "key_confirmDialog"

    open fun handlesBack(): Boolean = false

    open fun handleKeyDown(keyCode: Int, event: KeyEvent?): Boolean = false

    open fun handleKeyUp(keyCode: Int, event: KeyEvent?): Boolean = false

    open fun onResumeHook() {
        // optional override
    }

    open fun onExitRequested() {
        // optional override
    }

    open fun onMenuSetup(menu: Menu, parentMenu: Menu) {
        // optional override
    }

    open fun handleTouch(event: MotionEvent?): Boolean = false

    open fun onDataReady() {
        // optional override
    }

    /**
     * Returns null while detached. An attached activity that is not a Viewer makes the cast throw
     * ClassCastException.
     */
    fun getViewer(): Viewer? {
        return activity as Viewer?
    }

    /**
     * Any progress dialog and any earlier error dialog are removed first, so only one dialog with
     * this tag is shown. The second argument tells the dialog whether the reason is a network
     * error.
     */
    open fun showErrorDialog(reason: AppError) {
        dismissProgressDialog()
        dismissErrorDialog()
        ErrorDialogFragment.newInstance(reason, reason.isNetworkError()).show(childFragmentManager, errorDialogTag)
        errorShown = true
    }

    /**
     * When no dialog is found by the tag, nothing is dismissed, but the flag is still reset.
     */
    fun dismissErrorDialog() {
        val dialog = childFragmentManager.findFragmentByTag(errorDialogTag) as? DialogFragment
        dialog?.dismiss()
        errorShown = false
    }

    fun isErrorShown(): Boolean = errorShown

    /**
     * False while detached, because getViewer then returns null.
     */
    fun hasProgressDialog(): Boolean {
        val viewer = getViewer()
        return viewer != null && childFragmentManager.findFragmentByTag(ProgressDialogFragment.getTag()) != null
    }

    /**
     * The indeterminate branch ignores messageId. Neither variant can be cancelled by the user.
     */
    fun showProgressDialog(messageId: Int, isIndeterminate: Boolean) {
        if (isIndeterminate) {
            ProgressDialogFragment.showMkSpinnerWithDefaultTag(childFragmentManager, cancelable = false)
        } else {
            ProgressDialogFragment.showSimpleSpinnerWithDefaultTag(childFragmentManager, messageId, cancelable = false)
        }
    }

    /**
     * An IllegalStateException from the fragment manager is swallowed, so callers can use this
     * from task callbacks that may run late.
     */
    fun dismissProgressDialog() {
        try {
            getViewer()
            ProgressDialogFragment.dismissByTag(childFragmentManager)
        } catch (ignored: IllegalStateException) {
            // Fragment not attached or state already lost.
        }
    }

    /**
     * The user's answer comes back through onConfirmed or onDeclined.
     */
    fun showConfirmDialog(message: String, title: String?) {
        QuitConfirmDialogFragment.newInstance(title, message, null, null).show(childFragmentManager, confirmDialogTag)
        confirmShown = true
    }

    fun isConfirmShown(): Boolean = confirmShown

    /**
     * Overrides must call super, or the confirm flag stays set and subclasses keep skipping work
     * in onResume.
     */
    open fun onConfirmed(token: Any?) {
        confirmShown = false
    }

    open fun onDeclined(token: Any?) {
        confirmShown = false
    }

    open fun onErrorAction(type: ErrorDialogFragment.ErrorAction) {
        errorShown = false
    }

    open fun onLoadingChanged(isLoading: Boolean) {
        // optional override
    }

    open fun onProgressVisibilityChanged(isShowing: Boolean) {
        // optional override
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On first creation both flags stay false.
        if (savedInstanceState != null) {
            errorShown = savedInstanceState.getBoolean(errorDialogKey)
            confirmShown = savedInstanceState.getBoolean(confirmDialogKey)
        }
    }

    override fun onResume() {
        super.onResume()
        // Does nothing while detached.
        getViewer()?.refreshOptionsMenu()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(errorDialogKey, errorShown)
        outState.putBoolean(confirmDialogKey, confirmShown)
    }
}
