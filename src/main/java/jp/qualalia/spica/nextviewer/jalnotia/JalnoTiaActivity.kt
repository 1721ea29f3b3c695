/*
 * Moves the reader from the current story to the next or previous one. On resume it asks the
 * presenter for the adjacent story, and the answer returns through onNextStory or onPreviousStory
 * into onStoryLoaded. Membership and access then choose a dialog or a download, and download
 * results arrive at onNoPointDownloaded, onPointDownloaded or onDownloadTicket, which launch the
 * viewer or route the error. The forward flag, read from the intent, picks both the presenter call
 * and the switch target of each download. Dialog callbacks close the activity with a result code,
 * and lastDlParams keeps paid-download arguments so a harmful-content confirmation can repeat that
 * download.
 */
package jp.qualalia.spica.nextviewer.jalnotia

import app.analytics.EcommerceEvents
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import api.ApiResult
import app.book.ViewInfoResponse
import app.config.AppError
import app.config.AppResources
import app.deeplink.DeepLinkKeys
import app.deeplink.ViewerState
import app.dialog.ConsumePointDialogFragment
import app.dialog.DistributionCancelledDialogFragment
import app.dialog.HarmfulMessageDialogFragment
import app.dialog.NextMemberFreeDialog
import app.dialog.NoticeDialog
import app.dialog.NoticeDialogFragment
import app.dialog.PointShortageDialog
import app.dialog.RegistrationDialogFragment as RegisterDialogFragment
import app.dialog.ErrorDialogFragment as RegistrationErrorDialogFragment
import app.dialog3.ErrorDialogFragment
import java.io.Serializable
import jp.co.brirovia.android.nextviewer.core.End
import jp.qualalia.spica.nextviewer.AppDatabase
import jp.qualalia.spica.nextviewer.api.response.SimpleResponse
import jp.qualalia.spica.nextviewer.api.response.StoryResponse
import jp.qualalia.spica.nextviewer.api.response.ViewInformation
import jp.qualalia.spica.nextviewer.data.local.story.FormatType
import jp.qualalia.spica.nextviewer.main.MainActivity
import app.story3.StoryRepository as LocalStoryRepository
import app.data.remote.StoryRepository as RemoteStoryRepository
import app.data.repository.StoryRepository
import resources.StringRes
import app.torrodor.StoryTitleResolver
import app.torrodor.StoryTitleResolverAlt
import app.jalnotia.DownloadFragment
import app.jalnotia.RecommendTrackFragment
import app.jalnotia.SwitchApiListener
import app.jalnotia.JalnoTiaPresenter
import app.touch.HeaderCache
import app.story2.ConnectivityHelper
import app.story2.ResumeStore
import app.story2.UrlProvider
import viewer.ViewerNetworkCheck
import app.story2.ViewerLauncher2

