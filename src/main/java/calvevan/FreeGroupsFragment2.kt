/*
 * Shows free-book groups as a vertical list in which each row holds a small grid of book
 * thumbnails, and opens a sample viewer when a book is tapped. On first creation it adds a
 * FreeGroupsFragment child to fetch the groups and shows a progress spinner. onFreeGroupsLoaded
 * fills `groups` and replaces `responses` with an equally long array of nulls. Binding a row whose
 * entry is still null starts a FreeBooksFragment for that group, and onFreeBooksLoaded stores the
 * result and rebinds the row. A book tap starts a FreeBookDownloadFragment and a modal spinner,
 * which onFreeBookDownloadReady dismisses before opening the viewer or an error dialog.
 */
package calvevan

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityOptionsCompat
import androidx.core.util.Pair
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.analytics.CustomEventLogger
import app.analytics.CustomEventType
import app.analytics.ScreenViewLogger
import app.analytics.ScreenViewType
import app.book.ViewInfoResponse
import app.config.AppError
import app.config.AppResources
import app.dialog.ProgressDialogFragment
import app.dialog3.ErrorDialogFragment
import app.dialog3.ProgressDialogFragment as SpinnerDialogFragment
import app.story2.ConnectivityHelper
import app.story2.ResumeStore
import app.story2.ViewerLauncher2
import api.ApiResult
import com.squareup.picasso.Picasso
import freebook.ActivityResultListener
import jp.qualalia.spica.nextviewer.api.response.FreeBook
import jp.qualalia.spica.nextviewer.api.response.FreeBooksResponse
import jp.qualalia.spica.nextviewer.api.response.FreeGroup
import jp.qualalia.spica.nextviewer.api.response.FreeGroupsResponse
import jp.qualalia.spica.nextviewer.freebooks.FreeBooks
import jp.qualalia.spica.nextviewer.main.MainActivity
import app.analytics.AnalyticsUserParams
import resources.ColorRes
import resources.IdRes
import resources.LayoutRes
import resources.StringRes
import java.io.Serializable

class FreeGroupsFragment2 : Fragment(), FreeGroupsListener, FreeBooksListener {
    companion object {
        /**
         * Tag of the FreeGroupsFragment child; findFragmentByTag looks it up under this tag so it
         * can be detached before a refetch.
         */
        val groupsTag = "tag_freeGroupsApi"

        private val groupsProgressTag = "tag_freeGroupsApiProgressSimple"

        /**
         * Prefix for per-group FreeBooksFragment tags, completed as "<prefix>-<groupId>" so each
         * group has its own loader.
         */
        val booksTag = "tag_freeBooksApiFreeBooks"

        val ticketTag = "tag_freeBooksApiDownloadTicket"

        /**
         * Tag of the modal spinner shown in onBookClicked and dismissed in
         * onFreeBookDownloadReady.
         */
        val progressModalTag = "tag_freeBooksApiProgressModal"

        private val errorDialogTag = "tag_freeBooksErrorDialog"

        /**
         * Number of books asked for in each group's first request, which always starts at offset
         * 0.
         */
        val pageSize = 50

        /**
         * Bundle keys used by onSaveInstanceState and read back in onViewCreated.
         */
        private val keyShowError = "key_showError"

        private val keyFreeGroups = "key_freeGroups"

        fun newInstance(): FreeGroupsFragment2 {
            return FreeGroupsFragment2()
        }

        /**
         * Detaches every per-group books loader and the groups loader, then adds a new groups
         * loader, so a pull-to-refresh starts a fresh groups request.
         */
        private fun reloadGroups(fragment: FreeGroupsFragment2) {
            fragment.groups.forEach { group ->
                // まず BooksFragment を消す
                val tag = booksTag + "-" + group.groupId
                val booksFragment = fragment.childFragmentManager.findFragmentByTag(tag)
                if (booksFragment is FreeBooksFragment) {
                    booksFragment.detach()
                }
            }

            // GroupsFragment を消す
            val groupsFragment = fragment.childFragmentManager.findFragmentByTag(groupsTag)
            if (groupsFragment is FreeGroupsFragment) {
                groupsFragment.detach()
            }

            FreeGroupsFragment.show(fragment.childFragmentManager)
        }

        /**
         * Does the same teardown and refetch as reloadGroups; it is wired to the offline view, so
         * tapping it retries the groups request.
         */
        private fun retryGroups(fragment: FreeGroupsFragment2, view: View) {
            fragment.groups.forEach { group ->
                // まず BooksFragment を消す
                val tag = booksTag + "-" + group.groupId
                val booksFragment = fragment.childFragmentManager.findFragmentByTag(tag)
                if (booksFragment is FreeBooksFragment) {
                    booksFragment.detach()
                }
            }

            // GroupsFragment を消す
            val groupsFragment = fragment.childFragmentManager.findFragmentByTag(groupsTag)
            if (groupsFragment is FreeGroupsFragment) {
                groupsFragment.detach()
            }

            FreeGroupsFragment.show(fragment.childFragmentManager)
        }
    }

