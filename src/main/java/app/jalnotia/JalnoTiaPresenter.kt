/*
 * Moves the reader from the current story to the next or previous one, choosing a path from
 * bookshelf support, connectivity and the activity's user parameter. goToNextStory and
 * goToPreviousStory mirror each other. Offline without bookshelf support they show a confirm
 * dialog. Without bookshelf support they fetch the neighbouring Story and launch Viewer through
 * startViewer. With bookshelf support they either open a next or previous story fragment directly
 * or first resolve a title from a fetched story page. Every fetch is observed on the Android main
 * thread, and its subscription is kept in one CompositeDisposable until dispose clears it.
 */
package app.jalnotia

import android.content.Intent
import android.util.Log
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import app.config.AppResources
import app.dialog.ConfirmDialogFragment
import app.dialog.NoticeDialog
import jp.co.brirovia.android.nextviewer.core.Viewer
import jp.qualalia.spica.nextviewer.data.local.story.FormatType
import jp.qualalia.spica.nextviewer.data.local.story.Story
import jp.qualalia.spica.nextviewer.norvelio.NorveLioActivity
import jp.qualalia.spica.nextviewer.loginandresistration.LoginActivity
import app.deeplink.ViewerState as QualaliaParam
import jp.qualalia.spica.nextviewer.jalnotia.JalnoTiaActivity
import app.request.PlaybackMode
import resources.StringRes
import app.settings.NoOpSettingsListener
import app.settings.JalnoTiaPlugin
import app.story2.BookshelfSupport
import app.story2.ConnectivityHelper
import app.story2.ResumeStore
import app.torrodor.StoryTitleResolver
import app.torrodor.StoryTitleResolverAlt
import app.viewer.dialog.ViewerOverlayController

/**
 * 次話/前話へ遷移する画面の Presenter.
 */
