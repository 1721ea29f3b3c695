/*
 * Wraps an output stream and passes the total bytes sent through array writes to onProgress after
 * each write.
 */
package app.stream

import java.io.FilterOutputStream
import java.io.OutputStream

/**
 * OutputStream wrapper that tracks write progress
 */
class ProgressOutputStream(stream: OutputStream, private val onProgress: (Long) -> Unit) : FilterOutputStream(stream) {
    private var bytesWritten = 0L

    override fun write(b: ByteArray, off: Int, len: Int) {
        super.write(b, off, len)
        bytesWritten += len
        onProgress(bytesWritten)
    }
}
