/*
 * Builds a BookshelfBooksPresenter in onCreate and holds the item-click, retry and cancel
 * callbacks for subclasses. The presenter is assembled from repositories and caches made from the
 * fragment's context, so it stays null until onCreate runs. setOnCancel and setOnItemClick return
 * the fragment itself, so they can be chained before it is shown. A back press runs the cancel
 * callback and then dismisses.
 */
package app.dialog2

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import app.book.storage.BookshelfRepository
import app.bookshelf.ActivityEvents
import app.bookshelf3.BookshelfManager
import app.data.remote.ContentDownloadRepository
import app.data.remote.ContentDownloader
import app.data.repository.BookRepository
import app.data.repository.ContentsFileRepository
import app.data.repository.HeaderFileRepository
import app.storage.ContentCache
import app.storage.HeaderCache
import bookshelf.presenter.BookshelfBooksPresenter
import jp.qualalia.spica.nextviewer.AppDatabase

@Suppress("UNCHECKED_CAST")
abstract class BaseDialogFragment<T> : DialogFragment(), ActivityEvents {

  /**
   * Set through setOnItemClick and null until then.
   */
  protected var itemClickListener: ((T) -> Unit?)? = null
  protected open val retryListener: (() -> Unit?)? = null
  private var cancelListener: (() -> Unit?)? = null

  protected var presenter: BookshelfBooksPresenter? = null

  override fun getLayoutId(): Int? = null

  override fun onBackPressed2() {
    cancelListener?.invoke()
    dismiss()
  }

  override fun onResume2() {
  }

  override fun onActivityResult3(requestCode: Int, resultCode: Int, data: Intent?) {
  }

  /**
   * Throws IllegalArgumentException when the fragment has no context. Otherwise every repository,
   * cache and downloader gets that same context, and the local bookshelf repository also gets the
   * AppDatabase instance for it.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    (context ?: throw IllegalArgumentException("Context cannot be Null")).apply {
      presenter = BookshelfBooksPresenter(this@BaseDialogFragment,
                                          BookshelfManager(
                                                  BookRepository(this,
                                                                         BookshelfRepository(
                                                                                 AppDatabase.getInstance(
                                                                                         this),
                                                                                 this),
                                                                         app.data.remote.BookshelfRepository(
                                                                           this)),
                                                  HeaderFileRepository(HeaderCache(this),
                                                                       ContentDownloadRepository(
                                                                               this)),
                                                  ContentsFileRepository(ContentCache(this),
                                                                         ContentDownloader(this))))
    }
  }

  /**
   * Replaces any earlier cancel callback; within this class only onBackPressed2 invokes it.
   */
  fun setOnCancel(l: () -> Unit?): BaseDialogFragment<T> {
    cancelListener = l
    return this
  }

  fun setOnItemClick(l: (T) -> Unit?): BaseDialogFragment<T> {
    itemClickListener = l
    return this
  }

  companion object
}
