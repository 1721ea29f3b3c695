package app.stream

import java.io.InputStream
import java.util.zip.GZIPInputStream
import java.util.zip.InflaterInputStream

/**
 * Utility for decoding compressed streams.
 */
object StreamDecoder {

    /**
     * Default for unknown encodings throws, so decode fails instead of returning undecoded bytes.
     */
    private val DEFAULT_UNSUPPORTED_HANDLER: (source: InputStream, encoding: String) -> InputStream =
        { _, encoding ->
            throw UnsupportedOperationException(
                "Decoding $encoding is not supported. Expected one of gzip, deflate, identity."
            )
        }

    /**
     * Decodes [stream] with each of [encodings], such as "gzip" or "deflate".
     *
     * When nested encodings are present, they are decoded in the order they appear (from left to right).
     */
    fun decode(
        stream: InputStream,
        encodings: Iterable<String>,
        unsupported: (InputStream, String) -> InputStream = DEFAULT_UNSUPPORTED_HANDLER
    ): InputStream {
        // With no encodings the original stream is returned unchanged. Each step wraps the
        // previous result, e.g. ["deflate", "gzip"] yields
        // GZIPInputStream(InflaterInputStream(stream)).
        var result = stream
        for (encoding in encodings) {
            result = decodeSingle(result, encoding, unsupported)
        }
        return result
    }

    fun decodeSingle(
        stream: InputStream,
        encoding: String,
        unsupported: (InputStream, String) -> InputStream = DEFAULT_UNSUPPORTED_HANDLER
    ): InputStream {
        // Only surrounding whitespace is trimmed and matching is case-sensitive, so "GZIP" goes to
        // unsupported, which receives the untrimmed encoding.
        return when (encoding.trim()) {
            "gzip" -> GZIPInputStream(stream)
            "deflate" -> InflaterInputStream(stream)
            "identity", "chunked", "" -> stream
            else -> unsupported(stream, encoding)
        }
    }
}
