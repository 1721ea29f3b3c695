/*
 * Wraps an input stream and passes the running count of bytes read to onProgress after each array
 * read, winding the count back to the marked position on reset.
 */
package app.stream

import java.io.FilterInputStream
import java.io.InputStream
import kotlin.math.max

/**
 * InputStream wrapper that tracks read progress
 */
class ProgressInputStream(stream: InputStream, private val onProgress: (Long) -> Unit) : FilterInputStream(stream) {
    private var bytesRead = 0L
    private var markPosition = -1L

    override fun mark(readlimit: Int) {
        super.mark(readlimit)
        markPosition = bytesRead
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        val read = super.read(b, off, len)
        // At end of stream read returns -1, and max with 0 keeps that from lowering the total;
        // onProgress is still called.
        bytesRead += max(read, 0)
        onProgress(bytesRead)
        return read
    }

    override fun reset() {
        super.reset()
        bytesRead = markPosition
    }

    override fun skip(n: Long): Long {
        return super.skip(n)
    }
}
