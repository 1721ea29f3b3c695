/*
 * Drives the story flow of NorveLioActivity. It decides whether a story can be opened and fetches
 * it, then shows the matching dialog or StoryFragment. It also loads recommendations and finally
 * launches the Viewer activity. Its methods read the ViewerState stored in the activity's
 * userParameter, and the cast throws if that object is of another type. Asynchronous work is
 * observed on the main thread, and every subscription is collected in one CompositeDisposable,
 * which dispose cancels.
 */
package app.norvelio

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.util.Log
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import app.config.AppError
import app.config.AppPrefs
import app.config.AppResources
import app.deeplink.RecommendedItemModel
import app.deeplink.ViewerState
import app.dialog.ConfirmDialogFragment
import app.dialog3.ErrorDialogFragment
import norvelio.dialog.ConsumePointOfflineDialog
import norvelio.dialog.PurchasedDialogOfflineFragment
import norvelio.dialog.RecommendDialogFragment
import app.request.PlaybackMode
import app.request.ViewerLayouts
import app.settings.NoOpSettingsListener
import app.settings.JalnoTiaPlugin
import app.story.RecommendedItemLoader
import app.story.StoryTitleResolver
import app.story2.BookshelfSupport
import app.story2.ConnectivityHelper
import app.dialog.ErrorDialogFragment as OfflineErrorDialog
import app.story2.ResumeStore
import app.viewer.dialog.ViewerOverlayController
import jp.co.brirovia.android.nextviewer.core.Viewer
import jp.qualalia.spica.nextviewer.api.response.RecommendedItem
import jp.qualalia.spica.nextviewer.data.local.story.FormatType
import jp.qualalia.spica.nextviewer.data.local.story.Story
import jp.qualalia.spica.nextviewer.norvelio.NorveLioActivity
import jp.qualalia.spica.nextviewer.loginandresistration.LoginActivity

