/*
 * Builds a UserProfile from the nickname and point stored in AppPrefs and emits it as a Single.
 * Single.create runs the block per subscription, so each subscriber reads current values.
 */
package app.storage

import android.content.Context
import app.config.AppPrefs
import jp.qualalia.spica.nextviewer.data.remote.profile.UserProfile
import io.reactivex.Single

/**
 * リポジトリ（設計境界）: ユーザーのプロフィール（ニックネーム/ポイント等）取得を担う。
 *
 * 接続先
 * - 端末内設定: `AppPrefs`
 */
class UserProfileRepository(private val context: Context) {

    /**
     * ユーザーのプロフィールを取得して返却
     */
    fun fetchUserProfile(): Single<UserProfile> = Single.create { observe ->
            val user = UserProfile()
            user.nickname = AppPrefs.getUserCurrentNickName(context)
            user.point = AppPrefs.getUserCurrentPoint(context)

            observe.onSuccess(user)
        }
}
