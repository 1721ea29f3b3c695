/*
 * Receiver for a forwarded activity result: request code, result code and optional Intent.
 */
package freebook

import android.content.Intent

interface ActivityResultListener {
    fun onActivityResult2(requestCode: Int, resultCode: Int, data: Intent?)
}
