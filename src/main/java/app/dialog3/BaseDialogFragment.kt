package app.dialog3

import androidx.fragment.app.DialogFragment

/** Base of the viewer's dialogs. */
open class BaseDialogFragment : DialogFragment()
