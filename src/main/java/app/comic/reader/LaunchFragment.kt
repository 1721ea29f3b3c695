/*
 * Runs as the reader's first state. In onCreate it copies ids and the mode from the host into its
 * contentManager, stops at the first missing value with a launch error, and sets the cache and
 * data directories for the PlaybackMode. On resume, NONE mode checks the saved offline files and,
 * if they pass, moves to DownloadProgressFragment; other modes start SuggestUpdateUseCase.
 * startCaching prepares the content manager for the mode, runs an ArchiveDownloadTask and, on
 * success, hands over to DownloadProgressFragment or RestorePositionFragment. Pausing stops the
 * use case and cancels the task.
 */
package app.comic.reader

import android.os.Bundle
import app.async.ArchiveCallback
import app.async.ArchiveDownloadTask
import app.config.AppError
import app.config.AppPrefs
import app.config.FileUtils
import app.dialog3.ErrorDialogFragment
import app.request.PlaybackMode
import app.request.R
import app.touch.HeaderCache
import jp.co.brirovia.android.nextviewer.core.data.remote.VersionFileRemoteDataSource
import jp.co.brirovia.android.nextviewer.core.data.repository.VersionFileRepository
import app.update.SuggestUpdateUseCase
import app.provider.ConfigProvider
import java.io.File

class LaunchFragment : BaseViewerFragment() {

    /**
     * Set only by startCaching; onPause cancels it and clears it.
     */
    private var contentCacheTask: ArchiveDownloadTask? = null
    /**
     * Built at the end of onCreate, so an early return from a failed launch check leaves it
     * uninitialized; that is why the lifecycle methods check isInitialized.
     */
    private lateinit var suggestUpdatingUseCase: SuggestUpdateUseCase

