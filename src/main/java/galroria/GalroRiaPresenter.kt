/*
 * Resumes a story: reads the saved book id, format type and ex id from ResumeStore, asks
 * StoryInteractor for the matching Story, and then issues a StoryRequest for its xid. On failure
 * it logs the error and shows an error dialog. Call start to begin and dispose when the screen
 * goes away.
 */
package galroria

import android.util.Log
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import app.config.AppError
import app.dialog3.ErrorDialogFragment
import app.story2.ResumeStore
import jp.qualalia.spica.nextviewer.data.local.story.Story
import jp.qualalia.spica.nextviewer.galroria.GalroRiaActivity
import usecase.StoryInteractor

class GalroRiaPresenter(
    private val galroRiaActivity: GalroRiaActivity,
    private val getStoryToResumeUseCase: StoryInteractor
) {

    private val tag = "galroRiaPresenter"
    private var disposables = CompositeDisposable()

    fun start() {
        val bookId = ResumeStore.getBookIdToResume(galroRiaActivity)
        val formatType = ResumeStore.loadFormatType(galroRiaActivity)
        val exId = ResumeStore.getExIdToResume(galroRiaActivity)

        // The subscription is held in disposables so that dispose can cancel it if it is still
        // pending.
        addDisposable(getStoryToResumeUseCase.execute(bookId, formatType, exId).subscribe(
            { story -> showStory(story) },
            { error -> showError(error) }
        ))
    }

    private fun addDisposable(disposable: Disposable) {
        disposables.add(disposable)
    }

    private fun showStory(story: Story) {
        // A null xid is sent as an empty string.
        StoryRequest.requestStory(galroRiaActivity.supportFragmentManager, story.xid.orEmpty())
    }

    private fun showError(error: Throwable) {
        Log.e(tag, Log.getStackTraceString(error))
        ErrorDialogFragment.newInstance(
            AppError(AppError.ErrorType.LAUNCH_OFFLINE_ERROR, "707")
        ).show(galroRiaActivity.supportFragmentManager, tag)
    }

    fun dispose() {
        // clear disposes every held subscription but keeps the container usable, so start can run
        // again afterwards.
        disposables.clear()
    }
}