class NorveLioPresenter(
    private val norveLioActivity: NorveLioActivity,
    private val getNextStoryUseCase: StoryTitleResolver,
    private val getRecommendItemsUseCase: RecommendedItemLoader
) {

    /**
     * Holds every live subscription made by this presenter, so that dispose can cancel them
     * together.
     */
    private var disposables = CompositeDisposable()

    fun canReadStory(bookId: Int, formatType: FormatType, waId: Int): Boolean =
        getNextStoryUseCase.isAvailable(bookId, formatType, waId)

    fun startStory(bookId: Int, formatType: FormatType, unitId: Int) {
        // Both checks failing means no bookshelf support and no connection. In that case the user
        // is asked to confirm, and the story is not fetched.
        if (!BookshelfSupport.isAvailable(norveLioActivity) && !ConnectivityHelper.isConnected(norveLioActivity)) {
            val userInfo = norveLioActivity.userParameter as ViewerState
            ConfirmDialogFragment()
                .setPositiveCallback {
                    // A non-empty gaUserInfo is sent as the registration token. Without one the
                    // user is sent to LoginActivity, and this activity finishes as cancelled.
                    if (userInfo.gaUserInfo != "") {
                        NorveLioFragment2.showRegistration(norveLioActivity.supportFragmentManager, userInfo.gaUserInfo, ConnectivityHelper.getAppId(norveLioActivity))
                    } else {
                        norveLioActivity.startActivity(Intent(norveLioActivity, LoginActivity::class.java))
                        norveLioActivity.finishWithResult(Activity.RESULT_CANCELED, norveLioActivity.resultIntent)
                    }
                }
                .setNegativeCallback { norveLioActivity.finishWithResult(Activity.RESULT_CANCELED, norveLioActivity.resultIntent) }
                .show(norveLioActivity.supportFragmentManager, "offlineError")
        } else {
            // Reaching here without bookshelf support implies a connection, since the first branch
            // caught the offline case. Stories are fetched, and showNextStory picks the purchased
            // or point-consumption dialog.
            if (!BookshelfSupport.isAvailable(norveLioActivity)) {
                val disposable = getNextStoryUseCase.fetchStories(bookId, formatType, unitId)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ story ->
                        showNextStory(story)
                    }, { error -> onNextStoryError(error) })
                addDisposable(disposable)
            } else {
                val userInfo = norveLioActivity.userParameter as ViewerState
                // Sample content and the logged-in, offline case with a non-empty userId both open
                // StoryFragment directly with userId. Any other case fetches the story page first.
                if (getNextStoryUseCase.isSampleType(userInfo.targetContent)) {
                    norveLioActivity.currentXId = userInfo.userId
                    StoryFragment.show(norveLioActivity.supportFragmentManager, userInfo.userId)
                } else {
                    if (userInfo.isLoggedIn && !ConnectivityHelper.isConnected(norveLioActivity) && userInfo.userId != "") {
                        norveLioActivity.currentXId = userInfo.userId
                        StoryFragment.show(norveLioActivity.supportFragmentManager, userInfo.userId)
                    } else {
                        val disposable = getNextStoryUseCase.fetchStoryPage(bookId, formatType, unitId)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({ story ->
                                showReadScreen(story)
                            }, { error -> onStoryError(error) })
                        addDisposable(disposable)
                    }
                }
            }
        }
    }

    /**
     * The progress dialog appears when the subscription starts. doFinally dismisses it after
     * success, after error, or when dispose cancels the request.
     */
    fun loadRecommendations(xId: String) {
        val progressDialog = createProgressDialog()

        val recommendDisposable = getRecommendItemsUseCase.getRecommendedItems(xId)
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { showProgress(progressDialog, it) }
            .doFinally { hideProgress(progressDialog) }
            .subscribe({ items ->
                onRecommendLoaded(xId, items)
            }, { error ->
                onRecommendError(error)
            })
        addDisposable(recommendDisposable)
    }

    fun launchViewer(bookId: Int, formatType: FormatType, story: Story) {
        val userInfo = norveLioActivity.userParameter as ViewerState
        val intent = Intent(norveLioActivity, Viewer::class.java)
        val imgUrl = story.waId!!
        // The format picks both the view mode and the unique id suffix. For example, PV with
        // bookId 12 and waId 5 gives the unique id 12+5+3 and view mode 2, while FV gives 12+5+1
        // and view mode 1.
        val viewMode = when (formatType) {
            FormatType.PV -> {
                intent.putExtra("param_unique_id", "$bookId+$imgUrl+3")
                "2"
            }
            FormatType.FV -> {
                intent.putExtra("param_unique_id", "$bookId+$imgUrl+1")
                "1"
            }
        }

        intent.putExtra("param_view_mode", viewMode)
        intent.putExtra("param_ticket", "")
        intent.putExtra("param_obfuid", "")
        intent.putExtra("param_webtoon_flg", userInfo.isFinished)
        intent.putExtra("param_end_class", NorveLioActivity::class.java)

        intent.putExtra("param_nextviewer_listener", JalnoTiaPlugin())
        intent.putExtra("param_extra_event_listener", ViewerOverlayController())
        intent.putExtra("param_config_event_listener", NoOpSettingsListener())
        intent.putExtra("param_icon", AppResources.iconResourceId)

        val comicType = when (formatType) {
            FormatType.PV -> "巻"
            FormatType.FV -> "話"
        }
        // With format FV, waNo 5 and waTitle Start, the title reads ■ followed by the book title,
        // then 【5】話 - Start.
        val title = String.format("■%s【%s】%s - %s", norveLioActivity.currentBookTitle, story.waNo, comicType, story.waTitle)
        intent.putExtra("param_content_title", title)
        intent.putExtra("param_download_type", PlaybackMode.NONE.ordinal)
        // Builds a new ViewerState for the viewer. It copies the login and finished flags and
        // gaUserInfo from the current one, and puts bookId, waId, waTitle and the view mode into
        // the title, imageUrl, linkUrl and deviceToken fields.
        val userParameter = ViewerState().apply {
            this.title = bookId.toString()
            subtitle = norveLioActivity.currentBookTitle
            this.imageUrl = imgUrl
            linkUrl = story.waTitle!!
            deviceToken = viewMode
            isFinished = userInfo.isFinished
            isLoggedIn = userInfo.isLoggedIn
            gaUserInfo = userInfo.gaUserInfo
        }
        intent.putExtra("param_user_parameter", userParameter)

        // The resume point is stored before the viewer starts. The !! and toInt calls throw if
        // waId or waTitle is missing or if waId is not numeric.
        ResumeStore.saveResume(norveLioActivity, bookId, formatType, story.waId!!.toInt(), story.waTitle!!)

        // CLEAR_TOP with SINGLE_TOP reuses a Viewer already in the task and clears activities
        // above it, instead of stacking a second instance.
        intent.flags = (Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        norveLioActivity.startActivity(intent)
        norveLioActivity.finishWithCode(Activity.RESULT_OK)
    }

    /**
     * clear disposes the current subscriptions but leaves the container usable, so later calls can
     * still add new ones.
     */
    fun dispose() {
        disposables.clear()
    }

    private fun createProgressDialog(): AlertDialog {
        val dialogView = norveLioActivity.layoutInflater.inflate(ViewerLayouts.progress_dialog, null)
        val builder = AlertDialog.Builder(norveLioActivity)
        builder.setView(dialogView)
        val progressDialog = builder.create()
        val window = progressDialog.window
        if (window != null) {
            // A ColorDrawable of 0 is fully transparent. Only the inflated progress layout stays
            // visible, without the default dialog frame.
            window.setBackgroundDrawable(ColorDrawable(0))
        }
        return progressDialog
    }

    /**
     * Purchased stories only need confirmation. Unpurchased ones show the user's stored point
     * balance so the user can decide whether to spend points.
     */
    private fun showNextStory(story: Story) {
        if (story.isPurchased) {
            PurchasedDialogOfflineFragment.show(norveLioActivity.supportFragmentManager, story)
        } else {
            val currentPoint = AppPrefs.getUserCurrentPoint(norveLioActivity)
            ConsumePointOfflineDialog.show(norveLioActivity.supportFragmentManager, story, currentPoint.toString())
        }
    }

    /**
     * Closing this error dialog finishes the activity as cancelled, which matches the negative
     * path of the offline confirmation.
     */
    private fun onNextStoryError(error: Throwable) {
        Log.e(tag, Log.getStackTraceString(error))
        OfflineErrorDialog()
            .setDismissCallback { norveLioActivity.finishWithResult(Activity.RESULT_CANCELED, norveLioActivity.resultIntent) }
            .show(norveLioActivity.supportFragmentManager, "offlineError")
    }

    /**
     * The id resolved from the story becomes the activity's currentXId before StoryFragment is
     * shown with it.
     */
    private fun showReadScreen(story: Story) {
        val xid = getNextStoryUseCase.resolveTitle(story)
        norveLioActivity.currentXId = xid
        StoryFragment.show(norveLioActivity.supportFragmentManager, xid)
    }

    /**
     * Unlike onNextStoryError, this error dialog does not finish the activity.
     */
    private fun onStoryError(error: Throwable) {
        Log.e(tag, Log.getStackTraceString(error))
        ErrorDialogFragment.newInstance(
            AppError(AppError.ErrorType.NETWORK_ERROR, "707")
        ).show(norveLioActivity.supportFragmentManager, tag)
    }

    private fun showProgress(progressDialog: AlertDialog, disposable: Disposable) {
        progressDialog.show()
    }

    private fun hideProgress(progressDialog: AlertDialog) {
        progressDialog.dismiss()
    }

    /**
     * The mapped models are also stored on the activity's ViewerState, so later code sees the same
     * list that the dialog shows.
     */
    private fun onRecommendLoaded(xid: String, items: List<RecommendedItem>) {
        val models = items.map { RecommendedItemModel(it) }
        (norveLioActivity.userParameter as ViewerState).recommendItems = models
        RecommendDialogFragment()
            .setItems(norveLioActivity.currentBookTitle, models)
            .setItemCallback { item ->
                norveLioActivity.nextContentTitle = item.title + " - サンプル版"
                norveLioActivity.nextWaName = ""
                RecommendTrackFragment.show(norveLioActivity.supportFragmentManager, RecommendTrackFragment.RecommendType.Read, xid, item.sid, item.xid)
            }
            .setCancelCallback {
                norveLioActivity.showFinalDialog()
            }
            .show(norveLioActivity.supportFragmentManager, "tagRecommendDialog")
    }

    private fun onRecommendError(error: Throwable) {
        Log.e(tag, Log.getStackTraceString(error))
        // The network error dialog is shown only when the stored keyCanGoSite flag is true, and
        // the flag defaults to false. Otherwise the failure is only logged.
        if (AppPrefs.getBoolean(norveLioActivity, "keyCanGoSite", false)) {
            norveLioActivity.showNetworkErrorDialog()
        }
    }

    private fun addDisposable(disposable: Disposable) {
        disposables.add(disposable)
    }

    private val tag: String = "errorNorveLioPresenter"
}
