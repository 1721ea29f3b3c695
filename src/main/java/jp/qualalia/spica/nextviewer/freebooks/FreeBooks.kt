/*
 * Shows a three-column grid of free books passed in through the launching intent, and opens a
 * sample in the viewer when one is tapped. onCreate reads the title, a position and a serialized
 * FreeBooksResponse, and BookAdapter renders that response's books array. A tap shows
 * DownloadTicketFragment with a progress spinner. The result comes back through
 * onFreeBookDownloadReady, which dismisses the spinner and either launches the viewer or shows an
 * error dialog. When the viewer returns with MainActivity.resultOkCode, that result is passed to
 * this activity's caller and the activity finishes with its shared-element exit transition.
 */
package jp.qualalia.spica.nextviewer.freebooks

import app.analytics.CustomEventLogger
import app.analytics.CustomEventType
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import api.ApiResult
import app.book.ViewInfoResponse
import com.squareup.picasso.Picasso
import app.config.AppError
import app.dialog3.ErrorDialogFragment
import app.dialog3.ProgressDialogFragment
import freebook.DownloadTicketFragment
import freebook.FreeBookDownloadListener
import jp.qualalia.spica.nextviewer.api.response.FreeBook
import jp.qualalia.spica.nextviewer.api.response.FreeBooksResponse
import jp.qualalia.spica.nextviewer.main.MainActivity
import app.analytics.AnalyticsUserParams
import resources.IdRes
import resources.LayoutRes
import resources.StringRes
import app.story2.ConnectivityHelper
import app.story2.ResumeStore
import app.story2.ViewerLauncher2

class FreeBooks : AppCompatActivity(), FreeBookDownloadListener {

    /**
     * Intent extra keys the caller uses for the screen title, the position embedded in transition
     * names and the serialized FreeBooksResponse.
     */
    companion object {
        val titleExtraKey = "name"
        val positionExtraKey = "position"
        val booksExtraKey = "books"
    }

    inner class BookAdapter : RecyclerView.Adapter<BookAdapter.BookViewHolder>() {
        /**
         * Posted from onBindViewHolder so that the enter transition postponed in onCreate starts
         * once the first cell exists; it holds a reference to the activity until the handler runs
         * it.
         */
        inner class PostponedStartRunnable(private val books: FreeBooks) : Runnable {

            override fun run() {
                books.supportStartPostponedEnterTransition()
            }
        }

        inner class BookViewHolder(v: View) : RecyclerView.ViewHolder(v) {
            val container: View = v.findViewById(IdRes.BookFrame)
            val thumbnail: ImageView = v.findViewById(IdRes.BookThumbnail)
            val title: TextView = v.findViewById(IdRes.BookName)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookViewHolder {
            return BookViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(LayoutRes.item_free_books, parent, false)
            )
        }

        /**
         * The spinner is shown under progressTag and stays up until onFreeBookDownloadReady
         * dismisses it by that tag. A bookId that is null or not numeric is logged as null.
         */
        private fun onBookClick(book: FreeBook) {
            DownloadTicketFragment.show(supportFragmentManager, book)
            ProgressDialogFragment.showSimpleSpinner(
                supportFragmentManager, progressTag, StringRes.free_books_loading, false, true
            )

            CustomEventLogger().logEvent(
                CustomEventType.ClickReadFreeChapter(book.bookId?.let { it.toIntOrNull() })
            )
        }

        override fun onBindViewHolder(holder: BookViewHolder, position: Int) {
            // Returns without binding when books is null; getItemCount reports 0 in that case, so
            // no rows are requested anyway.
            val book = books?.get(position) ?: return
            // Transition names combine the activity's position extra with the item index, so each
            // cell's name is distinct within this screen; for example, position 2 and item 5 give
            // sharedThumbnail_2_5.
            ViewCompat.setTransitionName(
                holder.thumbnail,
                "sharedThumbnail_${this@FreeBooks.position}_$position"
            )

            // The postponed transition from onCreate starts when item 0 is bound; with no books,
            // onCreate starts it itself.
            if (position == 0) {
                // Start the postponed enter transition shortly after the first item is bound.
                handler.postDelayed(PostponedStartRunnable(this@FreeBooks), 100)
            }

            // load thumbnail image
            Picasso.get().load(book.thumbnailUrl).into(holder.thumbnail)
            holder.title.text = book.bookName
            holder.container.setOnClickListener { onBookClick(book) }
        }

        override fun getItemCount(): Int {
            return books?.size ?: 0
        }
    }