    // flag to tell if the free book groups request is failed
    var showError = false
        private set

    /**
     * Parallel to `responses`: index i of both lists describes adapter row i, so the two must keep
     * the same length while rows are bound.
     */
    val groups: MutableList<FreeGroup> = mutableListOf()

    /**
     * Book results per group; null means not yet loaded, and a null entry makes the row start its
     * own fetch when bound.
     */
    var responses: Array<FreeBooksResponse?> = emptyArray()

    private lateinit var refreshLayout: SwipeRefreshLayout

    private lateinit var groupsView: RecyclerView

    private lateinit var offlineView: View

    /**
     * Shows one row per group, or a single error row when showError is set.
     */
    inner class GroupsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        inner class GroupViewHolder(v: View) : RecyclerView.ViewHolder(v) {
            val titleView: TextView = v.findViewById(IdRes.GroupTitle)

            val booksView: RecyclerView = v.findViewById(IdRes.BookList)

            val moreButton: TextView = v.findViewById(IdRes.GroupMore)

            val booksContainer: FrameLayout = v.findViewById(IdRes.BooksContainer)

            val footer: View = v.findViewById(IdRes.GroupFooter)

            /**
             * Reset on every bind because holders are recycled between groups.
             */
            var expanded: Boolean = false
        }

        inner class ErrorViewHolder(v: View) : RecyclerView.ViewHolder(v)

        override fun getItemCount(): Int {
            /**
             * The error state replaces the whole list with one row, whatever `groups` holds.
             */
            return if (showError) 1 else groups.size
        }

