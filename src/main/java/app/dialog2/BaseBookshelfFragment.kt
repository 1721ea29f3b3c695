/*
 * Shows books in a RecyclerView, loads more as the user scrolls to the bottom, and lets the user
 * re-sort the list from a floating button. Subclasses call setUpRecyclerView with a load callback
 * and pass each finished page to onBooksLoaded. The scroll stream lets one bottom event through
 * per emission of reloadSubject, so page loads and re-arming take turns. While a page loads, a
 * padding Book sits at the end of the adapter and no divider is drawn under it. Choosing a new
 * sort clears the adapter and books and hands the checked and unchecked items to
 * onSelectionChanged.
 */
package app.dialog2

import android.animation.Animator
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.graphics.Canvas
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.bookshelf.FilterBottomSheet
import app.bookshelf.FilterPreferences.SortDirection
import app.bookshelf.FilterPreferences.SortOrder
import app.bookshelf2.BookshelfAdapter
import app.bookshelf2.BookshelfAdapter.BookItem
import app.story2.afterMeasured
import io.reactivex.subjects.PublishSubject
import jp.qualalia.spica.nextviewer.api.response.Book
import jp.qualalia.spica.nextviewer.widget.SimpleFloatingLayout
import resources.NotificationDrawableRes
import resources.StringRes
import scrollevents.RecyclerViewScrollEvent
import scrollevents.scrollEvents

@Suppress("UNCHECKED_CAST")
abstract class BaseBookshelfFragment<T, S> : BaseDialogFragment<T>() {

  // View
  protected lateinit var adapter: BookshelfAdapter
  protected var loadingView: View? = null
  protected var footerView: View? = null
  /**
   * Assigning a layout also makes a tap on it open the sort sheet, anchored to that layout.
   */
  protected var floatingLayout: SimpleFloatingLayout? = null
    set(value) {
      field = value
      value?.apply {
        setOnClickListener {
          openSortDialog(this)
        }
      }
    }
  private var recyclerView: RecyclerView? = null

  // Elevation of the floating layout before it was lowered for touch
  protected var elevation = 0f
    private set

  // State
  var isLoadingMore = false

  // Data
  protected val selectedItems = mutableListOf<BookItem>()
  protected var books = mutableListOf<Book>()
  protected val reloadSubject = PublishSubject.create<Unit>()
  /**
   * Callback for a finished page: the first list goes to the adapter, the second is merged into
   * books, and the third value is the total count available. It clears the loading flag and
   * removes a trailing padding row left by loadMoreItem before appending.
   */
  protected val onBooksLoaded: (List<BookItem>, List<Book>, Int) -> Unit = { myBookshelfBooks: List<BookItem>, usersBooks: List<Book>, totalSize: Int ->
    isLoadingMore = false
    val lastItem = adapter.getBooks().lastOrNull()
    if (lastItem?.book?.isPadding == true) {
      val index = adapter.getBooks().lastIndex
      if (index >= 0) {
        adapter.removeAt(index)
      }
    }
    books.addAll(usersBooks)
    books = books.distinctBy { it.bookId }.toMutableList()
    adapter.addBooks(myBookshelfBooks)
    adapter.notifyDataSetChanged()

    floatingLayout?.visibility = if (adapter.getBooks().isEmpty()) View.GONE else View.VISIBLE
    loadingView?.visibility = View.GONE
    onBooksUpdated(myBookshelfBooks.map { it.book })
    if (totalSize > adapter.getBooks().size) {
      // More items remain, for example totalSize 50 with 20 rows shown, so the bottom-of-list
      // trigger is re-armed. When totalSize is not above the shown count, no further page is
      // requested.
      reloadSubject.onNext(Unit)
    }
    footerView?.afterMeasured {
      // Once layout has run, the footer is fixed at the width and height it was measured with.
      layoutParams = FrameLayout.LayoutParams(measuredWidth, measuredHeight)
    }
  }

  // Sort
  protected var sortType = SortOrder.PURCHASED
  /**
   * These defaults are passed to the sort sheet until the user picks another order.
   */
  protected var sortOrder = SortDirection.DESC

