package app.request

import android.graphics.Bitmap

/**
 * Receives the pixels of the next frame a render view draws after requestCapture (the
 * prevent-peeping pattern is shown over it).
 */
fun interface CaptureCallback {
    fun onCaptured(image: Bitmap)
}
