/*
 * Presents a list of recommended items for a book and lets the user pick one or close the dialog.
 * Callers chain setItems, setItemCallback and setCancelCallback before showing it. The title and
 * items travel in the arguments bundle, while the two callbacks live only in fields.
 * onCreateDialog inflates one row per item, loads each poster with Picasso, wires each row button
 * to itemCallback and logs a list-view event. The close button and cancellation both route to
 * cancelCallback.
 */
package norvelio.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.analytics.EcommerceEvents
import app.config.DialogKeyListener
import app.deeplink.RecommendedItemModel
import com.squareup.picasso.Callback as ImageLoadCallback
import com.squareup.picasso.Picasso
import resources.IdRes
import resources.LayoutRes
import resources.StringRes

/**
 * リコメンドのダイアログ
 */
class RecommendDialogFragment : DialogFragment() {

    /**
     * Both callbacks are optional, and when one is null the matching action only closes the
     * dialog.
     */
    private var itemCallback: ((RecommendedItemModel) -> Unit)? = null
    private var cancelCallback: (() -> Unit)? = null

    /**
     * データセット
     */
    fun setItems(bookTitle: String, items: List<RecommendedItemModel>): RecommendDialogFragment {
        val bundle = Bundle().apply {
            putString("bookTitle", bookTitle)
            // Stored as a typed array under "param", which onCreateDialog reads back with an
            // unchecked cast, so the element type must stay RecommendedItemModel.
            putSerializable("param", items.toTypedArray())
        }
        arguments = bundle
        return this
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        @Suppress("UNCHECKED_CAST")
        val items = arguments!!.getSerializable("param") as Array<RecommendedItemModel>
        val bundleTitle = arguments!!.getString("bookTitle")

        val activity = getActivity()!!
        val layout = activity.layoutInflater.inflate(LayoutRes.dialog_recommend, null)
        layout.findViewById<TextView>(IdRes.recommend_message).also {
            // A null title falls back to a generic phrase; for example "ABC" becomes 「ABC」 before
            // it is formatted into the message.
            val title = bundleTitle?.let { "「$it」" } ?: "このコミック"
            it.text = getString(StringRes.recommend_message, title)
        }

        val linearLayout = layout.findViewById<LinearLayout>(IdRes.recommend_list)

        // アイテムリスト生成
        for (item in items.toList()) {
            val child = activity.layoutInflater.inflate(LayoutRes.item_recommend, null)

            child.findViewById<TextView>(IdRes.recommend_item_title).apply {
                text = item.title
            }
            child.findViewById<TextView>(IdRes.recommend_item_outline).apply {
                text = item.outline
            }
            val poster = child.findViewById<ImageView>(IdRes.recommend_item_image)
            val progress = child.findViewById<ProgressBar>(IdRes.recommend_item_progress)
            // PosterLoadCallback swaps the progress bar for the image once loading succeeds.
            Picasso.get().load(item.imageUrl).into(poster, PosterLoadCallback(poster, progress))

            if (item.xid.isNotEmpty() && item.xid.isNotEmpty()) {
                child.findViewById<View>(IdRes.recommend_item_button).setOnClickListener {
                    // The dialog is dismissed before itemCallback runs, and the selection is
                    // logged only after the callback returns.
                    dismiss()
                    itemCallback?.invoke(item)
                    EcommerceEvents().logRecommendItem(
                        EcommerceEvents.EcommerceEventName.SELECT_ITEM,
                        item
                    )
                }
            } else {
                // Items with an empty xid are still listed, but their button is disabled so they
                // cannot be selected.
                child.findViewById<View>(IdRes.recommend_item_button).isEnabled = false
            }

            linearLayout.addView(child)
        }

        // ダイアログのサイズを内容に合わせる
        layout.post {
            // Posted so it runs after the view is laid out and the dialog window exists, letting
            // the window size itself to the content.
            dialog?.window?.setLayout(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }

        EcommerceEvents().logRecommendItems(
            EcommerceEvents.EcommerceEventName.VIEW_ITEM_LIST,
            items
        )
        return AlertDialog.Builder(context!!)
            .setOnKeyListener(DialogKeyListener())
            .setView(layout)
            .setCancelable(true)
            .setPositiveButton(StringRes.recommend_close) { _, _ ->
                cancelCallback?.invoke()
            }
            .create()
    }

    /**
     * キャンセル時のコールバック登録
     */
    fun setCancelCallback(callBackMethod: () -> Unit): RecommendDialogFragment {
        this.cancelCallback = callBackMethod
        return this
    }

    /**
     * アイテム選択時のコールバック登録
     */
    fun setItemCallback(callBackMethod: (RecommendedItemModel) -> Unit): RecommendDialogFragment {
        this.itemCallback = callBackMethod
        return this
    }

    /**
     * A back press or outside touch lands here and shares cancelCallback with the close button.
     */
    override fun onCancel(dialog: DialogInterface) {
        cancelCallback?.invoke()
    }

    class PosterLoadCallback(
        private val imageView: ImageView,
        private val progressBar: ProgressBar,
    ) : ImageLoadCallback.EmptyCallback() {

        /**
         * Only success is handled, so after a failed load the inherited empty onError leaves the
         * image and progress bar unchanged.
         */
        override fun onSuccess() {
            imageView.visibility = View.VISIBLE
            progressBar.visibility = View.INVISIBLE
        }

    }
}
