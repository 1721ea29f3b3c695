/*
 * Exposes the remote version file on the IO scheduler and compares dotted three-part version
 * strings numerically.
 */
package jp.co.brirovia.android.nextviewer.core.data.repository

import errors.RecommendedApiException
import jp.co.brirovia.android.nextviewer.core.data.remote.VersionFile
import jp.co.brirovia.android.nextviewer.core.data.remote.VersionFileRemoteDataSource
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

class VersionFileRepository internal constructor(private val versionFileRemoteDataSource: VersionFileRemoteDataSource) {
    // Compares "major.minor.patch" versions: 1 if version1 is newer, 0 if equal, -1 otherwise.
    @Throws(RecommendedApiException::class)
    fun compareVersions(version1: String, version2: String): Int {
        var major1: Int
        var minor1: Int
        var patch1: Int
        var major2: Int
        var minor2: Int
        var patch2: Int
        // Any parsing failure, such as a non-numeric part or fewer than three parts, surfaces as
        // RecommendedApiException; parts after the third are ignored.
        try {
            val numbers1 = version1
                .split("\\.".toRegex())
                .map { it.toInt() }
            major1 = numbers1[0]
            minor1 = numbers1[1]
            patch1 = numbers1[2]
            val numbers2 = version2
                .split("\\.".toRegex())
                .map { it.toInt() }
            major2 = numbers2[0]
            minor2 = numbers2[1]
            patch2 = numbers2[2]
        } catch (e: Throwable) {
            throw RecommendedApiException()
        }
        // Parts are compared as numbers, one level at a time. For "2.10.0" against "2.9.5" the
        // majors tie, then minor 10 > 9 gives 1, where a plain string comparison would order them
        // the other way.
        if (major1 > major2) {
            return 1
        } else if (major1 == major2) {
            if (minor1 > minor2) {
                return 1
            } else if (minor1 == minor2) {
                if (patch1 > patch2) {
                    return 1
                } else if (patch1 == patch2) {
                    return 0
                }
            }
        }
        return -1
    }

    /**
     * Each read builds a new Observable, and each subscription starts its own request on an IO
     * thread.
     */
    val versionFile: Observable<VersionFile>
        get() = versionFileRemoteDataSource.getVersionFile().subscribeOn(Schedulers.io())
}
