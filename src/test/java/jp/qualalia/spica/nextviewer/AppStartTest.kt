package jp.qualalia.spica.nextviewer

import org.robolectric.RuntimeEnvironment
import com.google.firebase.FirebaseApp
import com.squareup.picasso.Picasso
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun appFromManifestRunsItsInitializers() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is App)
        // ServiceInitializer started the default FirebaseApp from the google_* resources
        assertEquals("nextviewer-stand-in", FirebaseApp.getInstance().options.projectId)
        // AppInitializer set up the Picasso instance that the lists load thumbnails with
        assertNotNull(Picasso.get())
    }
}
