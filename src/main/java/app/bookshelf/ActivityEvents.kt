package app.bookshelf

import android.content.Intent

interface ActivityEvents {
    /**
     * A layout resource ID, or null if there is none.
     */
    fun getLayoutId(): Int?

    fun onResume2()

    /**
     * data may be null when a result carries no Intent.
     */
    fun onActivityResult3(requestCode: Int, resultCode: Int, data: Intent?)

    fun onBackPressed2()
}