class JalnoTiaActivity : End(), ErrorDialogFragment.ErrorActionListener, SwitchApiListener,
    RegisterDialogFragment.RegistrationDialogListener, HarmfulMessageDialogFragment.HarmfulMessageDialogListener,
    PointShortageDialog.PointShortageDialogListener, ConsumePointDialogFragment.ConsumePointDialogListener,
    DistributionCancelledDialogFragment.DistributionCancelledDialogListener, NextMemberFreeDialog.NextMemberFreeDialogListener {

    /**
     * Arguments of the last paid download. Set in onCouponConsumed, replayed and cleared in
     * onHarmfulConfirmed, and carried across recreation through the saved-state bundle.
     */
    private var lastDlParams: Map<String, String?>? = null

    private lateinit var jalnoTiaPresenter: JalnoTiaPresenter

    /**
     * True means next story, false means previous; onCreate defaults it to true when the intent
     * has no direction extra.
     */
    private var forward: Boolean = false

    /**
     * Localized label for the target episode, shown in the no-episode notice. It is computed only
     * on a fresh create and restored from the bundle afterwards.
     */
    private var episode: String? = null
    /**
     * These three stay empty until a loaded story has existing content; the viewer title and the
     * wa name passed to the resume store and the cancellation dialog come from them.
     */
    private var nextContentTitle: String = ""
    private var nextBookTitle: String = ""
    private var nextWaName: String = ""
    lateinit var currentBookTitle: String
    /**
     * Restored from the bundle key "currentXIdForRecommendApi"; onPointDownloaded dereferences it
     * with !!, so it must be non-null before a paid download succeeds.
     */
    var currentXId: String? = null

    /**
     * Builds a new Intent on every access, carrying userParameter back to the caller on the cancel
     * paths.
     */
    private val intentForStartResult: Intent
        get() {
            val intent = Intent()
            intent.putExtra("param_user_parameter", userParameter)
            return intent
        }

    override fun onNextStory(result: ApiResult<StoryResponse>) {
        onStoryLoaded(result)
    }

    override fun onPreviousStory(result: ApiResult<StoryResponse>) {
        onStoryLoaded(result)
    }

    /**
     * Picks the next step. A member with existing content that is purchased, free or unlimited
     * gets the no-point download, and otherwise the purchase dialog. A non-member gets the
     * download only for free content; otherwise targetUser == 1 opens the unlock dialog and
     * anything else opens registration. When the value or its content is null, nothing is shown.
     */
    private fun onStoryLoaded(result: ApiResult<StoryResponse>) {
        if (result.isSuccess) {
            val response = result.value ?: return
            val cont = response.content ?: return
            val user = response.user
            // Titles are refreshed only for existing content, so a missing episode keeps the
            // earlier values.
            if (cont.exists()) {
                nextContentTitle = "${cont.bookTitle} - ${cont.waTitle}"
                nextBookTitle = cont.bookTitleOrg
                nextWaName = cont.waTitle
            }
            if (user.isMember) {
                if (cont.exists()) {
                    if (cont.isPurchased || cont.isFree || cont.isUnlimited) {
                        showPointDialog(response)
                    } else {
                        showPurchaseDialog(response)
                    }
                } else {
                    // A member whose target episode does not exist gets a notice built from the
                    // episode label.
                    val message = resources.getString(StringRes.noEpisode, episode)
                    NoticeDialog.show(supportFragmentManager, message)
                }
            } else {
                if (cont.exists() && cont.isFree) {
                    showPointDialog(response)
                } else {
                    val nextContInfo = response.nextContInfo
                    // Only a targetUser of exactly 1 selects the unlock dialog; null or any other
                    // number falls through to the payment dialog.
                    if (nextContInfo != null && nextContInfo.targetUser != null
                        && nextContInfo.targetUser == 1
                    ) {
                        showUnlockDialog(response)
                    } else {
                        showPaymentDialog(response)
                    }
                }
            }
        } else {
            // A failed result is assumed to carry an error; a null error throws here.
            showErrorDialog(result.error!!)
        }
    }

    /**
     * Returns true when the content can be bought with the coupon at couponIndex. Otherwise it
     * shows the point-shortage dialog for that coupon and returns false.
     */
    override fun canConsumeCoupon(
        response: StoryResponse,
        couponIndex: Int
    ): Boolean {
        if (response.content.isPurchasable(couponIndex)) {
            return true
        } else {
            showCouponDialog(response, couponIndex)
        }
        return false
    }

    /**
     * A negative coupon means no coupon. For coupon = -1 the "coupon" entry is null; for coupon =
     * 0 it is response.coupon.getId(0). The map is stored after the download is started so a
     * harmful-content confirmation can repeat it.
     */
    override fun onCouponConsumed(response: StoryResponse, coupon: Int) {
        val dlParams =
            mapOf(
                "xid" to response.xId,
                "point" to response.content.point.toString(),
                "coupon" to if (coupon >= 0) response.coupon.getId(coupon) else null,
                "checkId" to response.dlCheckId
            )

        DownloadFragment.download(
            supportFragmentManager,
            DownloadFragment.PointType.Point,
            dlParams["xid"] ?: "",
            if (forward) DownloadFragment.SwitchTarget.Next else DownloadFragment.SwitchTarget.Previous,
            dlParams["point"],
            dlParams["coupon"],
            dlParams["checkId"]
        )
        lastDlParams = dlParams
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // userParameter must be a ViewerState; any other type fails this cast.
        val viewerState = userParameter as ViewerState
        currentBookTitle = viewerState.subtitle
        forward = intent.getBooleanExtra(DeepLinkKeys.directionNextKey, true)
        // On a fresh create, the episode label is chosen from four strings by the header cache's
        // isModeTwo and the direction, and the leftover fields are reset.
        if (savedInstanceState == null) {
            val contentManager =
                intent.getSerializableExtra("param_content_manager") as HeaderCache
            episode = resources.getString(
                if (contentManager.isModeTwo)
                    if (forward) StringRes.nextEpisodeModeTwo else StringRes.previousEpisodeModeTwo
                else
                    if (forward) StringRes.nextEpisode else StringRes.previousEpisode
            )
            nextContentTitle = ""
            nextBookTitle = ""
            nextWaName = ""
            lastDlParams = null
        } else {
            episode = savedInstanceState.getString("episode")
            nextContentTitle = savedInstanceState.getString("nextContentTitle") ?: ""
            nextBookTitle = savedInstanceState.getString("nextBookTitle") ?: ""
            nextWaName = savedInstanceState.getString("nextWaName") ?: ""
            // The unchecked cast yields null if the stored value is not a map.
            lastDlParams = savedInstanceState.getSerializable("lastDlParams") as? Map<String, String?>
            currentXId = savedInstanceState.getString("currentXIdForRecommendApi")
        }

        // The presenter gets two title resolvers, each over its own StoryRepository that combines
        // a local store on AppDatabase with a remote store.
        jalnoTiaPresenter = JalnoTiaPresenter(
            this,
            StoryTitleResolver(
                StoryRepository(
                    this,
                    LocalStoryRepository(AppDatabase.getInstance(this), this),
                    RemoteStoryRepository(this)
                )
            ),
            StoryTitleResolverAlt(
                StoryRepository(
                    this,
                    LocalStoryRepository(AppDatabase.getInstance(this), this),
                    RemoteStoryRepository(this)
                )
            )
        )
    }

    override fun onPause() {
        super.onPause()
        // onResume issues a new request each time, so coming back to the activity repeats the
        // story lookup.
        jalnoTiaPresenter.dispose()
    }

    override fun onResume() {
        super.onResume()
        val viewerState = userParameter as ViewerState

        // Device token "2" maps to PV and "1" to FV. Any other token throws and ends the activity;
        // the same "1" test selects "fv" in the web URLs.
        val formatType = when(viewerState.deviceToken) {
            "2" -> FormatType.PV
            "1" -> FormatType.FV
            else -> throw IllegalStateException()
        }

        // title and imageUrl are parsed as integers, so a non-numeric value throws
        // NumberFormatException before the presenter is called.
        if (forward) {
            jalnoTiaPresenter.goToNextStory(
                viewerState.title.toInt(),
                formatType,
                viewerState.imageUrl.toInt()
            )
        } else {
            jalnoTiaPresenter.goToPreviousStory(
                viewerState.title.toInt(),
                formatType,
                viewerState.imageUrl.toInt()
            )
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("episode", episode)
        outState.putString("nextContentTitle", nextContentTitle)
        outState.putString("nextBookTitle", nextBookTitle)
        outState.putString("nextWaName", nextWaName)
        outState.putString("currentXIdForRecommendApi", currentXId)
        // If the map is not Serializable, null is stored and the replay after harmful confirmation
        // is lost on recreation.
        outState.putSerializable("lastDlParams", lastDlParams as? Serializable)
    }

    private fun showPaymentDialog(response: StoryResponse) {
        RegisterDialogFragment.show(supportFragmentManager, response, true)
    }

    private fun showPurchaseDialog(response: StoryResponse) {
        ConsumePointDialogFragment.show(
            supportFragmentManager,
            response,
            userParameter as ViewerState
        )
    }

    /**
     * Starts a no-point download of the target story instead of showing a dialog; a null xId does
     * nothing.
     */
    private fun showPointDialog(response: StoryResponse) {
        val xId = response.xId
        if (xId != null) {
            DownloadFragment.download(
                supportFragmentManager,
                DownloadFragment.PointType.NoPoint,
                xId,
                if (forward) DownloadFragment.SwitchTarget.Next else DownloadFragment.SwitchTarget.Previous
            )
        }
    }

    /**
     * Passes the selected coupon index on to the shortage dialog.
     */
    private fun showCouponDialog(response: StoryResponse, selectedCoupon: Int) {
        PointShortageDialog.show(
            supportFragmentManager,
            response,
            userParameter as ViewerState,
            selectedCoupon
        )
    }

    private fun showErrorDialog(error: AppError) {
        ErrorDialogFragment.newInstance(error)
            .show(supportFragmentManager, "tag_errorDialog")
    }

    private fun showUnlockDialog(response: StoryResponse) {
        NextMemberFreeDialog.show(supportFragmentManager, response)
    }

    /**
     * Returns MainActivity's OK code with the back-to-register extra so the caller can route to
     * registration.
     */
    override fun onMembershipRequested() {
        val intent = Intent()
        intent.putExtra(MainActivity.extraBackToRegister, true)
        finishWithResult(MainActivity.resultOkCode, intent)
    }

    override fun onRegistrationCancelled() {
        finish()
    }

    override fun onConsumeCancelled2() {
        finishWithResult(Activity.RESULT_CANCELED, intentForStartResult)
    }

    /**
     * Finishes first, then opens the browser. Example: title "123" with token "1" fills {{bookid}}
     * with 123 and {{mode}} with fv.
     */
    override fun onHarmfulDismissed() {
        finishWithCode(Activity.RESULT_OK)
        val viewerState = userParameter as ViewerState
        val usingFreeDevice = viewerState.deviceToken == "1"
        val URL: String? = UrlProvider.getDismissUrl(this)
        val dismiss: String? = URL
            ?.replace("{{bookid}}", viewerState.title)
            ?.replace("{{mode}}", if (usingFreeDevice) "fv" else "pv")
        val webIntent = Intent(Intent.ACTION_VIEW, Uri.parse(dismiss))
        startActivity(webIntent)
    }

    /**
     * Same template filling as the dismissal path, applied to the charge URL.
     */
    override fun onChargePoints() {
        finishWithCode(Activity.RESULT_OK)
        val viewerState = userParameter as ViewerState
        val usingFreeDevice = viewerState.deviceToken == "1"
        val URL: String? = UrlProvider.getChargeUrl(this)
        val charge: String? = URL
            ?.replace("{{bookid}}", viewerState.title)
            ?.replace("{{mode}}", if (usingFreeDevice) "fv" else "pv")
        val webIntent = Intent(Intent.ACTION_VIEW, Uri.parse(charge))
        startActivity(webIntent)
    }

    /**
     * Opens the Google Play URL when the app is distributed there, otherwise the distribution URL,
     * then finishes with OK.
     */
    override fun onRegistrationSelected() {
        val url: String? = if (AppResources.isDistributedOnGooglePlay) {
            UrlProvider.getGooglePlayUrl(this)
        } else {
            UrlProvider.getDistributionUrl(this)
        }
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        finishWithCode(Activity.RESULT_OK)
    }

    override fun onShortageDismissed() {
        finish()
    }

    /**
     * Builds launch parameters from the viewer state. isPageAdjust is true when currentSceneNo
     * equals lastSceneNo; for example, 10 and 10 give true and 9 and 10 give false. Both callers
     * pass false for fromLocal.
     */
    private fun startViewer(result: ViewInfoResponse, fromLocal: Boolean) {
        val viewerState = userParameter as ViewerState
        val params = ViewerLauncher2.LaunchParams()
        params.contentId = viewerState.title
        params.bookName = viewerState.subtitle
        params.ofuId = viewerState.imageUrl
        params.contentType = viewerState.targetContent
        params.startPage = currentSceneNo
        params.isPageAdjust = params.startPage == lastSceneNo
        params.title = nextContentTitle
        params.waName = nextWaName
        params.isRecommended = fromLocal
        params.extraInfo = viewerState.linkParams
        params.p17Value = viewerState.gaUserInfo
        params.isFromWebSite = viewerState.isLoggedIn

        val viewInfo: ViewInformation? = result.viewInformation
        // When the network check allows the viewer, the resume point is saved for the next id and
        // wa name; otherwise any stored resume is cleared. The !! requires viewInformation to be
        // present.
        if (
            ViewerNetworkCheck.canOpenViewer(
                ConnectivityHelper, this, viewerState
            )
        ) {
            ResumeStore.saveResumeFromXid(this, viewInfo?.nextId!!, nextWaName)
        } else {
            ResumeStore.clearResume(this)
        }
        val intent: Intent = ViewerLauncher2.createViewerIntent(this, result, params)
        // SINGLE_TOP is added to the existing flags, and this activity finishes after the viewer
        // starts.
        intent.flags = intent.flags or Intent.FLAG_ACTIVITY_SINGLE_TOP
        startActivity(intent)
        finish()
    }

    override fun onDistributionCancelled() {
        finishWithResult(Activity.RESULT_CANCELED, intentForStartResult)
    }

    /**
     * The no-point download launches the viewer on success and sends failures through the shared
     * error chain.
     */
    override fun onNoPointDownloaded(result: ApiResult<ViewInfoResponse>) {
        if (result.isSuccess) {
            startViewer(result.value!!, false)
        } else {
            handleResultError(result)
        }
    }

    /**
     * Repeats the stored paid download with the trailing flag set to true. Clearing the params
     * afterwards makes a second confirmation do nothing.
     */
    override fun onHarmfulConfirmed() {
        lastDlParams?.let {
            DownloadFragment.download(
                this.supportFragmentManager,
                DownloadFragment.PointType.Point,
                it["xid"] ?: "",
                if (forward) DownloadFragment.SwitchTarget.Next else DownloadFragment.SwitchTarget.Previous,
                it["point"],
                it["coupon"],
                it["checkId"],
                true
            )
        }
        lastDlParams = null
    }

    override fun onHarmfulCancelled() {
        finishWithResult(Activity.RESULT_CANCELED, intentForStartResult)
    }

    /**
     * The ticket result is not checked; the viewer opens with the given view information.
     */
    override fun onDownloadTicket(
        result: ApiResult<SimpleResponse>,
        response: ViewInfoResponse
    ) {
        startViewer(response, false)
    }

    /**
     * Shows the registration success notice; dismissing it closes the activity as cancelled.
     */
    override fun onRegistered() {
        NoticeDialogFragment()
            .setDismissCallback { finishWithResult(Activity.RESULT_CANCELED, intentForStartResult) }
            .show(supportFragmentManager, "tagApiRegistrationSuccessDialog")
    }

    public override fun onRegisterFailed() {
        RegistrationErrorDialogFragment()
            .setDismissCallback { finishWithResult(Activity.RESULT_CANCELED, intentForStartResult) }
            .show(supportFragmentManager, "tagApiRegistrationErrorDialog")
    }

    /**
     * On success it logs the pending purchase event and hands the view info to the recommend-track
     * step with currentXId. The viewer is not started here.
     */
    override fun onPointDownloaded(result: ApiResult<ViewInfoResponse>) {
        if (result.isSuccess) {
            val viewInfo = result.value!!
            EcommerceEvents().logPendingEvent(EcommerceEvents.EcommerceEventName.PURCHASE)
            RecommendTrackFragment.recommendTrack(
                supportFragmentManager,
                currentXId!!,
                viewInfo
            )
        } else {
            handleResultError(result)
        }
    }

    /**
     * Tries handlers in order: distribution cancelled, then harmful content, then the generic
     * error dialog. Each showIf call returns true when it has shown its dialog, which stops the
     * chain.
     */
    private fun handleResultError(error: ApiResult<ViewInfoResponse>) {
        if (
            !DistributionCancelledDialogFragment.showIfDistributionCancelled(
                supportFragmentManager, error, nextWaName)) {

            if (!HarmfulMessageDialogFragment.showIfHarmful(
                    supportFragmentManager, error)) {

                showErrorDialog(error.error!!)
            }
        }
    }

    /**
     * Every error action, whatever its type, closes the activity as cancelled.
     */
    override fun onActionSelected(type: ErrorDialogFragment.ErrorAction) {
        finishWithCode(Activity.RESULT_CANCELED)
    }

    /**
     * Dismissing a listened dialog closes as cancelled and returns the user parameter.
     */
    override fun onDialogDismissed() {
        finishWithResult(Activity.RESULT_CANCELED, intentForStartResult)
    }
}