class JalnoTiaPresenter(
    private val jalnoTiaActivity: JalnoTiaActivity,
    private val getNextStoryUseCase: StoryTitleResolver,
    private val getPreviousStoryUseCase: StoryTitleResolverAlt
) {

    /**
     * Holds every subscription started by the navigation methods, so dispose can cancel them
     * together and a late result no longer reaches the activity.
     */
    private val disposables = CompositeDisposable()
    /**
     * Log tag shared by all four error handlers.
     */
    private val errorTag = "errorJalnoTia"

    /**
     * Success handler for the next-story fetch used when the bookshelf is not supported; the
     * loaded Story goes straight to startViewer with the same bookId and type.
     */
    private fun onNextStoryLoaded(
        bookId: Int,
        episodeType: FormatType,
        story: Story
    ) {
        startViewer(bookId, episodeType, story)
    }

    /**
     * Logs the full stack trace, then tells the user there is no next volume (PV) or next episode
     * (FV) by filling that word into the noEpisode string. The when has no else branch, so a new
     * FormatType value will not compile here until it is handled.
     */
    private fun onNextStoryError(episodeType: FormatType, throwable: Throwable) {
        Log.e(errorTag, Log.getStackTraceString(throwable))
        val typeName = when (episodeType) {
            FormatType.PV -> jalnoTiaActivity.resources.getString(StringRes.nextVolume)
            FormatType.FV -> jalnoTiaActivity.resources.getString(StringRes.nextEpisode)
        }
        val errorMsg = jalnoTiaActivity.resources.getString(StringRes.noEpisode, typeName)
        NoticeDialog.show(jalnoTiaActivity.supportFragmentManager, errorMsg)
    }

    /**
     * Counterpart of onNextStoryLoaded for the previous-story fetch; once a Story is in hand, the
     * direction makes no difference.
     */
    private fun onPreviousStoryLoaded(bookId: Int, episodeType: FormatType, story: Story) {
        startViewer(bookId, episodeType, story)
    }

    /**
     * Builds the Viewer intent for the given story, saves it as the resume point, starts the
     * viewer and finishes the current activity. The activity's user parameter supplies the
     * finished flag, login state and gaUserInfo, which are copied into a fresh QualaliaParam for
     * the viewer.
     */
    private fun startViewer(bookId: Int, episodeType: FormatType, nextStory: Story) {
        val intent = Intent(jalnoTiaActivity, Viewer::class.java)
        // Playback mode is passed as the enum ordinal, so the receiver must map the same ordering
        // back.
        intent.putExtra("param_download_type", PlaybackMode.NONE.ordinal)
        // waId must be set. It is used as a string in the unique id and is later parsed as an Int
        // for ResumeStore, so a non-numeric id throws NumberFormatException there, before the
        // viewer is started.
        val nextWaId = nextStory.waId!!
        // The type picks both the unique-id suffix and the view mode. For bookId 12 and waId
        // "345", PV gives "12+345+3" with mode "2", and FV gives "12+345+1" with mode "1".
        val contentType = when (episodeType) {
            FormatType.PV -> {
                intent.putExtra("param_unique_id", bookId.toString() + "+" + nextWaId + "+3")
                "2"
            }
            FormatType.FV -> {
                intent.putExtra("param_unique_id", bookId.toString() + "+" + nextWaId + "+1")
                "1"
            }
        }
        // The same mode string is also stored in the new parameter's deviceToken below.
        intent.putExtra("param_view_mode", contentType)
        intent.putExtra("param_ticket", "")
        intent.putExtra("param_obfuid", "")
        // Throws ClassCastException unless the activity's param is a QualaliaParam; the same cast is
        // made on every path below.
        val parameterParam = jalnoTiaActivity.userParameter as QualaliaParam
        // The incoming finished flag is sent as the webtoon flag and is also copied into the new
        // parameter.
        intent.putExtra("param_webtoon_flg", parameterParam.isFinished)
        intent.putExtra("param_end_class", NorveLioActivity::class.java)
        // A fresh listener object is created for every launch and put into the extras, so each
        // type must match one of Intent.putExtra's Serializable or Parcelable overloads.
        intent.putExtra("param_extra_event_listener", ViewerOverlayController())
        intent.putExtra("param_nextviewer_listener", JalnoTiaPlugin())
        intent.putExtra("param_config_event_listener", NoOpSettingsListener())
        intent.putExtra("param_icon", AppResources.iconResourceId)
        // With book title "Book", waNo 5, type FV and waTitle "Title", the result is "■Book【5】話 -
        // Title"; PV puts 巻 in place of 話.
        val contentTitle = String.Companion.format("■%s【%s】%s - %s",
            jalnoTiaActivity.currentBookTitle,
            nextStory.waNo,
            when (episodeType) {
                FormatType.PV -> "巻"
                FormatType.FV -> "話"
            },
            nextStory.waTitle)
        intent.putExtra("param_content_title", contentTitle)
        // The viewer gets a new QualaliaParam whose fields carry story data: title holds the
        // bookId, subtitle the book title, imageUrl the waId, linkUrl the story title and
        // deviceToken the view mode. Only isFinished, isLoggedIn and gaUserInfo come from the
        // incoming parameter.
        val jalnoTiaParameters = QualaliaParam()
        jalnoTiaParameters.title = bookId.toString()
        jalnoTiaParameters.subtitle = jalnoTiaActivity.currentBookTitle
        jalnoTiaParameters.imageUrl = nextWaId
        // waTitle must be non-null here, and again below for saveResume.
        jalnoTiaParameters.linkUrl = nextStory.waTitle!!
        jalnoTiaParameters.deviceToken = contentType
        jalnoTiaParameters.isFinished = parameterParam.isFinished
        jalnoTiaParameters.isLoggedIn = parameterParam.isLoggedIn
        jalnoTiaParameters.gaUserInfo = parameterParam.gaUserInfo
        intent.putExtra("param_user_parameter", jalnoTiaParameters)

        // 最後に読んだ話を記録する
        ResumeStore.saveResume(
            jalnoTiaActivity,
            bookId,
            episodeType,
            nextStory.waId!!.toInt(),
            nextStory.waTitle!!
        )

        // With CLEAR_TOP and SINGLE_TOP, if a Viewer already exists in the task, the activities
        // above it are removed and it receives this intent through onNewIntent instead of a new
        // instance being created.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        // Finishing right after the launch takes this screen off the back stack, so Back from the
        // viewer does not return to it.
        jalnoTiaActivity.startActivity(intent)

        // SwichStoryActivity終了
        jalnoTiaActivity.finish()
    }

    /**
     * 次話へ遷移する
     * @param bookId 現在読んでいる書籍のID(xid)
     * @param episodeType 読んでいる話のタイプ(1pvf/1fv)
     * @param navWaId 現在読んでいる話のID(wa_id)
     */
    fun goToNextStory(bookId: Int, episodeType: FormatType, navWaId: Int) {
        // 本棚機能 未対応 && オフライン の場合
        if (!BookshelfSupport.isAvailable(jalnoTiaActivity) && !ConnectivityHelper.isConnected(jalnoTiaActivity)) {
            // Read once and captured by both dialog callbacks.
            val jalnoTiaParameters = jalnoTiaActivity.userParameter as QualaliaParam
            ConfirmDialogFragment()
                .setPositiveCallback {
                    // A non-empty gaUserInfo sends the user to registration with that value and
                    // the app id. An empty one opens LoginActivity and closes this screen with
                    // result code 0, passing the parameter back.
                    if (jalnoTiaParameters.gaUserInfo != "") {
                        RegistrationFragment.register(
                            jalnoTiaActivity.supportFragmentManager,
                            jalnoTiaParameters.gaUserInfo,
                            ConnectivityHelper.getAppId(jalnoTiaActivity)
                        )
                    } else {
                        jalnoTiaActivity.startActivity(
                            Intent(
                                this@JalnoTiaPresenter.jalnoTiaActivity,
                                LoginActivity::class.java
                            )
                        )
                        // The parameter is returned under the same key that the viewer intent
                        // uses.
                        val intent = Intent()
                        intent.putExtra("param_user_parameter", jalnoTiaParameters)
                        this@JalnoTiaPresenter.jalnoTiaActivity.finishWithResult(0, intent)
                    }
                }
                .setNegativeCallback {
                    // Declining also closes the screen with result code 0 and the same parameter,
                    // so the caller cannot tell declining from the login path by the result alone.
                    val intent = Intent()
                    intent.putExtra("param_user_parameter", jalnoTiaParameters)
                    this@JalnoTiaPresenter.jalnoTiaActivity.finishWithResult(0, intent)
                }
                .show(jalnoTiaActivity.supportFragmentManager, "offlineError")
            // Returning here keeps the fetch below from starting while offline.
            return
        }

        // 本棚機能 未対応 の場合
        if (!BookshelfSupport.isAvailable(jalnoTiaActivity)) {
            // Fetches the next Story directly and launches the viewer with it; on failure, the
            // no-next dialog is shown instead.
            val disposable = getNextStoryUseCase
                .fetchStories(bookId, episodeType, navWaId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { stories -> onNextStoryLoaded(bookId, episodeType, stories) },
                    { error -> onNextStoryError(episodeType, error) }
                )
            // Tracked so that dispose can cancel the fetch if the screen goes away before the
            // result arrives.
            addDisposable(disposable)
            return
        }

        // 本棚機能 対応済み の場合
        val parameters = jalnoTiaActivity.userParameter as QualaliaParam
        // お試し話の場合は API 通信なしでダイアログを出す
        if (getNextStoryUseCase.isSampleType(parameters.targetContent)) {
            // Sample content skips the network. The fragment receives the parameter's userId,
            // which is also stored as the activity's currentXId.
            jalnoTiaActivity.currentXId = parameters.userId
            NextStoryFragment.fetchNextStory(
                jalnoTiaActivity.supportFragmentManager,
                parameters.userId
            )
            return
        }
        // オフライン時は最新のwa_idを経由せずダイアログを出す
        if (parameters.isLoggedIn && !ConnectivityHelper.isConnected(jalnoTiaActivity) && parameters.userId != "") {
            // Reached only for non-sample content, and only when the user is logged in, there is
            // no connection and userId is non-empty. A logged-out user who is offline falls
            // through to the fetch below, whose failure lands in onJalnoTiaError.
            jalnoTiaActivity.currentXId = parameters.userId
            NextStoryFragment.fetchNextStory(
                jalnoTiaActivity.supportFragmentManager,
                parameters.userId
            )
            return
        }

        // Online bookshelf path: fetch the story page, resolve a title from it in
        // onJalnoTiaLoaded, and show the next-story fragment with that title.
        val disposable = getNextStoryUseCase
            .fetchStoryPage(bookId, episodeType, navWaId)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { stories -> onJalnoTiaLoaded(parameters, stories) },
                { error -> onJalnoTiaError(episodeType, error) }
            )
        addDisposable(disposable)
    }


    /**
     * Unlike the path without bookshelf support, no viewer is started here. The fragment gets the
     * resolved value, while currentXId is still set from the parameter's userId rather than from
     * the response.
     */
    private fun onJalnoTiaLoaded(
        parameters: QualaliaParam,
        stories: Story
    ) {
        val response = getNextStoryUseCase.resolveTitle(stories)
        jalnoTiaActivity.currentXId = parameters.userId
        NextStoryFragment.fetchNextStory(jalnoTiaActivity.supportFragmentManager, response)
    }

    /**
     * Error handler for the bookshelf next-story fetch; it builds the same message as
     * onNextStoryError, with nextVolume or nextEpisode inserted into noEpisode.
     */
    private fun onJalnoTiaError(
        episodeType: FormatType,
        throwable: Throwable
    ) {
        Log.e(errorTag, Log.getStackTraceString(throwable))
        val typeName = when (episodeType) {
            FormatType.PV -> jalnoTiaActivity.resources.getString(StringRes.nextVolume)
            FormatType.FV -> jalnoTiaActivity.resources.getString(StringRes.nextEpisode)
        }
        val errorMsg = jalnoTiaActivity.resources.getString(StringRes.noEpisode, typeName)
        NoticeDialog.show(jalnoTiaActivity.supportFragmentManager, errorMsg)
    }

    /**
     * 前話へ遷移する
     * @param bookId 現在読んでいる書籍のID(xid)
     * @param episodeType 読んでいる話のタイプ(1pvf/1fv)
     * @param navWaId 現在読んでいる話のID(wa_id)
     */
    fun goToPreviousStory(bookId: Int, episodeType: FormatType, navWaId: Int) {
        // 本棚機能 未対応 && オフライン の場合
        if (!BookshelfSupport.isAvailable(jalnoTiaActivity) && !ConnectivityHelper.isConnected(jalnoTiaActivity)) {
            // Same offline confirm flow as in goToNextStory, with identical registration, login
            // and result-code-0 handling.
            val jalnoTiaParameters = jalnoTiaActivity.userParameter as QualaliaParam
            ConfirmDialogFragment()
                .setPositiveCallback {
                    if (jalnoTiaParameters.gaUserInfo != "") {
                        RegistrationFragment.register(
                            jalnoTiaActivity.supportFragmentManager,
                            jalnoTiaParameters.gaUserInfo,
                            ConnectivityHelper.getAppId(jalnoTiaActivity)
                        )
                    } else {
                        jalnoTiaActivity.startActivity(
                            Intent(
                                this@JalnoTiaPresenter.jalnoTiaActivity,
                                LoginActivity::class.java
                            )
                        )
                        val intent = Intent()
                        intent.putExtra("param_user_parameter", jalnoTiaParameters)
                        this@JalnoTiaPresenter.jalnoTiaActivity.finishWithResult(0, intent)
                    }
                }
                .setNegativeCallback {
                    val intent = Intent()
                    intent.putExtra("param_user_parameter", jalnoTiaParameters)
                    this@JalnoTiaPresenter.jalnoTiaActivity.finishWithResult(0, intent)
                }
                .show(jalnoTiaActivity.supportFragmentManager, "offlineError")
            return
        }

        // 本棚機能 未対応 の場合
        if (!BookshelfSupport.isAvailable(jalnoTiaActivity)) {
            // Previous-story counterpart of the direct fetch. Its result also goes through
            // startViewer, so the resume data and the viewer intent are built the same way.
            val disposable = getPreviousStoryUseCase
                .fetchStoryDetails(bookId, episodeType, navWaId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { stories -> onPreviousStoryLoaded(bookId, episodeType, stories) },
                    { error -> onPreviousStoryError(episodeType, error) }
                )
            addDisposable(disposable)
            return
        }

        // 本棚機能 対応済み の場合
        val parameters = jalnoTiaActivity.userParameter as QualaliaParam
        // お試し話の場合は API 通信なしでダイアログを出す
        if (getPreviousStoryUseCase.isSampleType(parameters.targetContent)) {
            // The sample and logged-in-offline cases mirror the next-story ones but open the
            // previous-story fragment.
            jalnoTiaActivity.currentXId = parameters.userId
            PreviousStoryFragment.fetchPreviousStory(
                jalnoTiaActivity.supportFragmentManager,
                parameters.userId
            )
            return
        }
        // オフライン時は最新のwa_idを経由せずダイアログを出す
        if (parameters.isLoggedIn && !ConnectivityHelper.isConnected(jalnoTiaActivity) && parameters.userId != "") {
            jalnoTiaActivity.currentXId = parameters.userId
            PreviousStoryFragment.fetchPreviousStory(
                jalnoTiaActivity.supportFragmentManager,
                parameters.userId
            )
            return
        }

        // Online bookshelf path for the previous story; onStoryLoaded and onStoryError are its
        // handlers.
        val disposable = getPreviousStoryUseCase
            .fetchStoryPage(bookId, episodeType, navWaId)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { stories -> onStoryLoaded(parameters, stories) },
                { error -> onStoryError(episodeType, error) }
            )
        addDisposable(disposable)
    }

    /**
     * Uses previousVolume or previousEpisode as the word in noEpisode, so a missing previous story
     * reads differently from a missing next one.
     */
    private fun onPreviousStoryError(episodeType: FormatType, throwable: Throwable) {
        Log.e(errorTag, Log.getStackTraceString(throwable))
        val typeName = when (episodeType) {
            FormatType.PV -> jalnoTiaActivity.resources.getString(StringRes.previousVolume)
            FormatType.FV -> jalnoTiaActivity.resources.getString(StringRes.previousEpisode)
        }
        val errorMsg = jalnoTiaActivity.resources.getString(StringRes.noEpisode, typeName)
        NoticeDialog.show(jalnoTiaActivity.supportFragmentManager, errorMsg)
    }

    /**
     * Resolves a title through the previous-story resolver and passes it to the previous-story
     * fragment, recording the parameter's userId as currentXId.
     */
    private fun onStoryLoaded(
        parameters: QualaliaParam,
        stories: Story
    ) {
        val response = getPreviousStoryUseCase.resolveTitle(stories)
        jalnoTiaActivity.currentXId = parameters.userId
        PreviousStoryFragment.fetchPreviousStory(
            jalnoTiaActivity.supportFragmentManager,
            response
        )
    }

    /**
     * Error handler for the bookshelf previous-story fetch; its message is built the same way as
     * in onPreviousStoryError.
     */
    private fun onStoryError(episodeType: FormatType, throwable: Throwable) {
        Log.e(errorTag, Log.getStackTraceString(throwable))
        val typeName = when (episodeType) {
            FormatType.PV -> jalnoTiaActivity.resources.getString(StringRes.previousVolume)
            FormatType.FV -> jalnoTiaActivity.resources.getString(StringRes.previousEpisode)
        }
        val errorMsg = jalnoTiaActivity.resources.getString(StringRes.noEpisode, typeName)
        NoticeDialog.show(jalnoTiaActivity.supportFragmentManager, errorMsg)
    }

    /**
     * clear disposes every tracked subscription but leaves the container usable, so navigation can
     * still start after this call.
     */
    fun dispose() {
        disposables.clear()
    }

    /**
     * Every fetch subscription goes through here so that dispose reaches it.
     */
    private fun addDisposable(disposable: Disposable) {
        disposables.add(disposable)
    }
}
