/*
 * A story screen: it fetches a story, picks a sample, free or point-paid download, opens the
 * viewer, and passes the viewer's result back to its caller. The fetch dialog started in onCreate
 * leads to onStoryLoaded, which may first go through the consume or shortage dialogs. Every
 * download callback then funnels into handleResult, which opens the reader or shows a
 * harmful-content or error dialog. Point download parameters are kept across recreation so a
 * confirmed harmful notice can replay the download. Status changes go out as local broadcasts
 * keyed by StoryAction ordinals.
 */
package jp.qualalia.spica.nextviewer.story

import app.analytics.EcommerceEvents
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import api.ApiResult
import app.book.ViewInfoResponse
import app.config.AppError
import app.dialog.HarmfulMessageDialogFragment
import app.dialog.NoticeDialog
import app.dialog3.ErrorDialogFragment
import app.dialog3.ErrorDialogFragment.ErrorAction
import java.io.Serializable
import jp.qualalia.spica.nextviewer.api.response.Book
import jp.qualalia.spica.nextviewer.api.response.SimpleResponse
import jp.qualalia.spica.nextviewer.api.response.StoryResponse
import jp.qualalia.spica.nextviewer.data.local.story.Story
import resources.StringRes
import app.stories.StoryAction
import story.DownloadTicketDialog
import story.DownloadTicketDialog.DownloadTicketType
import story.RecommendTrackDialog
import story.StoryApiListener
import story.StoryConsumeDialog
import story.StoryDownloadTicketParam
import story.StoryFetchDialog
import story.StoryShortageDialog
import app.analytics.AnalyticsUserParams
import app.story2.ConnectivityHelper
import app.story2.ResumeStore
import app.story2.UrlProvider
import app.story2.ViewerLauncher2