  /**
   * While touched, the floating layout fades to 30% alpha and loses its elevation. On release it
   * fades back to full alpha, and its elevation comes back only when that animation ends or is
   * cancelled. The saved elevation is read whenever the cached value is 0, so a layout whose own
   * elevation is 0 is read again on each call.
   */
  private fun animateElevation(on: Boolean) {
    if (elevation == 0f) {
      elevation = floatingLayout?.elevation ?: 0f
    }
    if (on) {
      floatingLayout?.elevation = 0f
    }
    floatingLayout?.animate()?.alpha(if (on) 0.3f else 1f)?.setListener(object : Animator.AnimatorListener {
              override fun onAnimationRepeat(animation: Animator) = Unit

              override fun onAnimationEnd(animation: Animator) = applyElevation()

              override fun onAnimationCancel(animation: Animator) = applyElevation()

              override fun onAnimationStart(animation: Animator) = Unit

              private fun applyElevation() {
                if (!on) {
                  floatingLayout?.elevation = elevation
                }
              }
            })
  }

  /**
   * Does nothing without a parent fragment, because the sheet is shown in the parent's child
   * fragment manager and targets the parent's target fragment.
   */
  private fun openSortDialog(floatingLayout: SimpleFloatingLayout) {
    parentFragment?.let { parentFragment ->
      FilterBottomSheet.Factory
              .showWithListener(
                      parentFragment.childFragmentManager,
                      false,
                      sortType.toString(),
                      sortOrder.toString()) { order, direction ->
                sortType = order
                sortOrder = direction
                loadingView?.visibility = View.VISIBLE
                floatingLayout.visibility = View.GONE
                // The merged list from the presenter is split. Checked items are added to
                // selectedItems. Unchecked items are kept only if their bookId is still in books,
                // which is read before it is cleared below. The next load then starts from an
                // empty list in the new order.
                presenter?.mergeItems(selectedItems, adapter.getBooks()) { currentBooks ->
                  val selectedBooks = currentBooks.filter { it.isChecked }
                  val unselectedBooks =
                    currentBooks.filter { it.isChecked.not() }.filter { unselectedBook ->
                      books.any { book ->
                        book.bookId == unselectedBook.book.bookId
                      }
                    }
                  selectedItems.addAll(selectedBooks)
                  adapter.clear()
                  books.clear()
                  adapter.notifyDataSetChanged()

                  onSelectionChanged(selectedBooks, unselectedBooks)
                  showLoadingView()
                }
              }
              .setTargetFragment(parentFragment.targetFragment, 0)
    }
  }

  /**
   * Returns false, so the RecyclerView still receives every touch and scrolls; only the floating
   * layout's look reacts.
   */
  private fun handleTouch(event: MotionEvent): Boolean {
    when (event.action) {
      MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> animateElevation(true)
      MotionEvent.ACTION_UP -> animateElevation(false)
    }
    return false
  }

  /**
   * True when the last adapter position is visible, for example 20 items with last visible
   * position 19. False when there is no layout manager. Any other layout manager type fails the
   * LinearLayoutManager cast.
   */
  private fun isAtBottom(recyclerView: RecyclerView, event: RecyclerViewScrollEvent?) =
    recyclerView.layoutManager?.run {
      itemCount - 1 <= (this as LinearLayoutManager).findLastVisibleItemPosition()
    } ?: false

  private fun onScrolledToEnd(
    recyclerView: RecyclerView,
    loadMore: () -> Unit,
    event: RecyclerViewScrollEvent?
  ) {
    // Set before posting so that, from the next draw on, the divider under the trailing padding
    // row is skipped. onBooksLoaded resets it.
    isLoadingMore = true
    // Runs on a later pass of the main message queue rather than inside the scroll callback.
    recyclerView.post {
      loadMoreItem(recyclerView, loadMore)
    }
  }

  protected open fun showLoadingView() {
    loadingView?.visibility = View.VISIBLE
    floatingLayout?.visibility = View.GONE
  }

