/*
 * Turns a story lookup into an opened viewer. The presenter reports the story through
 * onStoryResult, which uses membership and the content's flags to decide whether to ask for a
 * high-quality download. The download result then arrives through onDownloadResult and either
 * launches the viewer or shows an error. Both responses are kept in fields and written to the
 * instance state bundle, because openStoryViewer needs the story that arrived earlier. The
 * presenter is started in onResume and disposed in onPause, and the viewer's result is passed back
 * to this activity's caller.
 */
package jp.qualalia.spica.nextviewer.galroria

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.analytics.AnalyticsUserParams
import api.ApiResult
import app.book.ViewInfoResponse
import app.config.AppError
import app.dialog.HarmfulMessageDialogFragment
import app.dialog.NoticeDialog
import app.dialog3.ErrorDialogFragment
import app.story2.ConnectivityHelper
import app.story2.ResumeStore
import app.story2.ViewerLauncher2
import usecase.StoryInteractor
import jp.qualalia.spica.nextviewer.AppDatabase
import jp.qualalia.spica.nextviewer.api.response.StoryResponse
import app.story3.StoryRepository
import res.Strings
import galroria.ResumeApiListener
import galroria.GalroRiaPresenter
import galroria.StoryDownloadRequest

class GalroRiaActivity : AppCompatActivity(), ResumeApiListener, HarmfulMessageDialogFragment.HarmfulMessageDialogListener {
    private lateinit var galroRiaPresenter: GalroRiaPresenter
    private var storyResponse: StoryResponse? = null
    private var dlResponse: ViewInfoResponse? = null
    /**
     * Request code that tags the viewer launch, so onActivityResult can pick out the viewer's
     * reply.
     */
    private val requestCode: Int = 100

    /**
     * Members whose content exists get the download request when it is bought, free or unlimited,
     * and get nothing at all when it cannot be purchased. Non-members go on only for existing free
     * content. Every other success, such as a member with purchasable but unbought content, falls
     * through to the notice dialog.
     */
    override fun onStoryResult(result: ApiResult<StoryResponse>) {
        if (result.isSuccess) {
            val response = result.value!!
            storyResponse = response
            val content = response.content!!
            if (response.user.isMember) {
                if (content.exists()) {
                    if (content.isPurchased || content.isFree || content.isUnlimited) {
                        val xId = response.xId
                        // A null xId ends the flow with no dialog shown.
                        if (xId != null) showQualityDialog(xId)
                        return
                    }
                    if (!content.isPurchasable) {
                        return
                    }
                }
            } else {
                if (content.exists() && content.isFree) {
                    val xId = response.xId
                    if (xId != null) showQualityDialog(xId)
                    return
                }
            }
            val errorMessage = getResources().getString(Strings.resumeLoadErrorMessage)
            NoticeDialog.show(supportFragmentManager, errorMessage)
            return
        }
        showErrorDialog(result.error!!)
    }

    override fun onDownloadResult(result: ApiResult<ViewInfoResponse>) {
        if (result.isSuccess) {
            // Kept only so it is saved with the instance state; the viewer is opened from the
            // result passed on below.
            dlResponse = result.value
        }
        dispatchDownloadResult(result)
    }

    private fun showQualityDialog(xId: String) {
        StoryDownloadRequest.requestDownload(supportFragmentManager, xId, "high")
    }

    private fun dispatchDownloadResult(response: ApiResult<ViewInfoResponse>) {
        if (response.isSuccess) {
            openStoryViewer(response.value!!)
        } else {
            handleDownloadError(response)
        }
    }

    private fun handleDownloadError(response: ApiResult<ViewInfoResponse>) {
        // The harmful-content dialog handles this response, and its callbacks finish the activity,
        // so the generic error dialog is skipped.
        if (HarmfulMessageDialogFragment.showIfHarmful(supportFragmentManager, response)) {
            return
        }

        showErrorDialog(response.error!!)
    }

    private fun showErrorDialog(error: AppError) {
        val dialog = ErrorDialogFragment.newInstance(error)
        dialog.show(supportFragmentManager, "tag_errorDialog")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the viewer's reply is forwarded to the caller before this activity closes.
        if (requestCode == this.requestCode) {
            setResult(resultCode, data)
            finish()
        }
    }

    private fun openStoryViewer(dlResponse: ViewInfoResponse) {
        // Without a story from onStoryResult there is no title to build, so a download result that
        // arrives first opens nothing.
        val resultResponse = storyResponse ?: return
        val title = resultResponse.content.bookTitle
        val params = ViewerLauncher2.LaunchParams()
        params.contentId = ""
        params.ofuId = ""
        params.contentType = ""
        params.startPage = 1
        params.isPageAdjust = false
        // The book title prefix is dropped when the title contains "000". For example, book "Vol
        // 2" with episode "Ep 5" gives "Vol 2 - Ep 5".
        params.title = (if (title.indexOf("000") < 0) title + " - " else "") + resultResponse.content.waTitle
        params.waName = resultResponse.content.waTitle
        params.bookName = resultResponse.content.bookTitleOrg
        params.isRecommended = false
        params.extraInfo = AnalyticsUserParams.getUserParam(this)
        params.p17Value = ConnectivityHelper.getLoginId(this) ?: ""
        params.isFromWebSite = false
        params.isFromBookshelf = true
        val nextId = dlResponse.viewInformation?.nextId
        // The resume entry is stored only when the view information names a next id.
        if (nextId != null) ResumeStore.saveResumeFromXid(this, nextId, params.waName)
        startActivityForResult(ViewerLauncher2.createViewerIntent(this, dlResponse, params, false), requestCode)
    }

    override fun onHarmfulConfirmed() {
        finish()
    }

    override fun onHarmfulDismissed() {
        finish()
    }

    override fun onHarmfulCancelled() {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            // The as? casts yield null when a key is missing or holds another type.
            storyResponse = savedInstanceState.getSerializable("storyResponse") as? StoryResponse
            dlResponse = savedInstanceState.getSerializable("dlResponse") as? ViewInfoResponse
        }
        // The interactor gets one repository that combines a local store backed by the app
        // database with a remote source.
        galroRiaPresenter = GalroRiaPresenter(
                this,
                StoryInteractor(app.data.repository.StoryRepository(this, StoryRepository(AppDatabase.getInstance(this), this),
                        app.data.remote.StoryRepository(this))
                )
        )
    }

    override fun onPause() {
        super.onPause()
        // Disposing here pairs with start in onResume, so each return to the foreground begins the
        // presenter's work again.
        galroRiaPresenter.dispose()
    }

    override fun onResume() {
        super.onResume()
        galroRiaPresenter.start()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putSerializable("storyResponse", storyResponse)
        outState.putSerializable("dlResponse", dlResponse)
    }

}