class StoryActivity : AppCompatActivity(), StoryApiListener,
    StoryConsumeDialog.StoryConsumeDialogListener, StoryShortageDialog.StoryShortageDialogListener,
    HarmfulMessageDialogFragment.HarmfulMessageDialogListener,
    ErrorDialogFragment.ErrorActionListener {

    // Parameters of the last point download, replayed once the harmful message is confirmed
    private var lastDownloadTicketParams: Map<String, String?>? = null

    // Viewer result, handed back to the caller on the next resume
    private var pendingResult: Map<String, Any?>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val story = intent.getSerializableExtra("story_key_story") as? Story ?: return

        // A fetch starts only on first creation; on recreation the already-shown dialog is
        // expected to survive, and only the replay parameters are restored.
        if (savedInstanceState == null) {
            val fetchSample = intent.getBooleanExtra("story_key_sample", false)
            // The sample flag picks sampleXid over xid; a null id becomes an empty string rather
            // than stopping the fetch.
            StoryFetchDialog.show(supportFragmentManager, if (fetchSample) story.sampleXid.orEmpty() else story.xid.orEmpty())
            lastDownloadTicketParams = null
        } else {
            lastDownloadTicketParams = savedInstanceState.getSerializable("lastDlParams") as? Map<String, String?>
        }

        pendingResult = null
    }

    override fun onResume() {
        super.onResume()

        // onActivityResult runs before onResume on return from the viewer, so a result stored
        // there is applied here, once, and then the activity finishes.
        val params = pendingResult ?: return
        pendingResult = null
        // The value is an Int because onActivityResult is its only writer.
        setResult(params["resultCode"] as Int, params["data"] as? Intent)
        finish()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // If the map cannot be cast to Serializable, null is stored and the restore in onCreate
        // yields null.
        outState.putSerializable("lastDlParams", lastDownloadTicketParams as? Serializable)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE) {
            pendingResult = mapOf(
                "resultCode" to resultCode,
                "data" to data
            )
        }
    }

    /**
     * Receivers in this process get the StoryAction ordinal as an int, so they depend on the
     * enum's declaration order, plus the story's waId.
     */
    private fun sendActionBroadcast(action: Int, storyId: Int) {
        val intent = Intent("jp.qualalia.spica.nextviewer.stories.LOCAL_ACTION")
        intent.putExtra("stories_key_action_status_receive", action)
        intent.putExtra("stories_key_action_waid_receive", storyId)
        LocalBroadcastManager.getInstance(this@StoryActivity).sendBroadcast(intent)
    }

    override fun onStoryLoaded(apiResult: ApiResult<StoryResponse>) {
        if (apiResult.isSuccess) {
            val result = apiResult.value as StoryResponse
            val story = result.content

            // Members get a direct download when the story is purchased, free or unlimited, and
            // the consume flow otherwise. Non-members get only a sample download, and only for
            // free stories. A missing story in either branch shows the load-error notice.
            if (result.user.isMember) {
                if (story.exists()) {
                    if (story.isPurchased || story.isFree || story.isUnlimited) {
                        showPurchaseDialog(
                            StoryDownloadTicketParam(type = DownloadTicketType.NoPoint)
                        )
                    } else {
                        // PURCHASE is broadcast before the consume dialog opens, so listeners
                        // learn of the attempt even if it is later cancelled.
                        sendActionBroadcast(StoryAction.PURCHASE.ordinal, story.waId)
                        startPurchase(result)
                    }
                } else {
                    val message = resources.getString(StringRes.story_load_error_message)
                    NoticeDialog.show(supportFragmentManager, message)
                }
            } else {
                if (story.exists() && story.isFree) {
                    showPurchaseDialog(
                        StoryDownloadTicketParam(type = DownloadTicketType.Sample)
                    )
                } else {
                    val message = resources.getString(StringRes.story_load_error_message)
                    NoticeDialog.show(supportFragmentManager, message)
                }
            }
        } else {
            showErrorDialog(apiResult.error!!)
        }
    }

    /**
     * Returning false stops the consume step; in that case the shortage dialog opens at the given
     * coupon index so the user can pick another option.
     */
    override fun canConsume(storyResponse: StoryResponse, coupon: Int): Boolean {
        val story = storyResponse.content
        if (story.isPurchasable(coupon)) {
            return true
        } else {
            showCouponSelection(storyResponse, coupon)
            return false
        }
    }

    override fun onCancelled() {
        finish()
    }

    override fun onConsumeCoupon(xid: String?, checkId: String?) {
        showPurchaseDialog(
            StoryDownloadTicketParam(
                type = DownloadTicketType.Point,
                coupon = xid,
                checkId = checkId
            )
        )
    }

    override fun onDownloadTicketSample(apiResult: ApiResult<ViewInfoResponse>) {
        handleResult(apiResult)
    }

    override fun onDownloadTicketWithoutPoint(apiResult: ApiResult<ViewInfoResponse>) {
        handleResult(apiResult)
    }

    /**
     * On success the purchased story is set as this activity's result right away. A later viewer
     * result applied in onResume replaces it. A non-empty xid routes through RecommendTrackDialog,
     * whose callback opens the reader; an empty xid opens it directly.
     */
    override fun onDownloadTicketWithPoint(apiResult: ApiResult<ViewInfoResponse>, xid: String) {
        if (apiResult.isSuccess) {
            EcommerceEvents().logPendingEvent(EcommerceEvents.EcommerceEventName.PURCHASE)

            val result = Intent()
            result.putExtra(
                "story_key_purchasedStory",
                intent.getSerializableExtra("story_key_story")
            )
            setResult(Activity.RESULT_OK, result)

            val story = intent.getSerializableExtra("story_key_story") as Story
            // The non-null assertion and toInt require waId to be present and numeric, otherwise
            // this throws.
            sendActionBroadcast(StoryAction.PURCHASED.ordinal, story.waId!!.toInt())

            if (xid.isNotEmpty()) {
                RecommendTrackDialog.show(supportFragmentManager, xid, apiResult)
            } else {
                handleResult(apiResult)
            }
        } else {
            handleResult(apiResult)
        }
    }

    /**
     * Only the download result decides what happens next; the outcome of the recommend-track call
     * is not used.
     */
    override fun onRecommendTrack(
        actionResult: ApiResult<SimpleResponse>,
        downloadResult: ApiResult<ViewInfoResponse>
    ) {
        handleResult(downloadResult)
    }

    override fun onGoToSite() {
        val book = intent.getSerializableExtra("story_key_book") as? Book ?: return
        val bookId = book.bookId ?: return
        val mode = intent.getStringExtra("story_key_mode") ?: return
        // The return URL's placeholders are filled in: for bookId "42" and mode "1", {{bookid}}
        // becomes 42 and {{mode}} becomes fv; any mode other than "1" gives pv.
        val uriString = run {
            val url = UrlProvider.getReturnUrl(this)
            val url2 = url?.replace("{{bookid}}", bookId)
            url2?.replace("{{mode}}", if (mode == "1") "fv" else "pv")
        }

        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uriString)))
        finish()
    }

    override fun onDismiss() {
        finish()
    }

    override fun onHarmfulCancelled() {
        finish()
    }

    /**
     * The saved point download is replayed with its coupon and check id and a final true argument,
     * then the parameters are cleared so a second confirmation cannot replay it again.
     */
    override fun onHarmfulConfirmed() {
        val params = lastDownloadTicketParams
        if (params != null) {
            DownloadTicketDialog.show(
                supportFragmentManager,
                DownloadTicketType.Point,
                params["xid"].orEmpty(),
                params["point"],
                params["coupon"],
                params["checkId"],
                "high",
                true
            )
        }

        lastDownloadTicketParams = null
    }

    override fun onHarmfulDismissed() {
        // finish only schedules the teardown; the code below still runs and opens the exit URL,
        // filled in the same way as in onGoToSite.
        finish()

        val book = intent.getSerializableExtra("story_key_book") as? Book ?: return
        val bookId = book.bookId ?: return
        val mode = intent.getStringExtra("story_key_mode") ?: return
        val uriString = run {
            val url = UrlProvider.getExitUrl(this)
            url?.replace("{{bookid}}", bookId)?.let {
                it.replace("{{mode}}", if (mode == "1") "fv" else "pv")
            }
        }

        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uriString)))
    }

    override fun onActionSelected(errorAction: ErrorAction) {
        finish()
    }

    private fun handleError(apiResult: ApiResult<ViewInfoResponse>) {
        // A harmful-content dialog takes precedence; the generic error dialog appears only when
        // showIfHarmful reports that it showed nothing.
        val isHarmful = HarmfulMessageDialogFragment.showIfHarmful(supportFragmentManager, apiResult)
        if (!isHarmful) {
            showErrorDialog(apiResult.error!!)
        }
    }

    /**
     * All download paths end here: success opens the viewer and failure goes to the
     * harmful-or-error handling.
     */
    private fun handleResult(apiResult: ApiResult<ViewInfoResponse>) {
        if (apiResult.isSuccess) {
            openReader(apiResult.value!!)
        } else {
            handleError(apiResult)
        }
    }

    private fun showErrorDialog(error: AppError) {
        ErrorDialogFragment.newInstance(error).show(supportFragmentManager, "tag_errorDialog")
    }

    private fun showCouponSelection(storyResponse: StoryResponse, openCouponIndex: Int) {
        val mode = intent.getStringExtra("story_key_mode") ?: return
        StoryShortageDialog.show(supportFragmentManager, storyResponse, mode, openCouponIndex)
    }

    private fun startPurchase(data: StoryResponse) {
        val book = intent.getSerializableExtra("story_key_book") as? Book ?: return
        val story = intent.getSerializableExtra("story_key_story") as? Story ?: return
        val mode = intent.getStringExtra("story_key_mode") ?: return

        StoryConsumeDialog.show(this, data, book, story, mode)
    }

    /**
     * In sample mode the dialog gets sampleXid and no point value; otherwise it gets the story's
     * xid and point.
     */
    private fun showPurchaseDialog(param: StoryDownloadTicketParam) {
        val story = intent.getSerializableExtra("story_key_story") as? Story ?: return
        val sample = intent.getBooleanExtra("story_key_sample", false)
        val xid = if (sample) story.sampleXid ?: "" else story.xid.orEmpty()
        val point = if (sample) null else (story.point?.toString())
        DownloadTicketDialog.show(
            supportFragmentManager,
            param.type,
            xid,
            point,
            param.coupon,
            param.checkId,
            "high"
        )

        // Only point downloads are saved for replay, and the saved xid is always story.xid,
        // whatever the sample flag.
        if (param.type == DownloadTicketType.Point) {
            lastDownloadTicketParams = mapOf(
                "xid" to story.xid,
                "point" to story.point?.toString(),
                "coupon" to param.coupon,
                "checkId" to param.checkId
            )
        }
    }

    private fun openReader(viewInfo: ViewInfoResponse) {
        val book = intent.getSerializableExtra("story_key_book") as? Book ?: return
        val story = intent.getSerializableExtra("story_key_story") as? Story ?: return

        val launchParams = ViewerLauncher2.LaunchParams().apply {
            startPage = 1
            // The viewer title joins the two names, for example book "Alpha" and story "One" give
            // "Alpha - One".
            title = "${book.bookName} - ${story.waTitle}"
            bookName = book.bookName ?: ""
            waName = story.waTitle!!
            extraInfo = AnalyticsUserParams.getUserParam(this@StoryActivity)
            isOnline = ConnectivityHelper.isConnected(this@StoryActivity)
            isFromBookshelf = true
        }
        val sample = intent.getBooleanExtra("story_key_sample", false)
        // A sample clears the saved resume position and broadcasts SAMPLE. A full read saves the
        // resume point from the response's nextId and broadcasts READ. If nextId is null, neither
        // the save nor the broadcast happens.
        if (sample) {
            ResumeStore.clearResume(this)
            sendActionBroadcast(StoryAction.SAMPLE.ordinal, story.waId!!.toInt())
        } else {
            val nextId = viewInfo.viewInformation?.nextId
            if (nextId != null) {
                ResumeStore.saveResumeFromXid(
                    this,
                    nextId,
                    story.waTitle!!
                )
                sendActionBroadcast(StoryAction.READ.ordinal, story.waId!!.toInt())
            }
        }

        val intent = ViewerLauncher2.createViewerIntent(
            this, viewInfo,
            launchParams, false
        )
        startActivityForResult(intent, REQUEST_CODE)
    }

    companion object {
        /**
         * onActivityResult only records results that come back with this code, that is, from the
         * viewer started in openReader.
         */
        private const val REQUEST_CODE = 100
    }
}
