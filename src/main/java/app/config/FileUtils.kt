package app.config

import android.os.StatFs
import app.bitmapfont.DataFactory
import java.io.File

internal object FileUtils {
    fun fileExists(path: String) = File(path).exists()

    fun allContentFilesExist(contentFileDir: String, headerFilePath: String): Boolean {
        val dataFactory = DataFactory()

        val headerDataFile = File(headerFilePath)

        if (!headerDataFile.exists())
            return false

        // The list of required content files comes from the header's metadata. An empty list makes
        // this return true.
        dataFactory.load(headerDataFile, 1)

        val contentMetaData = dataFactory.index

        val files = contentMetaData.fileInfos

        files.forEach {
            // Each entry is resolved relative to contentFileDir, and the first missing file ends
            // the check.
            val path = "$contentFileDir/${it.fileName}"

            if (!File(path).exists()) {
                return false
            }
        }

        return true
    }

    /**
     * This function returns whether a file of the specified size can be stored on the storage
     * holding the specified path while the used space stays below the given fraction of the
     * total storage space.
     *
     * @param path a String representing a path on the storage to be checked.
     * @param fileSize the size of a file to be checked, measured in bytes.
     * @param threshold the fraction of the total storage space that may be used.
     * @return a boolean value indicating if the used space plus the file size stays below the
     * allowed fraction of the total storage space.
     */
    fun hasFreeSpace(path: String, fileSize: Long, threshold: Float = 1f): Boolean {
        val statFs = StatFs(path)

        // With 100 GB in total and a threshold of 0.9 the limit is 90 GB. If 80 GB is used, a 5 GB
        // file passes and a 15 GB file fails. Landing exactly on the limit also fails.
        val sizeAvailable = statFs.totalBytes.times(threshold)

        val sizeUsed = statFs.totalBytes - statFs.availableBytes

        return sizeAvailable > sizeUsed + fileSize
    }
}
