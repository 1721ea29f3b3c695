package app.bookshelf

import android.content.Intent

interface ActivityEvents {
    /**
     * The user's current points, or null when they are not known.
     */
    fun getLayoutId(): Int?

    fun onResume2()

    /**
     * data may be null when a result carries no Intent.
     */
    fun onActivityResult3(requestCode: Int, resultCode: Int, data: Intent?)

    fun onBackPressed2()
}
