package app.main

import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.alert.ConfirmDialogFragment
import app.alert.OkDialogFragment
import app.analytics.AnalyticsUserParams
import app.config.AppPrefs
import app.startup.DeviceProfileSaver
import app.startup.DeviceRegistrar
import app.startup.UnreadAnnounceCount
import app.startup.VersionChecker
import app.story2.ConnectivityHelper
import app.story2.UriHelper
import com.google.android.material.navigation.NavigationView
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import jp.co.brirovia.android.nextviewer.core.Viewer
import jp.co.brirovia.android.nextviewer.core.data.remote.VersionFile
import jp.qualalia.spica.nextviewer.data.remote.profile.UserProfile
import jp.qualalia.spica.nextviewer.main.MainActivity
import resources.IdRes
import resources.StringRes
import java.io.IOException
import java.util.concurrent.TimeUnit
import org.reactivestreams.Publisher

class StartupPresenter(
    private val activity: MainActivity,
    private val confirmUserProfileUseCase: DeviceProfileSaver,
    private val suggestUpdatingUseCase: VersionChecker,
    private val announceUseCase: UnreadAnnounceCount,
    private val saveTokenInLaunchingFromSite: DeviceRegistrar
) {

    private val disposables = CompositeDisposable()

    private fun setMainProgress(inProgress: Boolean) {
        activity.finishVersionCheck(inProgress)
    }

    private fun addDisposable(disposable: Disposable) {
        disposables.add(disposable)
    }

    fun dispose() {
        disposables.clear()
    }

    // --- Device token / device registration -----------------------------------------------------

    private fun saveTokenFromLaunchUri(data: Uri) {
        val loginId = AppPrefs.getLoginIdKey(activity) ?: ""
        val logout = data.getQueryParameter("p11") == "true"
        val observable = saveTokenInLaunchingFromSite.registerDevice(loginId, logout, false)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { onSaveTokenDone() },
                { logSaveDeviceError(it) }
            )
        addDisposable(observable)
    }

    private fun onSaveTokenDone() {}

    private fun logSaveDeviceError(error: Throwable) {
        Log.e("saveDeviceApiError", Log.getStackTraceString(error))
    }

    // --- Launch intent handling ----------------------------------------------------------------

    fun handleLaunchIntent() {
        val data = activity.intent.data ?: return
        if (!UriHelper.isInvokeUri(data)) return

        val loginId = data.getQueryParameter("p6")
        if (loginId == null) {
            saveTokenFromLaunchUri(data)
            return
        }

        val prevLoginId = AppPrefs.getLoginIdKey(activity) ?: ""
        val logout = data.getQueryParameter("p11") == "true"
        if (loginId.isNotEmpty()) {
            AppPrefs.setLoginIdKey(activity, loginId)
        }
        val changedLogoutId = loginId != prevLoginId
        val observable = saveTokenInLaunchingFromSite.registerDevice(loginId, logout, changedLogoutId)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { onLaunchSaveDone() },
                { logLaunchSaveError(it) }
            )
        addDisposable(observable)
    }

    private fun onLaunchSaveDone() {}

    private fun logLaunchSaveError(error: Throwable) {
        Log.e("saveDeviceApiError", Log.getStackTraceString(error))
    }

    // --- User profile --------------------------------------------------------------------------

    fun checkUserProfile() {
        if (!ConnectivityHelper.isConnected(activity)) return
        val observable = confirmUserProfileUseCase.loadUserProfile()
            .retryWhen { profileRetryHandler(it) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { applyUserProfile(it) },
                { onProfileError(it) }
            )
        addDisposable(observable)
    }

    private fun profileRetryHandler(attempts: Flowable<Throwable>): Publisher<Long> =
        attempts.flatMap(Function<Throwable, Publisher<Long>> { profileRetryDelay(it) })

    private fun profileRetryDelay(it: Throwable): Publisher<Long> =
        if (it.message == "E900" || it !is IOException) Flowable.error(it)
        else Flowable.timer(5000, TimeUnit.MILLISECONDS)

    private fun applyUserProfile(profile: UserProfile) {
        if (profile.gaTrackingId != null) {
            AnalyticsUserParams.setUserParams(
                activity,
                profile.gaTrackingId,
                profile.registered,
                profile.authType,
                profile.point.toString()
            )
        }
        val navigationView = activity.findViewById<NavigationView?>(IdRes.navigationView)
        val pointTextView = activity.findViewById<TextView?>(IdRes.mainToolbarPoint)
        val navHeaderTextView = navigationView?.findViewById<TextView?>(IdRes.nicknameText)
        val nicknameContainer = navigationView?.findViewById<LinearLayout?>(IdRes.nicknameContainer)
        val headerView = navigationView?.getHeaderView(0)

        if (headerView != null && profile.nickname != null) {
            if (profile.nickname!!.isNotEmpty()) {
                navHeaderTextView?.setText(profile.nickname + "さん")
                nicknameContainer?.visibility = View.INVISIBLE
                AppPrefs.setUserCurrentNickName(activity, profile.nickname!!)
            } else {
                navHeaderTextView?.setText(headerView.resources.getString(StringRes.nicknameNotSet))
                navHeaderTextView?.setTypeface(null, Typeface.ITALIC)
                nicknameContainer?.visibility = View.VISIBLE
                AppPrefs.setUserCurrentNickName(activity, "")
            }
        }

        if (profile.point != null) {
            pointTextView?.apply { setText(profile.point.toString()) }
            AppPrefs.setUserCurrentPoint(activity, profile.point!!)
        }
    }

    private fun onProfileError(error: Throwable) {
        Log.e("profileApiError", Log.getStackTraceString(error))
        if (error.message == "E900") {
            activity.logout()
        }
    }

    // --- Version / update check ----------------------------------------------------------------

    fun checkForUpdate() {
        val observable = suggestUpdatingUseCase.checkForUpdate()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { onUpdateCheckResult(it) },
                { onUpdateCheckError(it) }
            )
        addDisposable(observable)
    }

    private fun onUpdateCheckResult(result: Pair<VersionFile, VersionChecker.UpdateType?>) {
        val v = result.first
        when (result.second) {
            VersionChecker.UpdateType.NONE -> setMainProgress(false)
            VersionChecker.UpdateType.SUGGESTION -> showSuggestedUpdateDialog(
                v.notificationMessage,
                v.updateUrl
            )
            VersionChecker.UpdateType.FORCED_UPDATE -> showForcedUpdateDialog(
                v.updateMessage,
                v.updateUrl
            )
            else -> {}
        }
    }

    private fun onUpdateCheckError(error: Throwable) {
        Log.e("error", Log.getStackTraceString(error))
        setMainProgress(false)
    }

    private fun showForcedUpdateDialog(message: String, url: String) {
        OkDialogFragment()
            .setOnPositiveCallback {
                setMainProgress(true)
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                activity.setResult(Viewer.getRequestCode())
                activity.finish()
            }
            .setOnCancelCallback {
                setMainProgress(true)
                activity.setResult(Viewer.getRequestCode())
                activity.finish()
            }
            .withMessage(message)
            .show(activity.supportFragmentManager, "forceUpdatingDialog")
    }

    private fun showSuggestedUpdateDialog(message: String, url: String) {
        ConfirmDialogFragment()
            .setOnPositiveCallback {
                setMainProgress(true)
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                activity.setResult(Viewer.getRequestCode())
                activity.finish()
            }
            .setOnCancelCallback {
                setMainProgress(false)
            }
            .setOnNegativeCallback {
                setMainProgress(false)
            }
            .withMessage(message)
            .show(activity.supportFragmentManager, "suggestingUpdatingDialog")
    }

    // --- Unwatched announce count --------------------------------------------------------------

    fun fetchUnwatchedCount(success: (Int) -> Unit) {
        val observable = announceUseCase.getUnwatchedCount()
            .retryWhen { announceRetryHandler(it) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { notifyUnwatchedCount(success, it) },
                { onAnnounceError(it) }
            )
        addDisposable(observable)
    }

    private fun announceRetryHandler(attempts: Flowable<Throwable>): Publisher<Long> =
        attempts.flatMap(Function<Throwable, Publisher<Long>> { announceRetryDelay(it) })

    private fun announceRetryDelay(it: Throwable): Publisher<Long> =
        if (it.message == "E900" || it !is IOException) Flowable.error(it)
        else Flowable.timer(5000, TimeUnit.MILLISECONDS)

    private fun notifyUnwatchedCount(success: (Int) -> Unit, unwatched: Int) {
        success(unwatched)
    }

    private fun onAnnounceError(error: Throwable) {
        Log.e("announceApiError", Log.getStackTraceString(error))
        if (error.message == "E900") {
            activity.logout()
        }
    }
}