    override fun onErrorAction(type: ErrorDialogFragment.ErrorAction) {
        super.onErrorAction(type)
        // RETRY shows the spinner again and reruns startCaching; any other action finishes the
        // host.
        if (type === ErrorDialogFragment.ErrorAction.RETRY) {
            showProgressDialog(R.string.loading_msg, true)
            startCaching()
        } else {
            getViewer()?.finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val viewer = getViewer()
        // Fills the host's contentManager, which DownloadProgressFragment and
        // RestorePositionFragment read later. If the host has none, a new HeaderCache is filled
        // instead.
        val headerCache = viewer?.contentManager ?: HeaderCache()
        headerCache.tag = viewer?.ticket
        headerCache.label = viewer?.obfuscatedId
        headerCache.mode = viewer?.viewMode
        headerCache.uniqueID = viewer?.uniqueId

        // Checks run in this order and stop at the first missing value: mode, then label, then
        // uniqueID. Each one shows a launch error with its own code.
        if (headerCache.mode == null) {
            showErrorDialog(AppError(AppError.ErrorType.LAUNCH_ERROR, "007"))
            return
        }
        if (headerCache.label == null) {
            showErrorDialog(AppError(AppError.ErrorType.LAUNCH_ERROR, "004"))
            return
        }
        if (headerCache.uniqueID == null) {
            showErrorDialog(AppError(AppError.ErrorType.LAUNCH_ERROR, "001"))
            return
        }

        val cacheRoot = viewer?.cacheDir?.toString()
        headerCache.store = viewer?.downloadType
        // A null downloadType throws NullPointerException here. For example, with cacheRoot "/c"
        // and uniqueID "u", STREAMING sets "/c/header/u" and "/c/content/u"; SAMPLE places both
        // under a sample subtree. isEnabled is true only for STREAMING and SAMPLE.
        when (headerCache.store!!) {
            PlaybackMode.STREAMING -> {
                headerCache.setCacheDir("$cacheRoot/header/${headerCache.uniqueID}")
                headerCache.setDataDir("$cacheRoot/content/${headerCache.uniqueID}")
                headerCache.isEnabled = true
            }
            PlaybackMode.DOWNLOAD -> {
                headerCache.setCacheDir("$cacheRoot/header/${headerCache.uniqueID}")
                headerCache.setDataDir("$cacheRoot/content/${headerCache.uniqueID}")
                headerCache.isEnabled = false
            }
            PlaybackMode.NONE -> {
                headerCache.setCacheDir("$cacheRoot/header/${headerCache.uniqueID}")
                headerCache.setDataDir("$cacheRoot/content/${headerCache.uniqueID}")
                headerCache.isEnabled = false
            }
            PlaybackMode.SAMPLE -> {
                headerCache.setCacheDir("$cacheRoot/sample//header/${headerCache.uniqueID}")
                headerCache.setDataDir("$cacheRoot/sample//content/${headerCache.uniqueID}")
                headerCache.isEnabled = true
            }
            else -> Unit
        }

        viewer?.apply {
            // On the very first launch the flag is recorded, and if the config provider reports
            // nothing present, operation type 2 is stored.
            if (!AppPrefs.isLaunchedBefore(this)) {
                AppPrefs.setLaunchedBefore(this, true)
                if (!ConfigProvider.provide().isPresent(this)) {
                    AppPrefs.setOperationType(this, 2)
                }
            }
        }

        // The spinner is shown only on first creation; after recreation the restored dialog stays.
        if (savedInstanceState == null) {
            showProgressDialog(R.string.loading_msg, true)
        }

        // Needs an attached context; context!! throws otherwise.
        suggestUpdatingUseCase = SuggestUpdateUseCase(
            context!!,
            this,
            VersionFileRepository(VersionFileRemoteDataSource()),
        )
    }

    override fun onPause() {
        super.onPause()
        if (::suggestUpdatingUseCase.isInitialized) {
            suggestUpdatingUseCase.stop()
        }
        // onResume does not restart caching; this task only starts from startCaching.
        contentCacheTask?.setCancelled(true)
        contentCacheTask = null
    }

    override fun onResume() {
        super.onResume()
        // A pending error dialog blocks both the offline hand-over and the update check until the
        // user responds.
        if (isErrorShown()) return

        if (getViewer()?.downloadType == PlaybackMode.NONE) {
            // On failure the error dialog is already showing and this fragment stays.
            if (!prepareOfflineContent()) {
                return
            }
            getViewer()?.replaceStateFragment(DownloadProgressFragment.create())
            return
        }
        if (::suggestUpdatingUseCase.isInitialized) {
            suggestUpdatingUseCase.start()
        }
    }

    /**
     * Throws NullPointerException if the viewer, its dataFactory or its contentManager is missing.
     * Returns false after showing an offline error when the version file or a content file is
     * absent. Otherwise it loads the index from the version file at startPage and returns true.
     */
    private fun prepareOfflineContent(): Boolean {
        val viewer = getViewer()!!
        val factory = viewer.dataFactory!!
        val contentsManager = viewer.contentManager!!
        // The version file is expected under a fixed name in the cache directory.
        val versionFile = "${contentsManager.getCacheDirPath()}/64kb_QVGA_h"
        if (!File(versionFile).exists()) {
            showErrorDialog(AppError(AppError.ErrorType.LAUNCH_OFFLINE_ERROR, "701"))
            return false
        }
        // A second check, done by FileUtils over dataDirPath and the version file; its failure
        // shows a different offline error code.
        val allExists = FileUtils.allContentFilesExist(contentsManager.dataDirPath, versionFile)
        if (!allExists) {
            showErrorDialog(AppError(AppError.ErrorType.LAUNCH_OFFLINE_ERROR, "702"))
            return false
        }
        val versionFileObj = File(versionFile)
        factory.load(versionFileObj, viewer.startPage)
        val contentsIndex = factory.index
        // For example, with dataDirPath "/c/content/u" and an entry "a", the path "/c/content/u/a"
        // is registered for "a".
        for (entry in contentsIndex.fileInfos) {
            val fileName = entry.fileName
            val sourcePath = "${contentsManager.dataDirPath}/$fileName"
            // Each saved file is registered from dataDirPath, so the reader never fetches content
            // in NONE mode.
            factory.setLocalPath(fileName, sourcePath)
        }
        return true
    }

    fun startCaching() {
        // Returns without any dialog if the viewer, factory or contentManager is missing, so the
        // spinner from onCreate or the retry stays up.
        val viewer = getViewer() ?: return
        val factory = viewer.dataFactory ?: return
        val contentsManager = viewer.contentManager ?: return

        // STREAMING calls refresh, SAMPLE calls refreshAll, and DOWNLOAD only creates the
        // directories; NONE and any other mode go straight to the directory check.
        when (viewer.downloadType) {
            PlaybackMode.STREAMING -> {
                contentsManager.refresh(viewer, viewer.startPage)
            }
            PlaybackMode.DOWNLOAD -> {
                contentsManager.ensureDirs()
            }
            PlaybackMode.SAMPLE -> {
                contentsManager.refreshAll(viewer, viewer.startPage)
            }
            else -> Unit
        }

        // The data directory must exist after preparation, or the task is not started.
        if (!File(contentsManager.dataDirPath).exists()) {
            showErrorDialog(AppError(AppError.ErrorType.CONTENT_CACHE_ERROR, "503"))
            return
        }

        contentCacheTask = ArchiveDownloadTask(
            factory,
            contentsManager,
            viewer.startPage,
            object : ArchiveCallback {
                override fun onStart() {
                    // no-op
                }

                override fun onError(reason: AppError) {
                    // The spinner is replaced by the error dialog, whose RETRY returns to
                    // startCaching.
                    dismissProgressDialog()
                    showErrorDialog(reason)
                }

                override fun onSuccess() {
                    dismissProgressDialog()
                    // The header is validated against the current host, and the factory is reset
                    // when it is not valid, before the hand-over.
                    contentsManager.validateHeader(getViewer())
                    if (!contentsManager.isValid) {
                        factory.reset()
                    }
                    if (!FileUtils.fileExists(contentsManager.dataDirPath)) {
                        showErrorDialog(AppError(AppError.ErrorType.CONTENT_CACHE_ERROR, "602"))
                        return
                    }
                    // isSkipBookmark!! throws if the host's value is null or the fragment is
                    // detached. True skips restoring the reading position.
                    if (getViewer()?.isSkipBookmark!!) {
                        getViewer()?.replaceStateFragment(DownloadProgressFragment.create())
                    } else {
                        getViewer()?.replaceStateFragment(RestorePositionFragment.create())
                    }
                }
            },
        )

        // The arguments follow the same order of tag, label and dataDirPath that
        // DownloadProgressFragment passes to its tasks.
        contentCacheTask?.execute(contentsManager.tag, contentsManager.label, contentsManager.dataDirPath)
    }

    companion object {
        fun create(skipBookmark: Boolean = false): LaunchFragment {
            val fragment = LaunchFragment()
            val args = Bundle()
            // Stored in the arguments under the key "skipBookmark".
            args.putBoolean("skipBookmark", skipBookmark)
            fragment.arguments = args
            return fragment
        }
    }
}
