/*
 * Sits between a story request and the reader screen: onResume asks the presenter to start a
 * story, and onStoryLoaded, given an ApiResult<StoryResponse>, picks a purchased, free, unlimited,
 * point-consumption or registration dialog from the user's membership and the content's status.
 * Dialog callbacks then either show a NorveLioFragment of a chosen type, call requestStory again,
 * or finish with a result, sometimes opening a browser URL. The EndApiListener callbacks (onPoint,
 * onNoPoint, onRecommended, onPurchased) either start the reader through startReader or send
 * failures to handleResultFailure. Titles from the loaded story, the last coupon parameters and
 * currentXId are shared between callbacks and kept across recreation in the saved-state bundle.
 * The presenter is built in onCreate, disposed in onPause and asked to start the story again in
 * every onResume.
 */
package jp.qualalia.spica.nextviewer.norvelio

import app.analytics.EcommerceEvents
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import api.ApiResult
import app.book.ViewInfoResponse
import app.ui.book.BookAuthFragment
import app.dialog3.ErrorDialogFragment
import app.dialog3.QuitConfirmDialogFragment
import app.config.AppError
import app.config.AppPrefs
import app.config.AppResources
import app.dialog.ErrorDialogFragment as ApiRegistrationErrorDialog
import app.dialog.ConsumePointDialogFragment
import app.dialog.DistributionCancelledDialogFragment
import app.dialog.HarmfulMessageDialogFragment
import app.dialog.NextMemberFreeDialog
import app.dialog.NoticeDialogFragment
import app.dialog.PointShortageDialog
import app.dialog.RegistrationDialogFragment as RegisterDialogFragment
import norvelio.dialog.ConsumePointOfflineDialog
import norvelio.dialog.EndActionDialog
import norvelio.dialog.EndNormalDialog
import norvelio.dialog.FreeContentDialogFragment
import norvelio.dialog.PurchasedDialogFragment
import norvelio.dialog.PurchasedDialogOfflineFragment
import norvelio.dialog.UnlimitedDialogFragment
import app.norvelio.EndApiListener
import app.norvelio.NorveLioFragment
import app.norvelio.NorveLioPresenter
import app.norvelio.RecommendTrackFragment
import java.io.Serializable
import jp.co.brirovia.android.nextviewer.core.End
import jp.co.brirovia.android.nextviewer.core.data.remote.VersionFileRemoteDataSource
import jp.co.brirovia.android.nextviewer.core.data.repository.VersionFileRepository
import jp.qualalia.spica.nextviewer.AppDatabase
import jp.qualalia.spica.nextviewer.api.response.BookResponse
import jp.qualalia.spica.nextviewer.api.response.SimpleResponse
import jp.qualalia.spica.nextviewer.api.response.StoryResponse
import jp.qualalia.spica.nextviewer.data.local.story.FormatType
import jp.qualalia.spica.nextviewer.data.local.story.Story
import jp.qualalia.spica.nextviewer.fragment.AboutMkAppFragment
import jp.qualalia.spica.nextviewer.main.MainActivity
import jp.qualalia.spica.nextviewer.stories.StoriesActivity
import app.story3.StoryRepository as RepositoryImpl
import app.deeplink.ViewerState
import app.data.remote.RecommendedItemsRepository
import app.data.remote.StoryRepository as SpicaStoryRepository
import app.data.repository.RecommendedItemRepository
import app.data.repository.StoryRepository
import resources.Ids
import resources.Layouts
import resources.Strings
import app.stories.StoryAction
import app.story.RecommendedItemLoader
import app.story.StoryTitleResolver
import app.story2.ConnectivityHelper
import app.dialog.ErrorDialogFragment as OfflineErrorDialog
import app.story2.ResumeStore
import app.story2.UrlProvider
import app.story2.ViewerLauncher2
import viewer.ViewerNetworkCheck