  /**
   * Appends a padding Book as a placeholder row, notifies only that one insertion, then asks the
   * subclass to fetch the next page.
   */
  private fun loadMoreItem(recyclerView: RecyclerView, loadMore: () -> Unit) {
    // Adapterに Loaded pading book を追加
    adapter.addBook(Book().apply { isPadding = true })
    recyclerView.adapter?.notifyItemInserted(adapter.getBooks().lastIndex)
    loadMore()
  }

  /**
   * The dialog cannot be cancelled, so l runs only from the positive button. Nothing is shown when
   * the fragment has no activity.
   */
  protected fun showConfirmDialog(l: () -> Unit) {
    activity?.run {
      AlertDialog.Builder(this)
          .setTitle(StringRes.confirmTitle)
          .setMessage(StringRes.confirmMessage)
          .setPositiveButton(StringRes.ok) { _, _ -> l() }
          .setCancelable(false)
          .create()
          .show()
    }
  }

  /**
   * Same non-cancellable form. When listener is null, OK just closes the dialog.
   */
  protected fun showErrorDialog(listener: (() -> Unit)? = null) {
    activity?.run {
      AlertDialog.Builder(this)
          .setTitle(StringRes.errorTitle)
          .setMessage(StringRes.errorMessage)
          .setPositiveButton(StringRes.ok) { _, _ -> listener?.invoke() }
          .setCancelable(false)
          .create()
          .show()
    }
  }

  /**
   * onBooksUpdated receives the books of the page just added; onSelectionChanged receives the
   * split computed after a sort change.
   */
  open protected fun onBooksUpdated(books: List<Book>) {}
  open protected fun onSelectionChanged(selectItem: List<BookItem>, unSelectItem: List<BookItem>) {}

  /**
   * Presenter teardown is split: disposeAll runs on stop and disposeBookDisposable on destroy.
   */
  override fun onStop() {
    super.onStop()
    presenter?.disposeAll()
  }

  override fun onDestroy() {
    super.onDestroy()
    presenter?.disposeBookDisposable()
  }

  @SuppressLint("ClickableViewAccessibility")
  protected fun setUpRecyclerView(recyclerView: RecyclerView?, loadMore: () -> Unit) {
    recyclerView?.run {
      adapter = this@BaseBookshelfFragment.adapter
      setHasFixedSize(false)
      addItemDecoration(createItemDecoration())
      setOnTouchListener { view, event -> this@BaseBookshelfFragment.handleTouch(event) }
      // Each reloadSubject emission lets exactly one bottom-of-list scroll event through. repeat
      // then subscribes again and waits for the next emission. reloadSubject is a PublishSubject,
      // so an emission made while nothing is waiting is lost.
      presenter?.addDisposable(this.scrollEvents()
              .filter { isAtBottom(this, it) }
              .skipUntil(reloadSubject)
              .take(1)
              .repeat()
              .subscribe { this@BaseBookshelfFragment.onScrolledToEnd(this, loadMore, it) })
      // Emitted after subscribing so that the first trip to the bottom loads a page; an emission
      // before subscribing would never reach skipUntil.
      reloadSubject.onNext(Unit)
    }
    this.recyclerView = recyclerView
  }

  private fun createItemDecoration(): RecyclerView.ItemDecoration =
    object : RecyclerView.ItemDecoration() {
      private val drawable =
        ContextCompat.getDrawable(activity!!, NotificationDrawableRes.divider)

      // Draws a divider below each visible child. While isLoadingMore is set, the last child, the
      // padding row, gets none: with 5 children, dividers go under children 0 to 3.
      override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val left = parent.paddingLeft
        val right = parent.width - parent.paddingRight

        val childCount = parent.childCount
        (1..childCount).forEach { i ->
          when {
            isLoadingMore && i == childCount -> Unit
            else -> {
              val child = parent.getChildAt(i - 1)

              val params = child.layoutParams as RecyclerView.LayoutParams

              val top = child.bottom + params.bottomMargin
              val bottom = top + drawable!!.intrinsicHeight

              drawable.setBounds(left, top, right, bottom)
              drawable.draw(c)
            }
          }
        }
      }
    }
}
