/*
 * Turns the story list held by the owning StoriesFragment into RecyclerView rows: a vertical list
 * row, a grid card whose outer margins depend on position modulo 3, or a bottom loading row,
 * picked from the fragment's layout mode and loading flag. For each story row, onBindViewHolder
 * first resets the recycled holder to a hidden default. It then derives readable and purchasable
 * flags from the story and from the book read at construction, and turns on only the badges, price
 * texts, sample buttons and download controls that those flags and the story's DownloadState call
 * for. Thumbnails are loaded with Picasso from the offline cache first, with a network request as
 * the fallback. Click listeners go only on buttons that end up visible, and every click goes
 * through a companion handler that forwards the row position to the StoryActionListener only while
 * mode is READABLE.
 */
package app.stories

import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.storage.DownloadState
import com.squareup.picasso.Callback
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import jp.qualalia.spica.nextviewer.api.response.Book
import jp.qualalia.spica.nextviewer.api.response.DiscountInfo
import jp.qualalia.spica.nextviewer.api.response.SampleInfo
import jp.qualalia.spica.nextviewer.data.local.story.Story
import org.threeten.bp.Instant
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneId
import org.threeten.bp.format.DateTimeFormatter
import resources.IdRes
import resources.LayoutRes
import resources.StringRes

/**
 * Holds the fragment, which supplies the story list, book, layout mode and loading flag, and the
 * listener that receives forwarded clicks; storyType decides where row thumbnails come from and
 * can be replaced later through updateStoryType.
 */
