/*
 * Downloads one file over HTTP GET into a local path and retries a failed attempt. The request URL
 * carries the ticket, file name and obfuid, plus an MD5 checksum built from them.
 * downloadFileWithCallback creates the target file, and on each attempt openGetConnection connects
 * and downloadTo checks free space, peeks at the body for an error marker and streams the rest to
 * disk. Every low-level failure is turned into a DownloadException subtype with a code, and a
 * failed attempt deletes the partial file before the next one starts.
 */
package files

import app.config.FileUtils
import app.config.UrlConfig
import errors.ConnectionException
import errors.DownloadException
import errors.ErrorCodeException
import errors.HttpException
import errors.ResponseCodeException
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.ProtocolException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

open class HttpDownload(
    private val ticket: String,
    private val fileName: String,
    private val obfuid: String
) {
    /**
     * This is the total number of attempts, not extra retries, so at most three GET requests are
     * made.
     */
    private val maxRetries = 3
    /**
     * Used for both the connect timeout and the read timeout.
     */
    private val timeoutMillis = 10000
    private val baseUrl = UrlConfig.getBookCenterUrl()

    private fun openGetConnection(url: String): HttpURLConnection {
        try {
            val conn = createConnection(url)
            conn.requestMethod = "GET"
            conn.connectTimeout = timeoutMillis
            conn.readTimeout = timeoutMillis
            conn.connect()

            // A response code above 400 fails the attempt before any body is read.
            if (conn.responseCode > 400) throw ResponseCodeException(conn.responseCode)
            return conn
        } catch (e: DownloadException) {
            throw e
        } catch (e: ProtocolException) {
            throw ConnectionException("A003", e)
        } catch (e: IOException) {
            throw ConnectionException("A004", e)
        }
    }

    private fun createConnection(url: String): HttpURLConnection {
        try {
            val targetURL = URL(url)
            return targetURL.openConnection() as HttpURLConnection
        } catch (e: MalformedURLException) {
            throw ConnectionException("A001", e)
        } catch (e: IOException) {
            throw ConnectionException("A002", e)
        }
    }

    private fun md5Hex(input: String): String {
        val md5digest: MessageDigest
        try {
            md5digest = MessageDigest.getInstance("MD5")
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException(e)
        }

        md5digest.update(input.toByteArray())

        val digest = md5digest.digest()
        val sb = StringBuilder()

        // %02X pads each byte to two hex digits and the result is lowercased, so byte -1 becomes
        // "ff" and the 16-byte digest becomes 32 characters.
        digest.map { message -> String.format("%02X", message).lowercase() }.forEach {
            sb.append(it)
        }
        return sb.toString()
    }

    private fun downloadTo(
        dlFilePath: String,
        expectedSize: Long,
        writer: StreamWriter?,
        conn: HttpURLConnection,
    ) {
        try {
            val roomDir = dlFilePath.substring(0, dlFilePath.lastIndexOf("/"))

            // && binds tighter than ||. The reported length is checked only when known (not -1),
            // and expectedSize is always checked, so failing either check throws 302.
            if (conn.contentLength != -1 && !FileUtils.hasFreeSpace(
                    roomDir,
                    conn.contentLength.toLong()
                ) || !FileUtils.hasFreeSpace(
                    roomDir,
                    expectedSize
                )
            ) {
                throw ErrorCodeException("302")
            }
        } catch (e: IllegalArgumentException) {
            throw ErrorCodeException("304")
        }

        var inputStream: InputStream? = null
        var out: FileOutputStream? = null
        try {
            inputStream = conn.content as InputStream
            // Only the first 11 bytes are read to look for the error marker. If fewer arrive, the
            // rest of the buffer stays zero, and only firstReadCount bytes are later written to
            // the file.
            var buff = ByteArray(11)
            val firstReadCount = inputStream.read(buff)

            // The server reports failures as text at the start of the body.
            val errMsg = String(buff, Charsets.UTF_8)

            if (errMsg.contains("_ERROR_")) throw HttpException(errMsg)

            out = FileOutputStream(dlFilePath)
            // The writer may put data before the body and again after it, and both go into the
            // file that is measured at the end.
            writer?.writeSize(out)
            if (firstReadCount > 0) out.write(buff, 0, firstReadCount)
            buff = ByteArray(1024)
            var int: Int
            while (inputStream.read(buff).also { int = it } > 0) out.write(buff, 0, int)
            writer?.writeHeader(out)
            out.close()
            val fileSize = File(dlFilePath).length()
            // The on-disk length includes anything the writer added, and an expectedSize of 0 or
            // less skips the exact-match check.
            if (expectedSize > 0 && fileSize != expectedSize) throw ErrorCodeException("303")
            if (fileSize == 0L) throw ErrorCodeException("303")
        } catch (e: SocketException) {
            throw ConnectionException("A006", e)
        } catch (e: SocketTimeoutException) {
            throw ConnectionException("A007", e)
        } catch (e: UnknownHostException) {
            throw ConnectionException("A008", e)
        } catch (e: IOException) {
            throw ConnectionException("A009", e)
        } finally {
            try {
                inputStream?.close()
            } catch (ignored: Exception) {
            }
            try {
                out?.close()
            } catch (ignored: Exception) {
            }
        }
    }

    /**
     * Returns at once if the path already exists, so a file left from an earlier successful call
     * is never fetched again.
     */
    fun downloadFileWithCallback(dlFilePath: String, fileSize: Long, writer: StreamWriter?) {
        val file = File(dlFilePath)
        if (file.exists()) return
        try {
            file.createNewFile()
        } catch (e: IOException) {
            throw ErrorCodeException("301")
        }

        // The checksum is the MD5 hex of a fixed prefix, the ticket, the file name, the obfuid and
        // a fixed suffix, joined in that order.
        val url = StringBuilder(baseUrl)
            .append("?ticket=")
            .append(ticket)
            .append("&fn=")
            .append(fileName)
            .append("&obfuid=")
            .append(obfuid)
            .append("&cs=")
            .append(md5Hex("_CHECKSUM_PREFIX_$ticket$fileName${obfuid}_CHECKSUM_SUFFIX_"))
            .toString()

        for (i in 0 until maxRetries) {
            try {
                downloadTo(dlFilePath, fileSize, writer, openGetConnection(url))
                break
            } catch (e: DownloadException) {
                // The partial file is deleted on every failure, so the next attempt and any later
                // call start from an empty path.
                if (file.exists()) file.delete()
                // Any other DownloadException subtype ends the loop at once. Connection and
                // error-code failures are retried until the third attempt, which rethrows.
                if (e !is ConnectionException && e !is ErrorCodeException) throw e
                if (i + 1 >= maxRetries) throw e
            }
        }
    }

    fun downloadFile(dlFilePath: String, fileSize: Long) {
        downloadFileWithCallback(dlFilePath, fileSize, null)
    }
}
