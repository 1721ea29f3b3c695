package app.data.repository

import android.util.Log
import jp.qualalia.spica.nextviewer.data.remote.profile.UserProfile
import o3.o_2
import o3.s_2
import profile.ProfileRepository

class UserProfileRepository(
    private val userProfileRemoteDataSource: ProfileRepository,
    private val userProfileLocalDataSource: app.storage.UserProfileRepository
) {
    /**
     * The local profile is read only after the remote fetch fails.
     */
    fun getUserProfile(): o_2<UserProfile> {
        return userProfileRemoteDataSource.fetchUserProfile()
            .o { fallbackToLocalProfile(this, it) }
            .s(m4.a_2.b())
    }

    private fun fallbackToLocalProfile(
        repository: UserProfileRepository,
        throwable: Throwable
    ): s_2<UserProfile> {
        // The remote error is logged under the tag "error" before the local answer is used.
        Log.e("error", Log.getStackTraceString(throwable))
        return repository.userProfileLocalDataSource.fetchUserProfile()
    }
}
