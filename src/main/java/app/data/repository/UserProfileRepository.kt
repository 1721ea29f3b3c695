package app.data.repository

import android.util.Log
import jp.qualalia.spica.nextviewer.data.remote.profile.UserProfile
import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.schedulers.Schedulers
import profile.ProfileRepository

class UserProfileRepository(
    private val userProfileRemoteDataSource: ProfileRepository,
    private val userProfileLocalDataSource: app.storage.UserProfileRepository
) {
    /**
     * The local profile is read only after the remote fetch fails.
     */
    fun getUserProfile(): Single<UserProfile> {
        return userProfileRemoteDataSource.fetchUserProfile()
            .onErrorResumeNext { it: Throwable -> fallbackToLocalProfile(this, it) }
            .subscribeOn(Schedulers.io())
    }

    private fun fallbackToLocalProfile(
        repository: UserProfileRepository,
        throwable: Throwable
    ): SingleSource<UserProfile> {
        // The remote error is logged under the tag "error" before the local answer is used.
        Log.e("error", Log.getStackTraceString(throwable))
        return repository.userProfileLocalDataSource.fetchUserProfile()
    }
}