class StoryAdapter(private val fragment: StoriesFragment, private val storyItemListener: StoriesFragment.StoryActionListener, private var storyType: StoryType) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Set once in init from fragment.book, so a later reassignment of fragment.book is not seen
     * here; its purchasable flag and page/coma completion data are read from this reference on
     * every bind.
     */
    private val book: Book

    /**
     * Keyed by Int; binding and getItemCount read fragment.stories, not this map.
     */
    val stories = mutableMapOf<Int, Story>()
    val selectedStories = mutableMapOf<Int, Story>()
    /**
     * Pixel height applied to the grid thumbnail container and the grid progress bar on each bind;
     * it is 0 until set from outside, so grid rows bound before then get zero height there, and
     * vertical rows ignore it.
     */
    var itemHeight: Int = 0
    /**
     * Set from outside and read by the companion handlers at click time, not at bind time, so a
     * change takes effect without rebinding; only READABLE lets a click through.
     */
    var mode = StoryMode.READABLE

    /**
     * The ordinals double as the view-type ints returned by getItemViewType and are turned back
     * into entries with values()[viewType] in onCreateViewHolder, so any view type outside 0..3
     * makes that lookup throw ArrayIndexOutOfBoundsException.
     */
    enum class StoryItemType {
        STORIES_VERTICAL,	//作品一覧リスト
        STORIES_GRID,		//作品一覧グリッド
        LOADING,			//追加ロード中
        ERROR				//エラー
    }

    /**
     * Caches view references for both story layouts. Which lateinit fields are set depends on the
     * view type passed to bindViews, and reading one that the row's branch did not assign throws
     * UninitializedPropertyAccessException. The code shared by both types only touches fields that
     * both branches assign, so any new shared use needs the field added to both branches.
     */
    class StoryViewHolder(val containerView: View) : RecyclerView.ViewHolder(containerView) {
        lateinit var storiesItemVertical: LinearLayout      //作品一覧 リストアイテムエリア
        lateinit var storyWaTitle: TextView                 //作品一覧 リストアイテムタイトル
        lateinit var storyDiscountArea: LinearLayout                //作品一覧 リストアイテム 割引エリア
        lateinit var storyFreeSampleArea: LinearLayout                //作品一覧 リストアイテム 実質0円エリア
        lateinit var storyFreeAppeal: TextView                //作品一覧 リストアイテム 実質0円期限
        lateinit var storyFreeAppeal2: TextView                //作品一覧 リストアイテム 実質0円
        lateinit var storyDiscountArrow: TextView                //作品一覧 リストアイテム 値下げアイコン
        lateinit var storyDiscountEndDate: TextView                //作品一覧 リストアイテム 割引期間
        lateinit var storyAppealArea: LinearLayout          //作品一覧 リストアイテム アピールエリア
        lateinit var storyDownloadCheckBox: RelativeLayout               //作品一覧 リストアイテム ダウンロードチェックボックス
        lateinit var storyDownloadInnerCheckBox: CheckBox              //作品一覧 リストアイテム ダウンロードチェックボックスアイコン
        lateinit var stories_item_divider: View    //作品一覧 リストアイテムエリア:区切り線
        lateinit var storiesThumbnail: ImageView            //作品一覧 リストアイテムサムネイル
        lateinit var storyWaNo: TextView                //作品一覧 リストアイテム(グリッド時)話数・タイトル用
        lateinit var storyWaNoImage: ImageView            //作品一覧 リストアイテム 話数画像
        lateinit var storyWaNoProgress: TextView        //ダウンロード利用時
        lateinit var storyTotalPage: TextView               //作品一覧 グリッドアイテム 総ページ数・概要用
        lateinit var storyTotalPageUnit: TextView           //作品一覧 グリッドアイテム 総ページ数・単位
        lateinit var storyTotalPageDelimiter: TextView           //作品一覧 グリッドアイテム 総ページ数・区切り用
        lateinit var storyPoint: TextView                   //作品一覧 グリッドアイテム 必要ポイント用
        lateinit var storyReadButton: RelativeLayout                   //作品一覧 詳細アイテム 読むボタン
        lateinit var storyDownloadButton: RelativeLayout                //作品一覧 詳細アイテム ダウンロードボタン
        lateinit var storyDownloadButtonImage: ImageView               //作品一覧 詳細アイテム ダウンロードボタンイメージ
        lateinit var storyDownloadDisableButton: RelativeLayout          //作品一覧 詳細アイテム ダウンロードボタン無効
        lateinit var storyDownloadRemoveButton: RelativeLayout          //作品一覧 詳細アイテム ダウンロード削除ボタン
        lateinit var storyPurchaseButton: RelativeLayout                //作品一覧 詳細アイテム 購入ボタン
        lateinit var storyPurchaseButtonText: TextView             //作品一覧 詳細アイテム 購入ボタン 文言
        lateinit var storyDownloadProgress: ProgressBar             //作品一覧 詳細アイテム ダウンロード進捗
        lateinit var storyDownloadProgressArea: RelativeLayout             //作品一覧 詳細アイテム ダウンロード進捗エリア
        lateinit var storiesItemCommonButton: RelativeLayout              //作品一覧アイテム ボタンエリア・グリッド時のみ
        lateinit var storyUnitPoint: TextView                   //作品一覧 グリッドアイテム 単価用
        lateinit var storyCampaignAvailable: TextView                   //作品一覧 グリッドアイテム 割引中
        lateinit var storySampleAvailable: TextView                   //作品一覧 グリッドアイテム サンプルあり
        lateinit var storySampleButton: RelativeLayout                  //作品一覧 詳細アイテム サンプルボタン
        lateinit var storySampleButtonText: TextView                   //作品一覧 詳細アイテム サンプルボタン 文言
        lateinit var storyJikkuriButton: RelativeLayout                  //作品一覧 詳細アイテム 試し読みボタン
        lateinit var storyJikkuriButtonText: TextView                   //作品一覧 詳細アイテム 試し読みボタン 文言
        lateinit var storyNormalSampleButton: RelativeLayout            //作品一覧 詳細アイテム 通常サンプル
        lateinit var storyActuallyFreeSampleButton: RelativeLayout      //作品一覧 詳細アイテム 実質無料サンプル
        lateinit var storiesGridCard: ViewGroup                //作品一覧グリッドカード(グリッド時のみ)
        lateinit var storiesImageContainer: ViewGroup          //サムネイル表示コンテナ(グリッド時のみ)
        lateinit var storiesStatusNew: RelativeLayout               //新着
        lateinit var storiesStatusAdvance: RelativeLayout           //さき読み
        lateinit var storiesStatusDiscount: RelativeLayout          //割引
        lateinit var storiesStatusCompleted: RelativeLayout         //完結

        /**
         * The vertical branch assigns the title, divider, appeal area, checkbox and sample-button
         * text fields, and the grid branch assigns the card, image container, episode image,
         * progress label, disabled download button and common button area. Both assign the shared
         * buttons, labels and badges. Any other viewType, such as LOADING or ERROR, assigns
         * nothing.
         */
        fun bindViews(viewType: Int) {
            if (viewType == StoryItemType.STORIES_VERTICAL.ordinal) {
                storiesItemVertical = containerView.findViewById(IdRes.storiesItemVertical)
                storyWaTitle = containerView.findViewById(IdRes.storyWaTitle)
                storyDiscountArea = containerView.findViewById(IdRes.storyDiscountArea)
                storyFreeSampleArea = containerView.findViewById(IdRes.storyFreeSampleArea)
                storyFreeAppeal = containerView.findViewById(IdRes.storyFreeAppeal)
                storyFreeAppeal2 = containerView.findViewById(IdRes.storyFreeAppeal2)
                storyDiscountArrow = containerView.findViewById(IdRes.storyDiscountArrow)
                storyDiscountEndDate = containerView.findViewById(IdRes.storyDiscountEndDate)
                storyAppealArea = containerView.findViewById(IdRes.storyAppealArea)
                storyDownloadCheckBox = containerView.findViewById(IdRes.storyDownloadCheckBox)
                storyDownloadInnerCheckBox = containerView.findViewById(IdRes.storyDownloadInnerCheckBox)
                stories_item_divider = containerView.findViewById(IdRes.stories_item_divider)
                storiesThumbnail = containerView.findViewById(IdRes.storiesThumbnail)
                storyWaNo = containerView.findViewById((IdRes.storyWaNo))
                storyTotalPage = containerView.findViewById((IdRes.storyTotalPage))
                storyTotalPageUnit = containerView.findViewById((IdRes.storyTotalPageUnit))
                storyTotalPageDelimiter = containerView.findViewById((IdRes.storyTotalPageDelimiter))
                storyPoint = containerView.findViewById((IdRes.storyPoint))
                storyReadButton = containerView.findViewById((IdRes.storyReadButton))
                storyDownloadButton = containerView.findViewById((IdRes.storyDownloadButton))
                storyDownloadButtonImage = containerView.findViewById((IdRes.storyDownloadButtonImage))
                storyDownloadRemoveButton = containerView.findViewById((IdRes.storyDownloadRemoveButton))
                storyDownloadProgress = containerView.findViewById((IdRes.storyDownloadProgress))
                storyDownloadProgressArea = containerView.findViewById((IdRes.storyDownloadProgressArea))
                storyPurchaseButton = containerView.findViewById((IdRes.storyPurchaseButton))
                storyPurchaseButtonText = containerView.findViewById((IdRes.storyPurchaseButtonText))
                storyUnitPoint = containerView.findViewById((IdRes.storyUnitPoint))
                storyCampaignAvailable = containerView.findViewById((IdRes.storyCampaignAvailable))
                storySampleAvailable = containerView.findViewById((IdRes.storySampleAvailable))
                storySampleButton = containerView.findViewById((IdRes.storySampleButton))
                storySampleButtonText = containerView.findViewById((IdRes.storySampleButtonText))
                storyJikkuriButton = containerView.findViewById((IdRes.storyJikkuriButton))
                storyJikkuriButtonText = containerView.findViewById((IdRes.storyJikkuriButtonText))
                storyNormalSampleButton = containerView.findViewById((IdRes.storyNormalSampleButton))
                storyActuallyFreeSampleButton = containerView.findViewById((IdRes.storyActuallyFreeSampleButton))
                storiesStatusNew = containerView.findViewById(IdRes.storiesStatusNew)
                storiesStatusAdvance = containerView.findViewById(IdRes.storiesStatusAdvance)
                storiesStatusDiscount = containerView.findViewById(IdRes.storiesStatusDiscount)
                storiesStatusCompleted = containerView.findViewById(IdRes.storiesStatusCompleted)
            } else if (viewType  == StoryItemType.STORIES_GRID.ordinal) {
                storiesGridCard = containerView.findViewById(IdRes.storiesGridCard)
                storiesImageContainer = containerView.findViewById(IdRes.storiesImageContainer)
                storiesThumbnail = containerView.findViewById(IdRes.storiesThumbnail)
                storyWaNo = containerView.findViewById((IdRes.storyWaNo))
                storyWaNoImage = containerView.findViewById((IdRes.storyWaNoImage))
                storyWaNoProgress = containerView.findViewById((IdRes.storyWaNoProgress))
                storyTotalPage = containerView.findViewById((IdRes.storyTotalPage))
                storyTotalPageUnit = containerView.findViewById((IdRes.storyTotalPageUnit))
                storyPoint = containerView.findViewById((IdRes.storyPoint))
                storyUnitPoint = containerView.findViewById((IdRes.storyUnitPoint))
                storyReadButton = containerView.findViewById((IdRes.storyReadButton))
                storyDownloadButton = containerView.findViewById((IdRes.storyDownloadButton))
                storyDownloadButtonImage = containerView.findViewById((IdRes.storyDownloadButtonImage))
                storyDownloadDisableButton = containerView.findViewById((IdRes.storyDownloadDisableButton))
                storyDownloadProgress = containerView.findViewById((IdRes.storyDownloadProgress))
                storyDownloadProgressArea = containerView.findViewById((IdRes.storyDownloadProgressArea))
                storyPurchaseButton = containerView.findViewById((IdRes.storyPurchaseButton))
                storyPurchaseButtonText = containerView.findViewById((IdRes.storyPurchaseButtonText))
                storiesItemCommonButton = containerView.findViewById((IdRes.storiesItemCommonButton))
                storyCampaignAvailable = containerView.findViewById((IdRes.storyCampaignAvailable))
                storySampleAvailable = containerView.findViewById((IdRes.storySampleAvailable))
                storySampleButton = containerView.findViewById((IdRes.storySampleButton))
                storyJikkuriButton = containerView.findViewById((IdRes.storyJikkuriButton))
                storyJikkuriButtonText = containerView.findViewById((IdRes.storyJikkuriButtonText))
                storyDiscountArea = containerView.findViewById(IdRes.storyDiscountArea)
                storyDiscountArrow = containerView.findViewById(IdRes.storyDiscountArrow)
                storyDiscountEndDate = containerView.findViewById(IdRes.storyDiscountEndDate)
                storyFreeSampleArea = containerView.findViewById(IdRes.storyFreeSampleArea)
                storyFreeAppeal = containerView.findViewById(IdRes.storyFreeAppeal)
                storyFreeAppeal2 = containerView.findViewById(IdRes.storyFreeAppeal2)
                storyTotalPageDelimiter = containerView.findViewById((IdRes.storyTotalPageDelimiter))
                storyDownloadRemoveButton = containerView.findViewById((IdRes.storyDownloadRemoveButton))
                storyNormalSampleButton = containerView.findViewById((IdRes.storyNormalSampleButton))
                storyActuallyFreeSampleButton = containerView.findViewById((IdRes.storyActuallyFreeSampleButton))
                storiesStatusNew = containerView.findViewById(IdRes.storiesStatusNew)
                storiesStatusAdvance = containerView.findViewById(IdRes.storiesStatusAdvance)
                storiesStatusDiscount = containerView.findViewById(IdRes.storiesStatusDiscount)
                storiesStatusCompleted = containerView.findViewById(IdRes.storiesStatusCompleted)
            }
        }
    }

    /**
     * Holders for the loading and error layouts with no looked-up views; onBindViewHolder leaves
     * them as inflated.
     */
    class LoadingViewHolder(v: View): RecyclerView.ViewHolder(v)
    class ErrorViewHolder(v: View): RecyclerView.ViewHolder(v)

    /**
     * Only READABLE is compared against in the companion handlers, so DOWNLOADABLE and REMOVABLE
     * both make every forwarded row click a no-op.
     */
    enum class StoryMode{
        READABLE,           //読む
        DOWNLOADABLE,       //ダウンロードする
        REMOVABLE           //ダウンロード削除する
    }

    /**
     * Runs after the property initializers and reads fragment.book once, so the fragment's book
     * must already be available when the adapter is constructed.
     */
    init {
        this.book = fragment.book
    }

    /**
     * Returns a recycled holder to a neutral state before binding turns elements back on. Binding
     * mostly switches elements on under conditions, so without this a row would inherit another
     * story's badges, buttons and texts. The defaults differ per type: vertical rows keep the
     * discount end date VISIBLE, and grid rows show the disabled download button.
     */
    private fun resetItemViews(holder: StoryViewHolder) {
        when (holder.itemViewType) {
            StoryItemType.STORIES_VERTICAL.ordinal -> {
                (holder).storyDiscountArea.visibility = View.GONE
                (holder).storyFreeSampleArea.visibility = View.GONE
                (holder).storyReadButton.visibility = View.GONE
                (holder).storyPurchaseButton.visibility = View.GONE
                (holder).storyJikkuriButton.visibility = View.GONE
                (holder).storySampleButton.visibility = View.GONE
                (holder).storyNormalSampleButton.visibility = View.GONE
                (holder).storyActuallyFreeSampleButton.visibility = View.GONE
                (holder).storiesStatusDiscount.visibility = View.GONE
                (holder).storiesStatusNew.visibility = View.GONE
                (holder).storiesStatusAdvance.visibility = View.GONE
                (holder).storyUnitPoint.visibility = View.GONE
                (holder).storyDiscountArrow.visibility = View.GONE
                (holder).storyDiscountEndDate.visibility = View.VISIBLE
                (holder).storyDownloadButton.visibility = View.GONE
                (holder).storyDownloadRemoveButton.visibility = View.GONE
                (holder).storyDownloadCheckBox.visibility = View.GONE
                (holder).storyDownloadProgressArea.visibility = View.GONE
                (holder).storyAppealArea.visibility = View.GONE
                (holder).storyCampaignAvailable.visibility = View.GONE
                (holder).storyTotalPage.text = ""
                (holder).storyTotalPageUnit.text = ""
                (holder).storyUnitPoint.text = ""
                (holder).storyPoint.text = ""
            }
            StoryItemType.STORIES_GRID.ordinal -> {
                (holder).storyReadButton.visibility = View.GONE
                (holder).storyPurchaseButton.visibility = View.GONE
                (holder).storyJikkuriButton.visibility = View.GONE
                (holder).storySampleButton.visibility = View.GONE
                (holder).storyUnitPoint.visibility = View.GONE
                (holder).storyDownloadButton.visibility = View.GONE
                (holder).storyDownloadDisableButton.visibility = View.VISIBLE
                (holder).storyDownloadProgressArea.visibility = View.GONE
                (holder).storyCampaignAvailable.visibility = View.GONE
                (holder).storyDownloadRemoveButton.visibility = View.GONE
                (holder).storyDiscountArea.visibility = View.GONE
                (holder).storyDiscountArrow.visibility = View.GONE
                (holder).storyFreeSampleArea.visibility = View.GONE
                (holder).storyNormalSampleButton.visibility = View.GONE
                (holder).storyActuallyFreeSampleButton.visibility = View.GONE
                (holder).storiesStatusDiscount.visibility = View.GONE
                (holder).storiesStatusNew.visibility = View.GONE
                (holder).storiesStatusAdvance.visibility = View.GONE
                (holder).storyTotalPage.text = ""
                (holder).storyTotalPageUnit.text = ""
            }
        }
        // Shared by both row types: the delimiter comes back because coming-soon rows hide it, and
        // the completed badge is hidden because only one episode of a completed book shows it.
        holder.storyTotalPageDelimiter.visibility = View.VISIBLE
        holder.storiesStatusCompleted.visibility = View.GONE
        // Listeners are cleared because binding attaches them only under conditions. A button that
        // is visible but gets no listener in this bind, such as the read button during a download,
        // would otherwise keep the previous row's listener and its captured position.
        holder.storyReadButton.setOnClickListener(null)
        holder.storyDownloadButton.setOnClickListener(null)
        holder.storyPurchaseButton.setOnClickListener(null)
        holder.storyJikkuriButton.setOnClickListener(null)
        holder.storySampleButton.setOnClickListener(null)
        holder.storyDownloadRemoveButton.setOnClickListener(null)
    }

    /**
     * Converts the epoch-second end timestamp to local time in the device's default zone and
     * renders month, day and 24-hour time followed by a fixed suffix; a null timestamp yields an
     * empty string.
     */
    private fun formatDiscountEnd(discountInfo: DiscountInfo): String {
        val endAt = discountInfo.endDateTimestamp ?: return ""
        val date = LocalDateTime.ofInstant(Instant.ofEpochSecond(endAt), ZoneId.systemDefault())
        return date.format(DateTimeFormatter.ofPattern("M月d日 HH:mmまで割引中"))
    }

    /**
     * Same conversion as formatDiscountEnd, with a shorter fixed suffix, for the free-sample
     * deadline; a null timestamp yields "".
     */
    private fun formatSampleEnd(sampleInfo: SampleInfo): String {
        val endAt = sampleInfo.endDateTimestamp ?: return ""
        val date = LocalDateTime.ofInstant(Instant.ofEpochSecond(endAt), ZoneId.systemDefault())
        return date.format(DateTimeFormatter.ofPattern("M月d日 HH:mmまで"))
    }

    /**
     * Both story types get the same treatment; any other view type is left untouched.
     */
    private fun hideReadButton(holder: StoryViewHolder) {
        when (holder.itemViewType) {
            StoryItemType.STORIES_VERTICAL.ordinal -> {
                (holder).storyReadButton.visibility = View.GONE
            }
            StoryItemType.STORIES_GRID.ordinal -> {
                (holder).storyReadButton.visibility = View.GONE
            }
        }
    }

    /**
     * Keeps the download and remove buttons mutually exclusive: true shows download and hides
     * remove, false does the reverse. Binding passes false only when the story is already
     * DOWNLOADED.
     */
    private fun showDownloadButton(holder: StoryViewHolder, show: Boolean) {
        if (show) {
            holder.storyDownloadButton.visibility = View.VISIBLE
            holder.storyDownloadRemoveButton.visibility = View.GONE
        } else {
            holder.storyDownloadButton.visibility = View.GONE
            holder.storyDownloadRemoveButton.visibility = View.VISIBLE
        }
    }

    /**
     * Active means the current local time is strictly before the end timestamp, both taken in the
     * default zone; a missing timestamp counts as inactive, and the exact end instant counts as
     * ended.
     */
    private fun isDiscountActive(discountInfo: DiscountInfo): Boolean {
        val endAt = discountInfo.endDateTimestamp ?: return false
        val date = LocalDateTime.ofInstant(Instant.ofEpochSecond(endAt), ZoneId.systemDefault())
        return LocalDateTime.now().isBefore(date)
    }

    /**
     * Only stores the type; rows already on screen keep their thumbnails until they are bound
     * again.
     */
    fun updateStoryType(storyType: StoryType) {
        this.storyType = storyType
    }

    /**
     * A layoutMode of 0 selects the vertical row and any other value selects the grid card. While
     * fragment.showBottomLoading is true, the position equal to fragment.stories.size - 1 becomes
     * the LOADING row; e.g. with 21 entries, position 20 is LOADING and 0 to 19 are stories.
     */
    override fun getItemViewType(position: Int) = when {
        fragment.showBottomLoading -> if (position == fragment.stories.size - 1) StoryItemType.LOADING else if (fragment.layoutMode == 0) StoryItemType.STORIES_VERTICAL else StoryItemType.STORIES_GRID
        fragment.layoutMode == 0 -> StoryItemType.STORIES_VERTICAL
        else -> StoryItemType.STORIES_GRID
    }.ordinal

    /**
     * Binds story rows only, in this order: reset the holder, derive the status flags, fill the
     * layout-specific fields, load the thumbnail for the current storyType, take either the
     * available-item branch or the coming-soon branch, overlay the download progress, and finally
     * attach listeners. The listener steps read visibility set by the earlier steps, so they must
     * stay last.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        if (holder is StoryViewHolder) {
            // Indexed by adapter position into the fragment's list; getItemCount returns the size
            // of the same list, so the index stays in range.
            val story: Story = fragment.stories.get(position)
            val storyHolder = holder as StoryViewHolder

            //各Viewの表示設定
            resetItemViews(holder)

            //状態のフラグ
            val isPurchased: Boolean = story.isPurchased
            val isPurchasable: Boolean = story.isPurchasable
            val isDownloadable: Boolean = story.isDownloadable
            // isReadable needs isDownloadable plus either a prior purchase or both the book and
            // the story being purchasable, and notPurchasable is true when either of those is not
            // purchasable. E.g. downloadable, unpurchased, with book and story purchasable, gives
            // isReadable true and notPurchasable false, so the available-item branch runs. The
            // same story already purchased, but in a book whose purchasable is false, gives
            // notPurchasable true and falls to the coming-soon branch, which still shows read and
            // download buttons.
            val isBookPurchasable: Boolean = book.purchasable
            //閲覧フラグ 「ダウンロード可能かつ購入済み または 閲覧できる閲覧アイテム」の時に閲覧可能
            val isReadable: Boolean = isDownloadable && (isPurchased || isBookPurchasable && isPurchasable)
            //購入不可フラグ 作品または話が購入不可の時
            val notPurchasable: Boolean = !(isBookPurchasable && isPurchasable)

            //リストアイテムの場合共通UI
            if (holder.itemViewType == StoryItemType.STORIES_VERTICAL.ordinal) {
                // Vertical rows show the title and the episode number as text, with the divider
                // visible.
                storyHolder.storyWaTitle.text = story.waTitle
                storyHolder.storyWaNo.text = story.waNo.toString()
                storyHolder.stories_item_divider.visibility = View.VISIBLE
            } else if (holder.itemViewType == StoryItemType.STORIES_GRID.ordinal) {
                // The thumbnail container takes its height from itemHeight on every bind.
                storyHolder.storiesImageContainer.layoutParams.height = itemHeight

                val layoutParams = storyHolder.storiesGridCard.layoutParams
                if (layoutParams is GridLayoutManager.LayoutParams) {
                    // Outer margins follow the column index, position modulo 3: the first column
                    // gets 20 px on the left, the third gets 20 px on the right, the middle column
                    // gets none. E.g. position 5 gives 2, so a right margin of 20. This only
                    // applies when the card's params are GridLayoutManager.LayoutParams.
                    val mRow = position % 3
                    layoutParams.setMargins(if (mRow == 0) 20 else 0, 0, if (mRow == 2) 20 else 0, 0)
                }

                // The progress bar gets the same height as the thumbnail container, so the
                // download overlay covers the image.
                storyHolder.storyDownloadProgress.layoutParams.height = itemHeight

                // Posted so that it runs after the thumbnail has been laid out and has a width;
                // updateItemWidth then sizes the progress overlay from it.
                storyHolder.storiesThumbnail.post(Runnable {
                    updateItemWidth(holder, this@StoryAdapter, position)
                })

                storyHolder.storyWaNo.text = story.waNo.toString()
                // The episode number goes into both the normal label and the label shown with the
                // progress overlay.
                storyHolder.storyWaNoProgress.text = story.waNo.toString()
            }

            //サムネイルの設定
            when (storyType) {
                // PAGE rows use each story's own thumbnail URL; a null or empty URL skips the
                // load.
                StoryType.PAGE -> {
                    //サムネイル表示
                    if (!story.thumbnailUrl.isNullOrEmpty()) {
                        // The first request carries NetworkPolicy.OFFLINE, and only its failure triggers a
                        // second request for the same URL without it. Either success reveals
                        // storyWaNoImage in grid rows; if the second request also fails, the
                        // thumbnail is left as it is.
                        Picasso.get()
                            .load(story.thumbnailUrl)
                            .networkPolicy(NetworkPolicy.OFFLINE)
                            .into(
                                storyHolder.storiesThumbnail,
                                object : Callback {
                                    override fun onError(p0: Exception?) {
                                        Picasso.get()
                                            .load(story.thumbnailUrl)
                                            .into(
                                                storyHolder.storiesThumbnail,
                                                object : Callback {
                                                    override fun onError(p0: Exception?) {}

                                                    override fun onSuccess() {
                                                        // storyWaNoImage is only assigned for grid holders,
                                                        // so this check keeps vertical rows from reading an
                                                        // uninitialized field.
                                                        if (holder.itemViewType == StoryItemType.STORIES_GRID.ordinal) {
                                                            storyHolder.storyWaNoImage.visibility = View.VISIBLE
                                                        }
                                                    }
                                                })
                                    }

                                    override fun onSuccess() {
                                        // Same grid-only guard for the case where the cached load
                                        // succeeds.
                                        if (holder.itemViewType == StoryItemType.STORIES_GRID.ordinal) {
                                            storyHolder.storyWaNoImage.visibility = View.VISIBLE
                                        }
                                    }
                                })
                    }

                    //完結表示
                    if (book.page?.completed == true
                        && story.waNo == book.page?.availableNumber) {
                        // Flags the story whose waNo equals the page edition's availableNumber
                        // when that edition is completed; e.g. completed with availableNumber 12
                        // marks only episode 12. A null page makes the first test false, so no
                        // badge is shown.
                        storyHolder.storiesStatusCompleted.visibility = View.VISIBLE
                    }
                }

                // COMA rows all show the book's large thumbnail rather than a per-story image,
                // with the same offline-then-network fallback and grid episode-image reveal as
                // PAGE. Any other storyType loads no thumbnail and shows no completed badge.
                StoryType.COMA -> {
                    //サムネイル画像-共通
                    if (!book.thumbnailLargeUrl.isNullOrEmpty()) {
                        Picasso.get()
                            .load(book.thumbnailLargeUrl)
                            .networkPolicy(NetworkPolicy.OFFLINE)
                            .into(
                                storyHolder.storiesThumbnail,
                                object : Callback {
                                    override fun onError(p0: Exception?) {
                                        Picasso.get()
                                            .load(book.thumbnailLargeUrl)
                                            .into(
                                                storyHolder.storiesThumbnail,
                                                object : Callback {
                                                    override fun onError(p0: Exception?) {}

                                                    override fun onSuccess() {
                                                        if (holder.itemViewType == StoryItemType.STORIES_GRID.ordinal) {
                                                            storyHolder.storyWaNoImage.visibility = View.VISIBLE
                                                        }
                                                    }
                                                })
                                    }

                                    override fun onSuccess() {
                                        if (holder.itemViewType == StoryItemType.STORIES_GRID.ordinal) {
                                            storyHolder.storyWaNoImage.visibility = View.VISIBLE
                                        }
                                    }
                                })
                    }

                    //完結表示
                    if (book.coma?.completed == true
                        && story.waNo == book.coma?.availableNumber) {
                        // Same last-episode rule as PAGE, using the coma data.
                        storyHolder.storiesStatusCompleted.visibility = View.VISIBLE
                    }
                }

                else -> {}
            }


            // The available-item branch fills the page count, unit, badges, price and read or
            // sample buttons. Every other combination, including purchased stories in a book that
            // is not purchasable, goes to the coming-soon branch.
            if (isReadable == true && notPurchasable == false) {
                //閲覧アイテムの場合UI
                storyHolder.storyTotalPage.setText((story.pages ?: 0).toString())
                // The unit string is page_s for PAGE and page_n for any other type; if the
                // fragment has no context, null is passed and the unit shows empty.
                storyHolder.storyTotalPageUnit.setText(
                    fragment.getContext()?.getString(if (storyType === StoryType.PAGE) StringRes.page_s else StringRes.page_n)
                )
                if (story.isNewArrival) {
                    storyHolder.storiesStatusNew.visibility = View.VISIBLE
                }
                if (story.isPrecedeRelease) {
                    storyHolder.storiesStatusAdvance.visibility = View.VISIBLE
                }
                // Discount UI appears only when the story reports a point discount and its end
                // time is still ahead; the badge, discount area, arrow and the struck-through
                // original price come on together.
                if (story.isPointDiscounted() && isDiscountActive(story.discountInfo!!)) {
                    storyHolder.storiesStatusDiscount.visibility = View.VISIBLE
                    storyHolder.storyDiscountArea.visibility = View.VISIBLE
                    storyHolder.storyDiscountArrow.visibility = View.VISIBLE
                    //割引前ポイント表示
                    storyHolder.storyUnitPoint.visibility = View.VISIBLE
                    // The strike-through marks unitPoint as the pre-discount price shown next to
                    // the point label.
                    storyHolder.storyUnitPoint.paint.isStrikeThruText = true
                    storyHolder.storyUnitPoint.text = fragment.getContext()?.getString(StringRes.point, story.unitPoint.toString())

                    // Because isDiscountActive already returned true, the end timestamp is
                    // non-null here, so formatDiscountEnd never yields "" inside this block.
                    story.discountInfo?.let {
                        storyHolder.storyDiscountEndDate.visibility = View.VISIBLE
                        storyHolder.storyDiscountEndDate.text = formatDiscountEnd(it)
                    }
                }

                // Purchased stories show the read button, the purchased text in place of a price,
                // and either the remove button (already DOWNLOADED) or the download button.
                if (isPurchased == true) {
                    //読む・ダウンロードボタン表示
                    storyHolder.storyReadButton.visibility = View.VISIBLE
                    storyHolder.storyPoint.text = fragment.getContext()?.getString(StringRes.purchased)
                    if (story.availability == DownloadState.DOWNLOADED) {
                        showDownloadButton(storyHolder, false)
                    } else {
                        showDownloadButton(storyHolder, true)
                    }
                } else {
                    // Unpurchased stories show the purchase button priced with story.point; which
                    // sample button appears is decided next.
                    storyHolder.storyPurchaseButton.visibility = View.VISIBLE
                    storyHolder.storyPoint.text = fragment.getContext()?.getString(StringRes.point, story.point.toString())
                    //サンプルボタン表示
                    hideReadButton(storyHolder)
                    if (story.isSampleAvailable) {
                        // The sample button is chosen by the sampleType string. "jikkuri" without
                        // a page count falls back to the generic sample button, and with a page
                        // count it shows the jikkuri button labelled with that count. A type not
                        // listed here shows no sample button.
                        if (story.sampleType == "jikkuri") {
                            if (story.sampleInfo?.numberOfPages == null) {
                                storyHolder.storySampleButton.visibility = View.VISIBLE
                            } else {
                                storyHolder.storyJikkuriButton.visibility = View.VISIBLE
                                val text = fragment.getText(StringRes.jikkuri_sample_button)
                                // The page count fills the format placeholder of the
                                // jikkuri_sample_button text.
                                storyHolder.storyJikkuriButtonText.text = String.format(text.toString(), story.sampleInfo?.numberOfPages)
                            }
                        } else if (story.sampleType == "actually_free_sample") {
                            // The two other known sample types each map to their own button.
                            storyHolder.storyActuallyFreeSampleButton.visibility = View.VISIBLE
                        } else if (story.sampleType == "normal") {
                            storyHolder.storyNormalSampleButton.visibility = View.VISIBLE
                        }
                    } else {
                        // INVISIBLE rather than GONE keeps the normal-sample button's space in the
                        // layout; no listener is attached later because that check requires
                        // VISIBLE.
                        storyHolder.storyNormalSampleButton.visibility = View.INVISIBLE
                    }
                }

                //実質0円表示
                if (story.isJikkuriType) {
                    // The free-sample appeal area depends only on isJikkuriType, whether or not
                    // the story is purchased.
                    storyHolder.storyFreeSampleArea.visibility = View.VISIBLE
                    story.sampleInfo?.let {
                        storyHolder.storyFreeAppeal.text = formatSampleEnd(it)
                        // Both texts are set only when sampleInfo is non-null: the deadline from
                        // formatSampleEnd, and either the generic appeal text or the same
                        // page-count format used on the jikkuri button.
                        storyHolder.storyFreeAppeal2.text = if (story.sampleInfo?.numberOfPages == null) {
                            fragment.getText(StringRes.free_sample_appeal)
                        } else {
                            String.format(fragment.getText(StringRes.jikkuri_sample_button).toString(), story.sampleInfo?.numberOfPages)
                        }
                    }
                }

            } else {
                //配信待ちアイテムの場合
                if (isPurchased == true) {
                    //読む・ダウンロードボタン表示
                    storyHolder.storyReadButton.visibility = View.VISIBLE
                    // Same choice between download and remove as in the available-item branch.
                    if (story.availability == DownloadState.DOWNLOADED) {
                        showDownloadButton(storyHolder, false)
                    } else {
                        showDownloadButton(storyHolder, true)
                    }
                }
                // Coming-soon rows show comming_soon in the point label instead of a price and
                // hide the delimiter; resetItemViews restores the delimiter on the next bind.
                storyHolder.storyTotalPageDelimiter.visibility = View.GONE
                storyHolder.storyPoint.text = fragment.getContext()?.getString(StringRes.comming_soon)

            }

            //ダウンロードプログレス表示
            if (story.availability == DownloadState.DOWNLOADING || story.availability == DownloadState.WAITING) {
                // A DOWNLOADING or WAITING story shows the progress overlay with the download
                // button rather than remove, whatever the branches above chose; story.rank is used
                // as the progress value.
                storyHolder.storyDownloadProgressArea.visibility = View.VISIBLE
                showDownloadButton(storyHolder, true)
                // The two-argument setProgress with animation exists from API 24 (N); older
                // devices use the plain setter.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    storyHolder.storyDownloadProgress.setProgress(story.rank, true)
                } else {
                    storyHolder.storyDownloadProgress.setProgress(story.rank)
                }
            } else {
                storyHolder.storyDownloadProgressArea.visibility = View.GONE
            }

            //読むボタンイベントの設定
            if (storyHolder.storyReadButton.visibility == View.VISIBLE &&
                storyHolder.storyDownloadProgressArea.visibility == View.GONE) {
                // The read and download buttons get listeners only while no download is in
                // progress, so during DOWNLOADING or WAITING the visible buttons do nothing. Each
                // lambda captures the position from this bind.
                storyHolder.storyReadButton.setOnClickListener { view ->
                    onReadClick(this@StoryAdapter, position, view)
                }
            }

            //ダウンロードボタンイベントの設定
            if (storyHolder.storyDownloadButton.visibility == View.VISIBLE &&
                storyHolder.storyDownloadProgressArea.visibility == View.GONE) {
                // With the progress area up, the download button is visible but gets no listener,
                // and the reset has already cleared the old one.
                storyHolder.storyDownloadButton.setOnClickListener { view ->
                    onDownloadClick(this@StoryAdapter, position, view)
                }
            }

            //削除ボタンイベントの設定
            if (storyHolder.storyDownloadRemoveButton.visibility == View.VISIBLE) {
                // During a download the remove button has just been hidden, so this only attaches
                // for rows that are not downloading.
                storyHolder.storyDownloadRemoveButton.setOnClickListener { view ->
                    onRemoveClick(this@StoryAdapter, position, view)
                }
            }

            //購入ボタンイベントの設定
            if (storyHolder.storyPurchaseButton.visibility == View.VISIBLE) {
                // The purchase button is visible only for unpurchased stories in the
                // available-item branch.
                storyHolder.storyPurchaseButton.setOnClickListener { view ->
                    onPurchaseClick(this@StoryAdapter, position, view)
                }
            }

            if (storyHolder.storyJikkuriButton.visibility == View.VISIBLE) {
                // The jikkuri and generic sample buttons are each visible only for the sampleType
                // case that selected them.
                storyHolder.storyJikkuriButton.setOnClickListener { view ->
                    onJikkuriClick(this@StoryAdapter, position, view)
                }
            }
            if (storyHolder.storySampleButton.visibility == View.VISIBLE) {
                storyHolder.storySampleButton.setOnClickListener { view ->
                    onSampleClick(this@StoryAdapter, position, view)
                }
            }

            if (storyHolder.storyNormalSampleButton.visibility == View.VISIBLE) {
                // Requires VISIBLE, so the INVISIBLE placeholder for stories without a sample
                // stays inert.
                storyHolder.storyNormalSampleButton.setOnClickListener { view ->
                    onNormalSampleClick(this@StoryAdapter, position, view)
                }
            }

            if (storyHolder.storyActuallyFreeSampleButton.visibility == View.VISIBLE) {
                // Actually-free sample clicks go through their own companion handler, like the
                // other buttons.
                storyHolder.storyActuallyFreeSampleButton.setOnClickListener { view ->
                    onActuallyFreeSampleClick(this@StoryAdapter, position, view)
                }
            }

        } else if(holder is LoadingViewHolder) {
        } else if(holder is ErrorViewHolder) {
        }
    }

    // サムネイルの幅に合わせてダウンロード進捗エリアの幅を設定する
    private fun updateItemWidth(holder: RecyclerView.ViewHolder, adapter: StoryAdapter, position: Int) {
        // Only posted from the grid branch of binding, so the holder here is a grid
        // StoryViewHolder.
        val storyHolder = holder as StoryViewHolder
        // A width of 0 or less, which includes MATCH_PARENT and WRAP_CONTENT, means the overlay
        // has not been sized; once it holds a positive width, later posts for this holder do
        // nothing.
        if(storyHolder.storyDownloadProgressArea.layoutParams.width <= 0) {
            // The measured thumbnail width is copied to both the overlay area and the bar, e.g. a
            // 320 px thumbnail gives both 320 px.
            val newWidth: Int = storyHolder.storiesThumbnail.width
            storyHolder.storyDownloadProgressArea.layoutParams.width = newWidth
            storyHolder.storyDownloadProgress.layoutParams.width = newWidth
            // Rebinds the row at its bind-time position so the new widths take effect in the next
            // layout pass.
            adapter.notifyItemChanged(position)
        }
    }

    /**
     * viewType arrives as an ordinal from getItemViewType; attachToRoot is false because
     * RecyclerView adds the inflated view itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int):RecyclerView.ViewHolder = when(StoryItemType.values()[viewType]) {
        StoryItemType.STORIES_VERTICAL -> {
            val itemView = LayoutInflater.from(parent.context).inflate(LayoutRes.item_stories, parent, false)
            val holder  =  StoryViewHolder(itemView)
            // Must run before the holder is first bound, since onBindViewHolder and resetItemViews
            // read the lateinit fields right away.
            holder.bindViews(viewType)
            holder
        }

        StoryItemType.STORIES_GRID -> {
            val itemView = LayoutInflater.from(parent.context).inflate(LayoutRes.item_stories_grid, parent, false)
            // The grid card uses its own layout with the same holder class; bindViews takes the
            // grid branch for this viewType.
            val holder = StoryViewHolder(itemView)
            holder.bindViews(viewType)
            holder
        }

        StoryItemType.LOADING->{
            val itemView = LayoutInflater.from(parent.context).inflate(LayoutRes.item_stories_loading, parent, false)
            // The loading and error layouts get plain holders with no view lookups.
            LoadingViewHolder(itemView)
        }
        StoryItemType.ERROR -> {
            val itemView = LayoutInflater.from(parent.context).inflate(LayoutRes.item_error, parent, false)
            ErrorViewHolder(itemView)
        }
    }


    override fun getItemCount(): Int {
        // Counts every entry of the fragment's list, including the last slot that getItemViewType
        // turns into the loading row while showBottomLoading is set.
        return fragment.stories.size
    }


    /**
     * The handlers take the adapter explicitly and ignore the view argument. Each one forwards the
     * bind-time position to one StoryActionListener callback, only while mode is READABLE.
     */
    companion object {

        /**
         * Purchase-button clicks are forwarded to onStoryRated.
         */
        private fun onPurchaseClick(adapter: StoryAdapter, position: Int, view: View) {
            if (adapter.mode == StoryMode.READABLE) {
                adapter.storyItemListener.onStoryRated(position)
            }
        }

        /**
         * Jikkuri-button clicks are forwarded to onStoryShared.
         */
        private fun onJikkuriClick(adapter: StoryAdapter, position: Int, view: View) {
            if (adapter.mode == StoryMode.READABLE) {
                adapter.storyItemListener.onStoryShared(position)
            }
        }

        /**
         * Generic sample-button clicks are forwarded to onStoryDeleted.
         */
        private fun onSampleClick(adapter: StoryAdapter, position: Int, view: View) {
            if (adapter.mode == StoryMode.READABLE) {
                adapter.storyItemListener.onStoryDeleted(position)
            }
        }

        /**
         * Normal-sample clicks are forwarded to onStoryDownloaded.
         */
        private fun onNormalSampleClick(adapter: StoryAdapter, position: Int, view: View) {
            if (adapter.mode == StoryMode.READABLE) {
                adapter.storyItemListener.onStoryDownloaded(position)
            }
        }

        /**
         * Actually-free-sample clicks are forwarded to onStoryBookmarked.
         */
        private fun onActuallyFreeSampleClick(adapter: StoryAdapter, position: Int, view: View) {
            if (adapter.mode == StoryMode.READABLE) {
                adapter.storyItemListener.onStoryBookmarked(position)
            }
        }

        /**
         * Read-button clicks are forwarded to onStoryUpdated.
         */
        private fun onReadClick(adapter: StoryAdapter, position: Int, view: View) {
            if (adapter.mode == StoryMode.READABLE) {
                adapter.storyItemListener.onStoryUpdated(position)
            }
        }

        /**
         * Download-button clicks are forwarded to onStoryOpened.
         */
        private fun onDownloadClick(adapter: StoryAdapter, position: Int, view: View) {
            if (adapter.mode == StoryMode.READABLE) {
                adapter.storyItemListener.onStoryOpened(position)
            }
        }

        /**
         * Remove-button clicks are forwarded to onStoryPurchased.
         */
        private fun onRemoveClick(adapter: StoryAdapter, position: Int, view: View) {
            if (adapter.mode == StoryMode.READABLE) {
                adapter.storyItemListener.onStoryPurchased(position)
            }
        }
    }
}
