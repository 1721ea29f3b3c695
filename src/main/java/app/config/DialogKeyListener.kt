package app.config

import android.content.DialogInterface
import android.view.KeyEvent

/**
 * Set on the app's dialogs in place of the system's key handling: the search key, which would
 * otherwise close a dialog, is consumed; every other key is handled as usual.
 */
class DialogKeyListener : DialogInterface.OnKeyListener {
    override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
        return keyCode == KeyEvent.KEYCODE_SEARCH
    }
}
