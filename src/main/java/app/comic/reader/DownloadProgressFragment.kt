/*
 * Runs the content-fetch step between launch and the reading screen. On resume it starts a
 * BatchDownloadTask in DOWNLOAD mode or a PartialDownloadTask in any other mode except NONE, and
 * tracks it in activeTasks. On success the progress dialog is dismissed and openNextScreen swaps
 * in the viewer fragment; on failure the error dialog is shown. Pausing or an exit request cancels
 * every tracked task. The quit prompt, or an error's RETRY, then either restarts the work with a
 * fresh dialog or finishes the host. In NONE mode no task runs and the screen switches at once.
 */
package app.comic.reader

import android.os.Bundle
import app.async.BackgroundTask
import app.async.BatchDownloadTask
import app.async.ProgressCallback
import app.async.TaskCallback
import app.config.AppError
import app.config.AppPrefs
import app.dialog3.ErrorDialogFragment
import app.dialog3.ProgressDialogFragment
import app.request.PlaybackMode
import app.request.R
import app.async.PartialDownloadTask

open class DownloadProgressFragment : BaseViewerFragment() {

    /**
     * Tasks started here that have not yet reported back. The list is cleared after cancelling on
     * pause and on exit requests.
     */
    private val activeTasks = mutableListOf<BackgroundTask<*, *, *>>()

    override fun onConfirmed(token: Any?) {
        super.onConfirmed(token)
        // This shows the progress dialog again and restarts the task for the current mode that
        // onExitRequested cancelled.
        showInitialDialog()
        startTaskForMode()
    }

    /**
     * Declining the quit prompt finishes the host activity.
     */
    override fun onDeclined(token: Any?) {
        super.onDeclined(token)
        getViewer()?.finish()
    }

    /**
     * RETRY restarts with a fresh progress dialog; any other action finishes the host.
     */
    override fun onErrorAction(type: ErrorDialogFragment.ErrorAction) {
        super.onErrorAction(type)
        if (type === ErrorDialogFragment.ErrorAction.RETRY) {
            showInitialDialog()
            startTaskForMode()
        } else {
            getViewer()?.finish()
        }
    }

    override fun onExitRequested() {
        // Tasks are flagged as cancelled before the prompt appears; onConfirmed starts new ones
        // rather than resuming these.
        for (task in activeTasks) {
            task.setCancelled(true)
        }
        activeTasks.clear()

        val message = resources.getString(R.string.app_finish_dialog_msg)
        val title = resources.getString(R.string.app_finish_dialog_title)
        showConfirmDialog(message, title)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only on first creation, because after recreation the child fragment manager restores the
        // existing dialog, and showing it again would add a second one.
        if (savedInstanceState == null) {
            showInitialDialog()
        }
    }

    override fun onPause() {
        super.onPause()
        // The task is cancelled here and onResume starts a new one, so each pause and resume cycle
        // restarts the work.
        for (task in activeTasks) {
            task.setCancelled(true)
        }
        activeTasks.clear()
    }

    override fun onResume() {
        super.onResume()
        // While an error or quit dialog is pending, including right after recreation through the
        // restored flags, nothing starts; the dialog callbacks restart the work.
        if (isErrorShown() || isConfirmShown()) return

        val viewer = getViewer()
        // In NONE mode LaunchFragment has already registered the local files, so no task is
        // needed.
        if (viewer?.downloadType == PlaybackMode.NONE) {
            openNextScreen()
            return
        }
        startTaskForMode()
    }

    private fun startTaskForMode() {
        val viewer = getViewer()
        // Any mode other than DOWNLOAD takes the streaming branch, and so does a detached fragment
        // whose viewer is null.
        if (viewer?.downloadType == PlaybackMode.DOWNLOAD) {
            startDownloadTask()
        } else {
            startStreamingTask()
        }
    }