/**
 * Implements the listener interface of each dialog and fragment it shows, so their callbacks land
 * in this activity; userParameter is cast to ViewerState throughout, so the activity must be
 * launched with that parameter type or the casts throw ClassCastException.
 */
class NorveLioActivity: End(),
    QuitConfirmDialogFragment.QuitConfirmDialogListener,
    DistributionCancelledDialogFragment.DistributionCancelledDialogListener,
    ErrorDialogFragment.ErrorActionListener,
    RegisterDialogFragment.RegistrationDialogListener,
    ConsumePointDialogFragment.ConsumePointDialogListener,
    FreeContentDialogFragment.FreeContentDialogListener,
    UnlimitedDialogFragment.UnlimitedDialogListener,
    PurchasedDialogFragment.PurchasedDialogListener,
    EndNormalDialog.EndNormalDialogListener,
    PointShortageDialog.PointShortageDialogListener,
    NextMemberFreeDialog.NextMemberFreeDialogListener,
    HarmfulMessageDialogFragment.HarmfulMessageDialogListener,
    PurchasedDialogOfflineFragment.PurchasedDialogOfflineListener,
    ConsumePointOfflineDialog.ConsumePointOfflineDialogListener,
    BookAuthFragment.BookResultListener,
    AboutMkAppFragment.OnActionListener,
    EndApiListener {
    /**
     * Assigned only in onCreate; any use before that throws UninitializedPropertyAccessException.
     */
    private lateinit var norveLioPresenter: NorveLioPresenter
    /**
     * Set from ViewerState.subtitle in onCreate and replaced by content.bookTitleOrg when a
     * member's story has content.
     */
    lateinit var currentBookTitle: String
    /**
     * Built in onStoryLoaded as "bookTitle - waTitle", for example "Book" and "Ep 3" give "Book -
     * Ep 3", and passed to the reader as its title.
     */
    var nextContentTitle = ""
    /**
     * startReader saves a resume point only when this and nextWaName are both non-empty.
     */
    var nextBookTitle = ""
    var nextWaName = ""
    /**
     * Read by requestStory, which loads recommendations only when it is non-null, and asserted
     * non-null by onPoint; restored from the saved-state key "currentXIdForRecommendApi".
     */
    var currentXId: String? = null
    /**
     * Parameters of the last point or coupon consumption, kept so onHarmfulConfirmed can resend
     * the same request with agreeDangerous set; cleared after that resend.
     */
    private var lastDlParams: Map<String, String?>? = null

    /**
     * Builds a fresh Intent on every read, carrying userParameter back to the caller.
     */
    val resultIntent: Intent get() = buildResultIntent()

    private fun buildResultIntent(): Intent {
        val intent = Intent()
        intent.putExtra("param_user_parameter", userParameter)
        return intent
    }

    /**
     * Sends a local broadcast, seen only inside this app, with an action status code and a waId
     * for a receiver registered on that action string.
     */
    private fun sendStoriesBroadcast(statusCode: Int, waId: Int) {
        val broadcast = Intent("jp.qualalia.spica.nextviewer.stories.LOCAL_ACTION")
        broadcast.putExtra("stories_key_action_status_receive", statusCode)
        broadcast.putExtra("stories_key_action_waid_receive", waId)
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast)
    }

    /**
     * Checks in a fixed order: a cancelled distribution first, then harmful content, and only then
     * the generic error dialog; each check that shows a dialog returns early so at most one dialog
     * appears. The last step asserts that the failed result carries an error.
     */
    private fun handleResultFailure(result: ApiResult<ViewInfoResponse>) {
        if (DistributionCancelledDialogFragment.showIfDistributionCancelled(supportFragmentManager, result, nextWaName)) return
        if (HarmfulMessageDialogFragment.showIfHarmful(supportFragmentManager, result)) return
        showErrorDialog(result.getError()!!)
    }

    private fun showErrorDialog(error: AppError) {
        ErrorDialogFragment.newInstance(error)
            .show(supportFragmentManager, "tag_errorDialog")
    }

    /**
     * The finish call does not leave this method, so when currentXId is set loadRecommendations
     * still runs after the activity is asked to finish.
     */
    private fun requestStory() {
        if (!AppPrefs.getBoolean(this, "keyCanGoSite", false)) {
            finishWithResult(Activity.RESULT_CANCELED, resultIntent)
        }
        val xId = currentXId
        if (xId != null) {
            norveLioPresenter.loadRecommendations(xId)
        }
    }

    /**
     * Launches the reader for a loaded view-info response, then finishes this activity with
     * RESULT_OK.
     */
    private fun startReader(response: ViewInfoResponse, isRecommend: Boolean) {
        val state = userParameter as ViewerState
        val params = ViewerLauncher2.LaunchParams().apply {
            contentId = state.title
            bookName = state.subtitle
            ofuId = state.imageUrl
            contentType = state.targetContent
            startPage = currentSceneNo
            // Page adjustment is on only when the start scene equals the last scene, for example
            // scene 5 of 5.
            isPageAdjust = startPage == lastSceneNo
            title = nextContentTitle
            waName = nextWaName
            isRecommended = isRecommend
            extraInfo = state.linkParams
            p17Value = state.gaUserInfo
            isFromWebSite = state.isLoggedIn
            bookmarkFlag = state.isFinished
        }
        // A resume point is saved and a READ broadcast is sent only for a non-recommended read
        // with both next names known and a viewer that the network check allows; otherwise any
        // saved resume is cleared.
        if (!isRecommend && nextBookTitle != "" && nextWaName != "" &&
            ViewerNetworkCheck.canOpenViewer(ConnectivityHelper, this, state)
        ) {
            // Asserts that the response has a next id; a response without viewInformation or
            // nextId throws NullPointerException here.
            ResumeStore.saveResumeFromXid(this, response.viewInformation?.nextId!!,
            nextWaName)
            // imageUrl is parsed as a number and the broadcast carries the next one, for example
            // "12" sends 13; a non-numeric value throws NumberFormatException.
            sendStoriesBroadcast(StoryAction.READ.ordinal, state.imageUrl.toInt() + 1)
        } else {
            ResumeStore.clearResume(this)
        }
        val intent = ViewerLauncher2.createViewerIntent(this, response, params)
        // Adds SINGLE_TOP to the flags the launcher set, instead of replacing them.
        intent.flags = intent.flags or Intent.FLAG_ACTIVITY_SINGLE_TOP
        startActivity(intent)
        finishWithCode(Activity.RESULT_OK)
    }

    /**
     * Offers five end actions; the first, second, third and fifth finish with
     * MainActivity.resultOkCode and an extra telling the caller which screen to return to, while
     * the fourth and a cancel finish with RESULT_OK and resultIntent.
     */
    fun showFinalDialog() {
        EndActionDialog()
            .setSecondCallback {
                finishWithResult(MainActivity.resultOkCode, Intent().apply {
                    putExtra(MainActivity.extraBackToBookshelf, true)
                })
            }
            .setFirstCallback {
                finishWithResult(MainActivity.resultOkCode, Intent().apply {
                    putExtra(MainActivity.extraBackToFreeBooks, true)
                })
            }
            .setThirdCallback {
                finishWithResult(MainActivity.resultOkCode, Intent().apply {
                    putExtra(MainActivity.extraBackToSearch, true)
                })
            }
            .setFourthCallback {
                // finishWithResult does not stop this callback, so the browser intent below is
                // still started.
                finishWithResult(Activity.RESULT_OK, resultIntent)
                val intent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(UrlProvider.getWebStoreUrl(this))
                )
                this.startActivity(intent)
            }
            .setFifthCallback {
                finishWithResult(MainActivity.resultOkCode, Intent())
            }
            .setCancelCallback {
                finishWithResult(Activity.RESULT_OK, resultIntent)
            }
            .show(supportFragmentManager, "tag_finalDialog")
    }

    private fun showTargetUserDialog(response: StoryResponse) {
        NextMemberFreeDialog.show(supportFragmentManager, response)
    }

    private fun showPurchasedDialog(response: StoryResponse) {
        PurchasedDialogFragment.show(
            supportFragmentManager, response, userParameter as ViewerState
        )
    }

    /**
     * isMember tells the dialog which kind of user it is shown to; onStoryLoaded passes true for
     * members and false for logged-in non-members.
     */
    private fun showFreeDialog(response: StoryResponse, isMember: Boolean) {
        FreeContentDialogFragment.show(
           supportFragmentManager, response, isMember, userParameter as ViewerState)
    }

    private fun showRegisterDialog(response: StoryResponse) {
        RegisterDialogFragment.show(supportFragmentManager, response)
    }

    /**
     * Shown when canConsumeCoupon finds the content not purchasable with the given coupon index.
     */
    private fun showCouponDialog(response: StoryResponse, couponIndex: Int) {
        PointShortageDialog.show(
          supportFragmentManager, response, userParameter as ViewerState, couponIndex)
    }

    private fun showMemberDialog(response: StoryResponse) {
        ConsumePointDialogFragment.show(
            supportFragmentManager, response, userParameter as ViewerState
        )
    }

    private fun showUnlimitedDialog(response: StoryResponse) {
        UnlimitedDialogFragment.show(
            supportFragmentManager, response, userParameter as ViewerState
        )
    }

    /**
     * A successful free-content flow asks for the story again; an unsuccessful one falls back to
     * the registration dialog.
     */
    override fun onFreeContentCancelled(response: StoryResponse, success: Boolean) {
        if (success) {
            requestStory()
        } else {
            showRegisterDialog(response)
        }
    }

    /**
     * Shows the offline error dialog, and the activity finishes as cancelled when that dialog is
     * dismissed.
     */
    override fun onConsumeConfirmed() {
        OfflineErrorDialog()
            .setDismissCallback {
                finishWithResult(Activity.RESULT_CANCELED, resultIntent)
            }
            .show(supportFragmentManager, "offlineError")
    }

    override fun onUnlimitedDismissed() {
        requestStory()
    }

    /**
     * A NoPoint request reports back through onNoPoint, which opens the reader on success.
     */
    override fun onFreeContentConfirmed(xId: String) {
        NorveLioFragment.show(
            supportFragmentManager, NorveLioFragment.NorveLioType.NoPoint, xId
        )
    }

    override fun onUnlimitedConfirmed(xId: String) {
        NorveLioFragment.show(
            supportFragmentManager, NorveLioFragment.NorveLioType.NoPoint, xId
        )
    }

    override fun onPurchaseDismissed() {
        requestStory()
    }

    override fun onPurchaseCompleted(xId: String) {
        NorveLioFragment.show(
            supportFragmentManager, NorveLioFragment.NorveLioType.NoPoint, xId
        )
    }

    /**
     * data is the URL passed as the last argument to QuitConfirmDialogFragment.newInstance in
     * onAction; the cast throws if it is null or not a String.
     */
    override fun onQuitConfirmed(data: Any?) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(data as String))
        this.startActivity(intent)
    }

    override fun onQuitCanceled(data: Any?) {}

    override fun onDistributionCancelled() {
        finishWithResult(Activity.RESULT_CANCELED, resultIntent)
    }

    /**
     * Every error action, whatever its type, ends the activity as cancelled.
     */
    override fun onActionSelected(type: ErrorDialogFragment.ErrorAction) {
        finishWithResult(Activity.RESULT_CANCELED, resultIntent)
    }

    override fun onDialogDismissed() {
        finishWithResult(Activity.RESULT_CANCELED, resultIntent)
    }

    /**
     * Finishes with RESULT_OK, then opens the web store in a browser.
     */
    override fun onEndNormalConfirmed() {
        finishWithResult(Activity.RESULT_OK, resultIntent)
        val intent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse(UrlProvider.getWebStoreUrl(this))
        )
        this.startActivity(intent)
    }

    override fun onEndNormalCancelled() {
        finishWithResult(Activity.RESULT_CANCELED, resultIntent)
    }

    override fun onMembershipRequested() {
        finishWithResult(MainActivity.resultOkCode, Intent().apply {
            putExtra(MainActivity.extraBackToRegister, true)
        })
    }

    override fun onRegistrationCancelled() {
        finishWithResult(Activity.RESULT_CANCELED, resultIntent)
    }

    /**
     * Shows a Recommended request for the same xid; its result comes back through onRecommended.
     */
    override fun onRead(result: ApiResult<SimpleResponse>, xid: String) {
        NorveLioFragment.show(
            supportFragmentManager, NorveLioFragment.NorveLioType.Recommended, xid, "current"
        )
    }

    /**
     * isRecommend is true here, so startReader clears the resume point instead of saving one.
     */
    override fun onRecommended(result: ApiResult<ViewInfoResponse>) {
        if (result.isSuccess) {
            startReader(result.getValue()!!, true)
        } else {
            handleResultFailure(result)
        }
    }

    /**
     * On success, logs the pending purchase event and hands the response to
     * RecommendTrackFragment; currentXId must be non-null at this point or the assertion throws.
     */
    override fun onPoint(result: ApiResult<ViewInfoResponse>) {
        if (result.isSuccess) {
            val response = result.getValue()!!
            EcommerceEvents().logPendingEvent(EcommerceEvents.EcommerceEventName.PURCHASE)
            RecommendTrackFragment.show(
                supportFragmentManager, RecommendTrackFragment.RecommendType.Purchase,
                currentXId!!, data = response
            )
        } else {
            handleResultFailure(result)
        }
    }

    override fun onNoPoint(result: ApiResult<ViewInfoResponse>) {
        if (result.isSuccess) {
            startReader(result.getValue()!!, false)
        } else {
            handleResultFailure(result)
        }
    }

    /**
     * The ApiResult is not read; the reader opens straight from the view-info response that comes
     * with it.
     */
    override fun onPurchased(result: ApiResult<SimpleResponse>, response: ViewInfoResponse) {
        startReader(response, false)
    }

    /**
     * Finishes first, then fills the URL template: "{{bookid}}" becomes the ViewerState title and
     * "{{mode}}" becomes "fv" when deviceToken is "1" and "pv" for any other value, so "2" gives
     * "pv".
     */
    override fun onChargePoints() {
        finishWithResult(Activity.RESULT_OK, resultIntent)
        val state = userParameter as ViewerState
        val mode = state.deviceToken
        var chargePointUrl = UrlProvider.getReadUrl(this)
        if (chargePointUrl != null) {
            chargePointUrl = chargePointUrl.replace("{{bookid}}", state.title)
            chargePointUrl = chargePointUrl
                .replace("{{mode}}", if (mode == "1") "fv" else "pv")
        }
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(chargePointUrl))
        this.startActivity(intent)
    }

    override fun onConsumeCancelled2() {
        requestStory()
    }

    override fun onRegistrationSelected() {
        // Builds with AppResources.isDistributedOnGooglePlay set send the user to the Google Play
        // URL; all others go to the web store URL.
        val webStoreUrl = if (AppResources.isDistributedOnGooglePlay)
            UrlProvider.getGooglePlayUrl(this)
        else
            UrlProvider.getWebStoreUrl(this)
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(webStoreUrl))
        this.startActivity(intent)
        finishWithResult(Activity.RESULT_OK, resultIntent)
    }

    /**
     * deviceToken "1" maps to FV and "2" to PV, and any other value throws IllegalStateException;
     * the presenter then decides whether the offline story can be read, and a story without a waId
     * throws at the assertion.
     */
    override fun onOfflineStoryPurchased(story: Story) {
        val state = userParameter as ViewerState
        val format = when (state.deviceToken) {
            "1" -> FormatType.FV
            "2" -> FormatType.PV
            else -> throw IllegalStateException()
        }
        if (!norveLioPresenter.canReadStory(
                state.title.toInt(), format, story.waId!!.toInt())
        ) {
            OfflineErrorDialog()
                .setDismissCallback {
                    finishWithResult(Activity.RESULT_CANCELED, resultIntent)
                }
                .show(supportFragmentManager, "offlineError")
        } else {
            norveLioPresenter.launchViewer(state.title.toInt(), format, story)
        }
    }

    override fun onOfflineDismissed() {
        finishWithCode(Activity.RESULT_OK)
    }

    /**
     * Opens the stories screen for the returned book, or with a null extra if the result has no
     * value; setIntent also replaces this activity's own intent. Assigning CLEAR_TOP replaces any
     * earlier flags rather than adding to them.
     */
    override fun onBookResult(response: ApiResult<BookResponse>) {
        val intent = Intent(this, StoriesActivity::class.java)
        intent.putExtra("stories_key_book", response.getValue()?.book)
        setIntent(intent)
        intent.flags = android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP
        this.startActivityForResult(intent, MainActivity.requestCodeBookshelf)
        finishWithResult(Activity.RESULT_OK, resultIntent)
    }

    /**
     * JUMP asks for confirmation before opening url through onQuitConfirmed; FREE and REGISTER
     * finish back to MainActivity with the matching extra. The method returns true for every
     * action type, including ones it does not handle.
     */
    override fun onAction(action: AboutMkAppFragment.ActionType, url: String): Boolean {
        if (action == AboutMkAppFragment.ActionType.JUMP) {
            QuitConfirmDialogFragment.newInstance(
                null,
                resources.getString(Strings.about_mk_message),
                resources.getString(Strings.about_mk_jump_button),
                url
            ).show(supportFragmentManager, "p_end")
        }
        if (action == AboutMkAppFragment.ActionType.FREE) {
            finishWithResult(MainActivity.resultOkCode, Intent().apply {
                putExtra(MainActivity.extraBackToFreeBooks, true)
            })
        }
        if (action == AboutMkAppFragment.ActionType.REGISTER) {
            finishWithResult(MainActivity.resultOkCode, Intent().apply {
                putExtra(MainActivity.extraBackToRegister, true)
            })
        }
        return true
    }

    /**
     * Returns true when the content can be bought with the coupon at couponIndex; otherwise it
     * shows the point-shortage dialog and returns false.
     */
    override fun canConsumeCoupon(response: StoryResponse, couponIndex: Int): Boolean {
        return if (response.content.isPurchasable(couponIndex)) {
            true
        } else {
            showCouponDialog(response, couponIndex)
            false
        }
    }

    override fun onCouponConsumed(response: StoryResponse, couponIndex: Int) {
        // A negative couponIndex means no coupon, so the "coupon" parameter is null; for example
        // -1 gives null, and 0 gives the id of the first coupon.
        val coupon = if (couponIndex >= 0) response.coupon.getId(couponIndex) else null
        val dlParams = mapOf(
            "xid" to response.xId,
            "point" to response.content.point.toString(),
            "coupon" to coupon,
            "checkId" to response.dlCheckId
        )
        // Starts a Point request, using an empty xid if the map holds none; its result comes back
        // through onPoint.
        NorveLioFragment.show(
            supportFragmentManager, NorveLioFragment.NorveLioType.Point, dlParams["xid"] ?: "",
            npoint = dlParams["point"], userCoupon = dlParams["coupon"], checkid = dlParams["checkId"]
        )
        // Kept so a harmful-content warning can resend this exact request from onHarmfulConfirmed.
        lastDlParams = dlParams
    }

    override fun onShortageDismissed() {
        requestStory()
    }

    /**
     * Resends the last stored consumption with agreeDangerous set, then clears the stored
     * parameters, so a second confirmation sends nothing.
     */
    override fun onHarmfulConfirmed() {
        lastDlParams?.let { params ->
            NorveLioFragment.show(
                supportFragmentManager, NorveLioFragment.NorveLioType.Point,
                params["xid"] ?: "", npoint = params["point"], userCoupon = params["coupon"],
                checkid = params["checkId"], agreeDangerous = true
            )
        }
        lastDlParams = null
    }

    override fun onHarmfulCancelled() {
        finishWithResult(Activity.RESULT_CANCELED, resultIntent)
    }

    /**
     * Finishes first, then opens the purchase URL with the same "{{bookid}}" and "{{mode}}"
     * substitution as onChargePoints.
     */
    override fun onHarmfulDismissed() {
        finishWithResult(Activity.RESULT_OK, resultIntent)
        val state = userParameter as ViewerState
        val mode = state.deviceToken
        var purchaseUrl = UrlProvider.getPurchaseUrl(this)
        if (purchaseUrl != null) {
            purchaseUrl = purchaseUrl.replace("{{bookid}}", state.title)
            purchaseUrl = purchaseUrl
                .replace("{{mode}}", if (mode == "1") "fv" else "pv")
        }
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(purchaseUrl))
        this.startActivity(intent)
    }

    override fun onConsumeCancelled() {
        finishWithCode(Activity.RESULT_OK)
    }

    override fun onCancel2() {
        // The activity finishes as cancelled only once the notice dialog is dismissed.
        NoticeDialogFragment().setDismissCallback {
            finishWithResult(Activity.RESULT_CANCELED, resultIntent)
        }
        .show(supportFragmentManager, "tagApiRegistrationSuccessDialog")
    }

    override fun onFinish() {
        ApiRegistrationErrorDialog().setDismissCallback {
            finishWithResult(Activity.RESULT_CANCELED, resultIntent)
        }
        .show(supportFragmentManager, "tagApiRegistrationErrorDialog")
    }

    /**
     * Keys here must match the ones read in onCreate. lastDlParams is stored only if the map is
     * Serializable; otherwise as? yields null and the parameters are lost across recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("nextContentTitle", nextContentTitle)
        outState.putString("nextBookTitle", nextBookTitle)
        outState.putString("nextWaName", nextWaName)
        outState.putSerializable("lastDlParams", lastDlParams as? Serializable)
        outState.putString("currentXIdForRecommendApi", currentXId)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set on every creation, including recreation, because currentBookTitle is not saved in
        // the bundle.
        currentBookTitle = (userParameter as ViewerState).subtitle
        // A fresh start clears the carried-over state, and a recreated activity restores it from
        // the bundle; currentXId and nextBookTitle are only assigned in the restore branch.
        if (savedInstanceState == null) {
            nextContentTitle = ""
            nextWaName = ""
            lastDlParams = null
        } else {
           nextContentTitle = savedInstanceState.getString("nextContentTitle") ?: ""
           nextBookTitle = savedInstanceState.getString("nextBookTitle") ?: ""
           nextWaName = savedInstanceState.getString("nextWaName") ?: ""
           lastDlParams = savedInstanceState.getSerializable("lastDlParams") as? Map<String, String?>
           currentXId = savedInstanceState.getString("currentXIdForRecommendApi")
        }

        // Presenter wiring: story titles resolve through a repository that combines the local
        // AppDatabase with a remote story source, and recommendations load through a
        // recommended-item repository plus a version-file repository.
        norveLioPresenter = NorveLioPresenter(
            this,
            StoryTitleResolver(
                StoryRepository(
                    this,
                    RepositoryImpl(AppDatabase.getInstance(this), this),
                    SpicaStoryRepository(this)
                )
            ),
            RecommendedItemLoader(
                this,
                RecommendedItemRepository(
                    RecommendedItemsRepository(this)
                ),
                VersionFileRepository(VersionFileRemoteDataSource())
            )
        )
    }

    override fun onPause() {
        super.onPause()
        // Disposes the presenter's work each time the activity leaves the foreground; onResume
        // starts the story again.
        norveLioPresenter.dispose()
    }

    override fun onResume() {
        super.onResume()
        val state = userParameter as ViewerState
        // Same deviceToken mapping as onOfflineStoryPurchased: "1" is FV, "2" is PV, and anything
        // else throws IllegalStateException.
        val format = when (state.deviceToken) {
            "1" -> FormatType.FV
            "2" -> FormatType.PV
            else -> throw IllegalStateException()
        }
        // title and imageUrl must be numeric strings; otherwise toInt throws
        // NumberFormatException.
        norveLioPresenter.startStory(
            state.title.toInt(), format, state.imageUrl.toInt()
        )
    }

    /**
     * Routes a loaded story to one dialog. A success without a value, or a failure, shows the
     * network error dialog only when the "keyCanGoSite" preference is true.
     */
    override fun onStoryLoaded(result: ApiResult<StoryResponse>) {
        if (result.isSuccess) {
            val response = result.getValue()
            if (response == null) {
                if (AppPrefs.getBoolean(this, "keyCanGoSite", false)) {
                    showNetworkErrorDialog()
                }
                return
            }
            val user = response.user
            val content = response.content
            // The next titles change only when content exists; otherwise the previous values stay.
            if (content.exists()) {
                nextContentTitle = content.bookTitle + " - " + content.waTitle
                nextBookTitle = content.bookTitleOrg
                nextWaName = content.waTitle
            }
            // For members with content, purchased is checked before free and free before
            // unlimited, and anything else gets the point-consumption dialog; a member without
            // content goes back to requestStory.
            if (user.isMember) {
                if (content.exists()) {
                    currentBookTitle = content.bookTitleOrg
                }
                if (content.exists()) {
                    when {
                        content.isPurchased -> {
                            showPurchasedDialog(response)
                            return
                        }
                        content.isFree -> {
                            showFreeDialog(response, true)
                            return
                        }
                        content.isUnlimited ->
                        {
                            showUnlimitedDialog(response)
                            return
                        }
                    }
                    showMemberDialog(response)
                    return
                }
                requestStory()
            } else if ((userParameter as ViewerState).isLoggedIn) {
                when {
                    content.exists() && content.isFree -> {
                        showFreeDialog(response, false)
                    }
                    response.nextContInfo != null -> {
                        if (response.nextContInfo?.targetUser == 1) {
                            showTargetUserDialog(response)
                        } else {
                            showRegisterDialog(response)
                        }
                    }
                    else -> {
                showRegisterDialog(response)
                    }
                }
            }
        } else {
            if (AppPrefs.getBoolean(this, "keyCanGoSite", false)) {
                showNetworkErrorDialog()
            }
        }
    }

    /**
     * Opens the given URL in a browser, then finishes with RESULT_OK.
     */
    override fun onJumpSite(result: ApiResult<SimpleResponse>, url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        this.startActivity(intent)
        finishWithResult(Activity.RESULT_OK, resultIntent)
    }

    /**
     * Uses the end-normal dialog layout as the network error message; its listener callbacks in
     * this activity are onEndNormalConfirmed, which opens the web store, and onEndNormalCancelled,
     * which finishes as cancelled.
     */
    fun showNetworkErrorDialog() {
        EndNormalDialog.show(
            supportFragmentManager, Layouts.end_normal_dialog, Ids.end_normal_message
        )
    }
}