        override fun getItemViewType(position: Int): Int {
            // 0 marks a group row and 2 the error row; onCreateViewHolder treats any non-zero type
            // as the error row.
            return if (showError) 2 else 0
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType == 0) {
                val v = LayoutInflater.from(parent.context)
                    .inflate(LayoutRes.item_free_groups, parent, false)
                GroupViewHolder(v)
            } else {
                val v = LayoutInflater.from(parent.context)
                    .inflate(LayoutRes.item_error, parent, false)
                ErrorViewHolder(v)
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val fragment = this@FreeGroupsFragment2
            if (holder.itemViewType == 0) {
                (holder as GroupViewHolder).expanded = false

                val freeGroup = groups[position]
                holder.titleView.text = freeGroup.groupName

                // On Google Play builds the header, "more" button and footer are hidden, so there
                // is no way to open the full group screen from here.
                if (AppResources.isDistributedOnGooglePlay) {
                    holder.titleView.visibility = View.GONE
                    holder.moreButton.visibility = View.GONE
                    holder.footer.visibility = View.GONE
                    val params = holder.booksView.layoutParams
                            as ConstraintLayout.LayoutParams
                    holder.booksView.layoutParams = params
                } else {
                    holder.moreButton.setOnClickListener {
                        openGroupBooks(holder, fragment, freeGroup, position, it)
                    }

                    // Cleared first because a recycled holder still holds the images of the group
                    // it showed before.
                    holder.booksContainer.removeAllViews()

                    val response: FreeBooksResponse? = responses[position]
                    val books: Array<FreeBook> = response?.books ?: emptyArray()
                    // Books at index 4 and above get an ImageView here, since the inner grid shows
                    // at most four. For 7 books, indexes 4, 5 and 6 get images named
                    // "sharedThumbnail_<row>_4" to "_6", continuing the names BooksAdapter gives
                    // to indexes 0 to 3.
                    for ((i, book) in books.withIndex()) {
                        if (i < 4) {
                            continue
                        }

                        val view = ImageView(fragment.activity)
                        view.layoutParams = FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT
                        )
                        holder.booksContainer.addView(view)

                        ViewCompat.setTransitionName(
                            view,
                            "sharedThumbnail_" + position + "_" + i
                        )

                        Picasso.get().load(book.thumbnailUrl).into(view)
                    }
                }

                holder.booksView.setHasFixedSize(false)

                // No books yet: any earlier loader for this group is detached and a new one
                // started, and a single-span grid lets the loading row fill the full width.
                if (responses[position] == null) {
                    val tag = booksTag + "-" + freeGroup.groupId
                    val booksFragment = fragment.childFragmentManager.findFragmentByTag(tag)
                    if (booksFragment is FreeBooksFragment) {
                        booksFragment.detach()
                    }

                    FreeBooksFragment.show(
                        fragment.childFragmentManager,
                        ConnectivityHelper.isLoggedIn(fragment.context!!),
                        position,
                        freeGroup.groupId!!,
                        0,
                        pageSize,
                        tag
                    )

                    holder.booksView.layoutManager = GridLayoutManager(fragment.activity, 1,
                        GridLayoutManager.VERTICAL, false)
                } else {
                    // Loaded rows use 3 columns on Google Play builds and 4 elsewhere.
                    val spanCount = when (AppResources.isDistributedOnGooglePlay) {
                        true -> 3
                        else -> 4
                    }
                    holder.booksView.layoutManager = GridLayoutManager(fragment.activity,
                        spanCount, GridLayoutManager.VERTICAL, false)
                }

                // A new adapter per bind keeps the inner grid tied to this row's groupPosition.
                holder.booksView.adapter = BooksAdapter(position)
                (holder.booksView.adapter as BooksAdapter).notifyDataSetChanged()
            }
        }

        /**
         * Opens the full book list of one group with a shared-element transition that covers every
         * thumbnail the row currently shows.
         */
        private fun openGroupBooks(
            holder: RecyclerView.ViewHolder,
            fragment: FreeGroupsFragment2,
            freeGroup: FreeGroup,
            position: Int,
            view: View
        ) {
            // Gathers thumbnails from two places: the laid-out cells of the inner grid, which
            // carry names for indexes 0 to 3, and the images in booksContainer, which carry names
            // for index 4 and up.
            val sharedElements = mutableListOf<Pair<View, String?>>()
            (holder as GroupViewHolder).booksView.adapter?.let {
                0.until(it.itemCount).forEach { j ->
                    // The loading row at the end, or a cell not laid out, has no thumbnail to share.
                    val bvh =
                        holder.booksView.findViewHolderForAdapterPosition(j) as? BooksAdapter.BookViewHolder ?: return@forEach
                    sharedElements.add(
                        Pair(
                            bvh.thumbnail,
                            ViewCompat.getTransitionName(bvh.thumbnail)
                        )
                    )
                }
            }
            0.until(holder.booksContainer.childCount).forEach { k ->
                val thumbnail = holder.booksContainer.getChildAt(k)
                sharedElements.add(
                    Pair(
                        thumbnail,
                        ViewCompat.getTransitionName(thumbnail)
                    )
                )
            }
            val options =
                ActivityOptionsCompat.makeSceneTransitionAnimation(
                    fragment.activity!!,
                    *sharedElements.toTypedArray()
                )
                    .toBundle()

            // The group's stored response goes along as an extra; it is null if the row's books
            // have not loaded yet.
            val intent = Intent(fragment.activity, FreeBooks::class.java)
            intent.putExtra(FreeBooks.titleExtraKey, freeGroup.groupName)
            intent.putExtra(FreeBooks.positionExtraKey, position)
            intent.putExtra(FreeBooks.booksExtraKey, fragment.responses[position])
            // Started from the fragment with requestCodeFreeTitles so onActivityResult can pass
            // the result to the activity.
            fragment.startActivityForResult(
                intent,
                MainActivity.requestCodeFreeTitles,
                options
            )
        }
    }

    /**
     * Lists the books of one group by reading responses[groupPosition] each time, so it reflects
     * whatever onFreeBooksLoaded last stored there.
     */
    inner class BooksAdapter(val groupPosition: Int) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        inner class BookViewHolder(v: View) : RecyclerView.ViewHolder(v) {
            val clickTarget: View = v.findViewById(IdRes.BookFrame)

            val thumbnail: ImageView = v.findViewById(IdRes.BookThumbnail)

            var titleView: TextView = v.findViewById(IdRes.BookName)
                private set
        }

        inner class LoadingViewHolder(v: View) : RecyclerView.ViewHolder(v) {
            private val progressBar: ProgressBar = v.findViewById(IdRes.progress_bar)
        }

        override fun getItemViewType(position: Int): Int {
            // 0 is a book cell and 1 the loading row, which is shown while the group's response is
            // null.
            return if (responses[groupPosition] != null) 0 else 1
        }

        override fun getItemCount(): Int {
            // A null response gives one loading row, and a response with no book array gives one
            // cell. Outside Google Play the count is capped at 4, so 7 books show 4 cells there
            // and all 7 on Google Play.
            val size: Int = when (responses[groupPosition]) {
                null -> {
                    1 // progress bar
                }
                else -> {
                    responses[groupPosition]?.books?.size
                        ?: 1
                }
            }

            return if (!AppResources.isDistributedOnGooglePlay && size > 4) {
                // only show first 4 books by default except google play
                4
            } else size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType == 0) {
                val v = LayoutInflater.from(parent.context)
                    .inflate(LayoutRes.item_free_books, parent, false)
                BookViewHolder(v)
            } else {
                val v = LayoutInflater.from(parent.context)
                    .inflate(LayoutRes.item_free_books_loading, parent, false)
                LoadingViewHolder(v)
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val fragment = this@FreeGroupsFragment2
            if (holder.itemViewType == 0) {
                val vh = holder as BookViewHolder

                // Returns without binding when the response or its book array is missing, leaving
                // the cell empty.
                val book =
                    responses[groupPosition]?.books?.get(position) ?: return
                // Only the first four cells get transition names, matching the cap applied outside
                // Google Play.
                if (position < 4) {
                    ViewCompat.setTransitionName(
                        vh.thumbnail,
                        "sharedThumbnail_" + groupPosition + "_" + position
                    )
                }

                Picasso.get().load(book.thumbnailUrl).into(vh.thumbnail)

                vh.titleView.text = book.bookName

                vh.clickTarget.setOnClickListener {
                    onBookClicked(fragment, book, it)
                }
            }
        }

        /**
         * Starts the download-ticket request for the book, blocks input with a spinner that cannot
         * be cancelled until onFreeBookDownloadReady removes it, and logs the tap.
         */
        private fun onBookClicked(fragment: FreeGroupsFragment2, book: FreeBook, view: View) {
            FreeBookDownloadFragment.show(fragment.childFragmentManager, book)

            SpinnerDialogFragment.showSimpleSpinner(
                fragment.childFragmentManager,
                progressModalTag,
                StringRes.progressMessage,
                cancelable = false,
                dimEnabled = true
            )

            // bookId is sent as an Int only when it parses as one; otherwise the event carries
            // null.
            CustomEventLogger().logEvent(CustomEventType.ClickReadFreeChapter(book.bookId?.let { it.toIntOrNull() }))
        }
    }

    override fun onResume() {
        super.onResume()

        ScreenViewLogger().logScreenView(ScreenViewType.FreeChapterScreen)
    }

    /**
     * `responses` is not saved; after a restore every entry starts as null, so each row fetches
     * its books again when bound.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putBoolean(keyShowError, showError)
        // mutableListOf returns an ArrayList, so the cast works provided FreeGroup itself is
        // serializable.
        outState.putSerializable(keyFreeGroups, groups as Serializable)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(LayoutRes.fragment_free_groups2, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The field outlives the view, so it is emptied first; otherwise restored or refetched
        // groups would be appended to old ones.
        groups.clear()

        groupsView = view.findViewById(IdRes.freeGroupsView)
        offlineView = view.findViewById(IdRes.freeGroupsOffline)
        refreshLayout = view.findViewById(IdRes.freeGroupsRefresh)

        // A fresh start fetches groups and shows the spinner, while a restore reuses the saved
        // groups and error flag and fills `responses` with nulls of the same length.
        when (savedInstanceState) {
            null ->  {
                FreeGroupsFragment.show(childFragmentManager)

                // use progressGroupsView as spinner
                ProgressDialogFragment.add2(
                    childFragmentManager,
                    view.findViewById<RelativeLayout>(IdRes.ProgressGroupsView).id,
                    groupsProgressTag
                )

                showError = false

                // set empty responses
                responses = emptyArray()
            }
            else ->  {
                showError = savedInstanceState.getBoolean(keyShowError)

                val savedGroups = savedInstanceState.getSerializable(keyFreeGroups)
                        as MutableList<FreeGroup>
                groups.addAll(savedGroups)

                responses = arrayOfNulls(groups.size)
            }
        }

        groupsView.setHasFixedSize(true)
        groupsView.layoutManager = LinearLayoutManager(activity)

        groupsView.adapter = GroupsAdapter()

        // Scroll events go to the activity only if it implements FreeGroupsHost; otherwise they
        // are dropped.
        groupsView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                (activity as? FreeGroupsHost)?.onScrolled2(recyclerView, dx, dy)
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                (activity as? FreeGroupsHost)?.onScrollStateChanged2(recyclerView, newState)
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // enable pull-to-refresh only when recyclerView is at the top
                    refreshLayout.isEnabled =
                        recyclerView.computeVerticalScrollOffset() == 0
                }
            }
        })

        refreshLayout.setOnRefreshListener {
            reloadGroups(this)
        }
        refreshLayout.setColorSchemeResources(ColorRes.refreshIndicator)

        view.findViewById<RelativeLayout>(IdRes.OfflineView).setOnClickListener { retryGroups(this, it) }
    }

    /**
     * Handles the groups result from the FreeGroupsFragment child.
     */
    override fun onFreeGroupsLoaded(result: ApiResult<FreeGroupsResponse?>) {
        // dismiss the spinner
        ProgressDialogFragment.remove2(childFragmentManager, groupsProgressTag)

        if (result.isSuccess) {
            refreshLayout.visibility = View.VISIBLE
            offlineView.visibility = View.GONE

            // remove error items from adapter before deleting main items
            // if error view is not visible, these code take no effect.
            if (showError) {
                groupsView.adapter?.notifyItemRemoved(0)
            }

            // remove all items before reloading
            if (groups.size > 0) {
                // Old rows are announced as removed and then cleared, so groupLength below is 0
                // and new rows are inserted from the top. For example, 3 old groups and 5 new ones
                // give a removal of 0 to 3 followed by an insert of 5 at 0.
                groupsView.scrollToPosition(0)
                groupsView.adapter?.notifyItemRangeRemoved(0, groups.size)
                groups.clear()
            }

            // reset error state
            showError = false

            // update free books group
            val groupLength = groups.size

            result.value?.groups?.let { groups ->
                for (group in groups) {
                    this.groups.add(group)
                }
                // `responses` is resized before the insert is announced, so binding the new rows
                // finds null entries and starts each group's book fetch.
                responses = arrayOfNulls(this.groups.size)

                groupsView.adapter?.notifyItemRangeInserted(groupLength, groups.size)
            }
        } else {
            // show offlineView or errorView depending on network connectivity
            if (ConnectivityHelper.isOnline(context!!)) {
                groups.clear()
                responses = emptyArray()

                showError = true

                groupsView.adapter?.notifyDataSetChanged()
            } else {
                refreshLayout.visibility = View.GONE
                offlineView.visibility = View.VISIBLE
            }
        }

        // Runs after both success and failure so the pull-to-refresh indicator always stops.
        if (refreshLayout.isRefreshing) {
            refreshLayout.isRefreshing = false
        }
    }

    /**
     * Only successes are stored; after a failure the entry stays null, so the row keeps its
     * loading cell and fetches again on its next bind.
     */
    override fun onFreeBooksLoaded(position: Int, result: ApiResult<FreeBooksResponse?>) {
        if (result.isSuccess) {
            responses[position] = result.value
            groupsView.adapter?.notifyItemChanged(position)
        }
    }

    /**
     * The spinner from onBookClicked is dismissed first, whatever the result.
     */
    override fun onFreeBookDownloadReady(book: FreeBook, result: ApiResult<ViewInfoResponse?>) {
        // remove spinner
        SpinnerDialogFragment.dismissByTag(childFragmentManager, progressModalTag)

        if (result.isSuccess) {
            openSampleBook(book, result.value!!)
        } else {
            showApiError(result.error)
        }
    }

    /**
     * Opens the viewer at page 1 for the sample, with the book name plus a sample suffix as the
     * title.
     */
    private fun openSampleBook(book: FreeBook, viewInfo: ViewInfoResponse) {
        val params = ViewerLauncher2.LaunchParams()
        params.startPage = 1
        params.bookName = book.bookName ?: ""
        params.title = "${book.bookName} - サンプル版"
        // Analytics and login values are only set while the fragment has a context; otherwise they
        // keep their defaults.
        context?.let {
            params.extraInfo = AnalyticsUserParams.getUserParam(it)
            params.p17Value = ConnectivityHelper.getLoginId(it) ?: ""
        }
        params.isFromBookshelf = false

        activity?.also {
            // Any stored resume position is cleared before the viewer starts.
            ResumeStore.clearResume(it)
            val viewerIntent =
                ViewerLauncher2.createViewerIntent(it, viewInfo, params, false)
            startActivityForResult(viewerIntent, MainActivity.requestCodeViewerReturn)
        }
    }

    private fun showApiError(error: AppError?) {
        val errorDialog = ErrorDialogFragment.newInstance(error!!)
        errorDialog.show(childFragmentManager, errorDialogTag)
    }

    /**
     * Sends viewer returns to FreeGroupsHost and free-titles returns to ActivityResultListener,
     * each only if the activity implements it; other request codes are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            MainActivity.requestCodeViewerReturn -> {
                (activity as? FreeGroupsHost)?.onSubActivityResult(requestCode, resultCode, data)
            }
            MainActivity.requestCodeFreeTitles -> {
                (activity as? ActivityResultListener)?.onActivityResult2(requestCode, resultCode, data)
            }
        }
    }

    /**
     * Callbacks the host activity may implement to receive this list's scroll events and the
     * viewer's results.
     */
    interface FreeGroupsHost {
        fun onScrolled2(recyclerView: RecyclerView, dx: Int, dy: Int)
        fun onScrollStateChanged2(recyclerView: RecyclerView, newState: Int)
        fun onSubActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    }
}
