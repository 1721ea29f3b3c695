/*
 * Shows a non-cancelable list of bookshelves with check boxes, loaded from the presenter with the
 * shelf whose ID is "0" left out. After the dialog is shown, the positive button's handler is
 * replaced. With nothing checked it does nothing; otherwise it asks for confirmation, then passes
 * the checked bookshelves to itemClickListener and closes. The negative button calls retryListener
 * and dismisses, and onStop tells the presenter to dispose its work.
 */
package app.dialog2

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.bookshelf2.BookshelfSelectAdapter
import jp.qualalia.spica.nextviewer.api.response.Bookshelf
import resources.IdRes
import resources.LayoutRes
import resources.StringRes

class BookshelfPickerDialog : BaseDialogFragment<List<Bookshelf>>() {

    companion object {
        val TAG = BookshelfPickerDialog::class.java.simpleName

        fun newInstance() = BookshelfPickerDialog()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = activity ?: throw IllegalArgumentException("Activity cannot be Null")
        val layout = LayoutInflater.from(activity).inflate(LayoutRes.n, null)
        val adapter = BookshelfSelectAdapter(mutableListOf())
        val builder = AlertDialog.Builder(activity)

        // The loading view stays visible until the first loadBookshelves callback fills the
        // adapter and hides it.
        val loadingView = layout.findViewById<View>(IdRes.V1).apply {
            visibility = View.VISIBLE
        }
        presenter?.loadBookshelves({ bookshelves ->
            adapter.clearBookshelves()
            // The adapter is cleared before adding, so a repeated callback replaces the list
            // instead of appending to it.
            adapter.addBookshelves(bookshelves.filterNot { it.bookshelfId == "0" })
            adapter.notifyDataSetChanged()
            loadingView.visibility = View.GONE
        })
        layout.findViewById<RecyclerView>(IdRes.S2).setAdapter(adapter)

        // A null positive listener still creates the button, and the show listener below takes it
        // over.
        builder.setView(layout)
                .setPositiveButton(StringRes.r, null)
                .setNegativeButton(StringRes.A, { dialog, _ ->
                    retryListener?.invoke()
                    dismiss()
                })
                .create()

        isCancelable = false

        val alertDialog = builder.create()
        alertDialog.setOnShowListener {
            // Replaces the positive button's handler so the dialog stays open until the choice is confirmed
            (dialog as? AlertDialog)
                    ?.getButton(AlertDialog.BUTTON_POSITIVE)?.setOnClickListener {
                // Maps the checked rows to their Bookshelf objects in adapter order.
                val bookshelves = adapter.bookshelves.filter {
                    it.isCheck
                }.map {
                    it.bookshelf
                }
                if (bookshelves.isEmpty()) {
                    return@setOnClickListener // 本棚が一つも選ばれてない場合は何も反応しない
                }

                showConfirmDialog {
                    itemClickListener?.invoke(bookshelves)
                    // The picker closes only after the confirmation's positive button; declining
                    // the confirmation leaves the picker open with its checks.
                    alertDialog.dismiss()
                }
            }
        }

        return alertDialog
    }

    override fun onStop() {
        super.onStop()
        // Calls disposeAll every time the fragment stops, not only when it is destroyed.
        presenter?.disposeAll()
    }

    private fun showConfirmDialog(completion: () -> Unit) {
        val activity = activity ?: return
        AlertDialog.Builder(activity)
                .setMessage(StringRes.l)
                .setPositiveButton(StringRes.r) { _, _ -> completion() }
                .setNegativeButton(StringRes.A, null)
                .setCancelable(false)
                .create().show()
    }
}
