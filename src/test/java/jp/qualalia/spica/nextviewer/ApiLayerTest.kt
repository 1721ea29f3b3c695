/*
 * Checks ProfileRepository.fetchUserProfile against server() under Robolectric. A logged-in token
 * gets its profile back parsed, and an unknown token gets an ApiException that carries the
 * server's code. Each test subscribes, keeps the result in a local var, and then blocks in
 * awaitMain until that var is set.
 */
package jp.qualalia.spica.nextviewer

import errors.ApiException
import jp.qualalia.spica.nextviewer.data.remote.profile.UserProfile
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import profile.ProfileRepository

@RunWith(RobolectricTestRunner::class)
class ApiLayerTest {
    @Before
    fun startServer() {
        // Runs before each test so that one test's login or data changes do not carry over into
        // the next.
        server().reset()
    }

    @Test
    fun profileOfTheLoggedInUserComesBackParsed() {
        logIn()
        var profile: UserProfile? = null
        ProfileRepository(RuntimeEnvironment.getApplication()).fetchUserProfile().subscribe({ profile = it }, { throw it })
        awaitMain { profile }
        assertEquals("はなこ", profile!!.nickname)
        assertEquals(300, profile!!.point)
    }

    @Test
    fun unknownTokenComesBackAsTheServersErrorCode() {
        logIn("token-nobody")
        var error: Throwable? = null
        ProfileRepository(RuntimeEnvironment.getApplication()).fetchUserProfile().subscribe({}, { error = it })
        // awaitMain returns once error is non-null. The cast then requires the failure to be an
        // ApiException, not some other Throwable.
        awaitMain { error }
        assertEquals("E900", (error as ApiException).code)
    }
}