    private fun startDownloadTask() {
        // The callbacks remove the task they belong to from the active list.
        lateinit var task: BackgroundTask<String, Int, Boolean>
        task = BatchDownloadTask(getViewer()?.dataFactory, object : ProgressCallback {
            override fun onStart() {
                activeTasks.remove(task)
            }
            // Progress only reaches a ProgressDialogFragment found by the default tag; if none is
            // showing, the value is dropped.
            override fun onProgress(value: Int) {
                val pd = childFragmentManager
                    .findFragmentByTag(ProgressDialogFragment.getTag()) as? ProgressDialogFragment
                pd?.setProgressValue(value)
            }
            override fun onSuccess() {
                activeTasks.remove(task)
                dismissProgressDialog()
                openNextScreen()
            }
            // Swallows IllegalStateException when the error arrives after the fragment's state is
            // saved or it is detached.
            override fun onError(reason: AppError) {
                activeTasks.remove(task)
                try {
                    dismissProgressDialog()
                    showErrorDialog(reason)
                } catch (ignored: IllegalStateException) {
                    // Fragment not attached or state already lost.
                }
            }
        })
        val viewer = getViewer()
        // The task runs only when both the viewer and its contentManager exist, but it is tracked
        // either way.
        viewer?.contentManager?.apply {
            task.execute(tag, label, dataDirPath)
        }
        activeTasks.add(task)
    }

    private fun startStreamingTask() {
        // The callbacks remove the task they belong to from the active list.
        lateinit var task: BackgroundTask<String, Int, Boolean>
        task = PartialDownloadTask(getViewer()?.dataFactory, getViewer()?.contentManager, object : TaskCallback {
            override fun onStart() {
                activeTasks.remove(task)
            }
            override fun onSuccess() {
                activeTasks.remove(task)
                dismissProgressDialog()
                openNextScreen()
            }
            override fun onError(reason: AppError) {
                activeTasks.remove(task)
                try {
                    dismissProgressDialog()
                    showErrorDialog(reason)
                } catch (ignored: IllegalStateException) {
                    // Fragment not attached or state already lost.
                }
            }
        })
        val viewer = getViewer()
        viewer?.contentManager?.apply {
            task.execute(tag, label, dataDirPath)
        }
        activeTasks.add(task)
    }

    private fun showInitialDialog() {
        // Chooses by contentManager.store, which LaunchFragment copies from the host's
        // downloadType.
        if (getViewer()?.contentManager?.store === PlaybackMode.DOWNLOAD) {
            showDownloadCountDialog()
        } else {
            showProgressWithoutCount()
        }
    }

    private fun showDownloadCountDialog() {
        // The bar's maximum is the number of files in the index, or 0 when any link in the chain
        // is null.
        val fileCount = getViewer()?.dataFactory?.index?.fileInfos?.size ?: 0
        ProgressDialogFragment.showHorizontal(childFragmentManager, R.string.download_progress_msg, true, fileCount)
    }

    protected fun showProgressWithoutCount() {
        ProgressDialogFragment.showMkSpinnerWithDefaultTag(childFragmentManager, cancelable = false)
    }

    fun openNextScreen() {
        dismissProgressDialog()
        // A missing context counts as false.
        val rtl = context?.let { AppPrefs.getReadingDirection(it) == 2 } == true
        val viewer = getViewer() ?: return
        // A reading direction of 2, or a webtoon, selects VerticalViewerFragment. Otherwise
        // isModeTwo selects PageViewActivity.create(), and anything else gets ComaSceneViewer.
        // When detached, the method returns before switching.
        val fragment = if (rtl || viewer.isWebtoon) {
            VerticalViewerFragment.newInstance()
        } else if (viewer.contentManager?.isModeTwo == true) {
            PageViewActivity.create()
        } else {
            ComaSceneViewer.newInstance()
        }
        viewer.replaceStateFragment(fragment)
    }

    companion object {
        fun create(): DownloadProgressFragment = DownloadProgressFragment()
    }
}
