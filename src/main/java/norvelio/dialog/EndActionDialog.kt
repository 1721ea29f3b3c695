/*
 * Builds an end-of-viewer action menu as an AlertDialog around a custom layout with six buttons
 * plus a negative button, and logs a screen view each time the dialog resumes. Callers chain the
 * set...Callback methods before showing it. Each button click dismisses the dialog and then runs
 * the stored callback wired to that button, and both the negative button and cancelling run
 * cancelCallback. The first button is always hidden, the online section is hidden when
 * ConnectivityHelper reports no connection, and the third button is hidden for Google Play builds.
 */
package norvelio.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.analytics.ScreenViewLogger
import app.analytics.ScreenViewType
import app.config.AppResources
import app.config.DialogKeyListener
import app.story2.ConnectivityHelper
import resources.IdRes
import resources.LayoutRes
import resources.StringRes

class EndActionDialog : DialogFragment() {

    /**
     * Callbacks are held only in these fields, not in the arguments. Any callback left unset is
     * skipped when its button is clicked.
     */
    private var firstCallback: (() -> Unit)? = null
    private var secondCallback: (() -> Unit)? = null
    private var thirdCallback: (() -> Unit)? = null
    private var fourthCallback: (() -> Unit)? = null
    private var fifthCallback: (() -> Unit)? = null
    private var cancelCallback: (() -> Unit)? = null

    /**
     * Logging in onResume records a screen view each time the dialog comes back to the foreground,
     * not only when it is first created.
     */
    override fun onResume() {
        super.onResume()

        ScreenViewLogger().logScreenView(ScreenViewType.ViewerContinueToEnjoyScreen)
    }

    /**
     * Runs on back press or outside touch.
     */
    override fun onCancel(dialog: DialogInterface) {
        cancelCallback?.let { it() }
    }


    /**
     * Each setter returns this so calls can be chained, e.g.
     * EndActionDialog().setFirstCallback(a).setCancelCallback(b).
     */
    fun setFirstCallback(callBackMethod: () -> Unit):EndActionDialog {
        firstCallback = callBackMethod
        return this
    }

    fun setSecondCallback(callBackMethod: () -> Unit):EndActionDialog {
        secondCallback = callBackMethod
        return this
    }

    fun setThirdCallback(callBackMethod: () -> Unit):EndActionDialog {
        thirdCallback = callBackMethod
        return this
    }

    fun setFourthCallback(callBackMethod: () -> Unit):EndActionDialog {
        fourthCallback = callBackMethod
        return this
    }

    fun setFifthCallback(callBackMethod: () -> Unit):EndActionDialog {
        fifthCallback = callBackMethod
        return this
    }

    fun setCancelCallback(callBackMethod: () -> Unit):EndActionDialog {
        cancelCallback = callBackMethod
        return this
    }


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = activity!!
        val inflater = activity.layoutInflater
        // The parent is null because the view is handed to the AlertDialog builder below, which
        // attaches it.
        val view = inflater.inflate(LayoutRes.dialog_end_action, null /* parent */)

        view.findViewById<Button>(IdRes.first_button).setOnClickListener(this::onFirstButtonClick)
        view.findViewById<Button>(IdRes.second_button).setOnClickListener(this::onSecondButtonClick)
        view.findViewById<Button>(IdRes.third_button).setOnClickListener(this::onThirdButtonClick)
        view.findViewById<Button>(IdRes.fourth_button).setOnClickListener(this::onFourthButtonClick)
        view.findViewById<Button>(IdRes.fifth_button).setOnClickListener(this::onFifthButtonClick)
        view.findViewById<Button>(IdRes.sixth_button).setOnClickListener(this::onSixthButtonClick)

        // This button is always hidden, so onFirstButtonClick can't be reached from the UI.
        // firstCallback is still reached through the second button.
        view.findViewById<Button>(IdRes.first_button).visibility = View.GONE

        // When there is no connection, the online_layout section and everything inside it are
        // hidden.
        if (!context!!.let { ConnectivityHelper.isConnected(it) }) {
           view.findViewById<LinearLayout>(IdRes.online_layout).visibility = View.GONE
        }

        if (AppResources.isDistributedOnGooglePlay) {
            view.findViewById<Button>(IdRes.third_button).visibility = View.GONE
        }

        return AlertDialog.Builder(activity)
                .setOnKeyListener(DialogKeyListener())
                .setView(view)
                .setNegativeButton(StringRes.end_action_negative_button, this::onNegativeButtonClick)
                .create()
    }

    private fun onFirstButtonClick(view: View) {
        dismiss()
        firstCallback?.let { it() }
    }

    /**
     * AlertDialog dismisses itself after this button, and that dismissal doesn't trigger onCancel,
     * so cancelCallback runs only once here.
     */
    private fun onNegativeButtonClick(dialog: DialogInterface, which: Int) {
        cancelCallback?.let { it() }
    }

    /**
     * Buttons map to callbacks as follows: second runs firstCallback, third runs thirdCallback,
     * fourth runs secondCallback, fifth runs fourthCallback and sixth runs fifthCallback.
     */
    private fun onSecondButtonClick(view: View) {
        // Each handler dismisses first and then runs its callback, so the callback runs after this
        // dialog's dismissal has started.
        dismiss()
        firstCallback?.let { it() }
    }

    private fun onThirdButtonClick(view: View) {
        dismiss()
        thirdCallback?.let { it() }
    }

    private fun onFourthButtonClick(view: View) {
        dismiss()
        secondCallback?.let { it() }
    }

    private fun onFifthButtonClick(view: View) {
        dismiss()
        fourthCallback?.let { it() }
    }

    private fun onSixthButtonClick(view: View) {
        dismiss()
        fifthCallback?.let { it() }
    }
}