    /**
     * Shared by onBookClick, which shows the spinner, and onFreeBookDownloadReady, which dismisses
     * it, so both must use this same tag.
     */
    val progressTag = "tag_freeBooksApiProgressModal"
    private val errorTag = "tag_freeBooksApiErrorDialog"

    /**
     * Read from the intent in onCreate and 0 when absent; used only to build thumbnail transition
     * names.
     */
    private var position: Int = 0
    /**
     * Stays null when the books extra is missing or is not a FreeBooksResponse.
     */
    private var books: Array<FreeBook>? = null
    /**
     * Bound to the looper of the thread that creates the activity, so the posted transition start
     * runs on that thread.
     */
    private val handler = Handler()

    /**
     * Builds viewer options for a sample read from page 1 with bookmarks off, clears any stored
     * resume state, then starts the viewer for a result that onActivityResult inspects.
     */
    private fun launchViewer(freeBook: FreeBook, viewInfo: ViewInfoResponse) {
        val options = ViewerLauncher2.LaunchParams()
        options.startPage = 1
        options.bookName = freeBook.bookName ?: ""
        options.title = "${freeBook.bookName} - サンプル版"
        options.extraInfo = AnalyticsUserParams.getUserParam(this)
        options.p17Value = ConnectivityHelper.getLoginId(this) ?: ""
        options.isFromBookshelf = false
        options.bookmarkFlag = false
        ResumeStore.clearResume(this)
        val intent =
            ViewerLauncher2.createViewerIntent(this, viewInfo, options, manageBookmark = false)
        startActivityForResult(intent, MainActivity.requestCodeViewerReturn)
    }

    /**
     * Both branches unwrap with !!, so a successful result must carry a value and a failed one
     * must carry an error.
     */
    override fun onFreeBookDownloadReady(book: FreeBook, result: ApiResult<ViewInfoResponse?>) {
        ProgressDialogFragment.dismissByTag(supportFragmentManager, progressTag)
        if (result.isSuccess) {
            launchViewer(book, result.value!!)
        } else {
            showErrorDialog(result.error!!)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any other request code or result code leaves this screen open.
        if (requestCode == MainActivity.requestCodeViewerReturn && resultCode == MainActivity.resultOkCode) {
            setResult(resultCode, data)
            finishActivity()
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.activity_free_books)
        // postpone the shared element enter transition until the first item is bound.
        supportPostponeEnterTransition()

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = intent.getStringExtra(titleExtraKey)

        position = intent.getIntExtra(positionExtraKey, 0)
        // A missing extra, or one of another type, leaves books null.
        intent.getSerializableExtra(booksExtraKey).let { serializable ->
            (serializable as? FreeBooksResponse)?.let {
                books = it.books
            }
        }

        // Without books, item 0 is never bound, so the transition would otherwise stay postponed.
        if (books.isNullOrEmpty()) {
            supportStartPostponedEnterTransition()
        }

        // setup books recycler view
        findViewById<RecyclerView>(IdRes.free_books_list)?.run {
            adapter = BookAdapter()
            // Three books per row.
            layoutManager = GridLayoutManager(this@FreeBooks, 3)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finishActivity()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Finish activity with shared transition exit effect.
     */
    private fun finishActivity() {
        supportFinishAfterTransition()
    }

    private fun showErrorDialog(error: AppError) {
        ErrorDialogFragment.newInstance(error)
            .show(supportFragmentManager, errorTag)
    }

    /**
     * Back uses the same transition-aware finish as the up button.
     */
    override fun onBackPressed() {
        finishActivity()
    }
}
