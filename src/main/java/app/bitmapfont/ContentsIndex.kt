/*
 * Maps scene numbers to catalog entries and their attached contents. Assigning fileInfos fills a
 * name-keyed map, and scene lookups find an entry by range, then read its contents through that
 * map. Contents can only be attached after fileInfos is set.
 */
package app.bitmapfont

import java.io.Serializable

class ContentsIndex : Serializable {
    var label: String? = null

    var version: String? = null
    var width: Int = 0
    var height: Int = 0
    var depth: Int = 0
    var offset: Int = 0

    var flags: Int = 0
    var payload: ByteArray? = null

    var timestamp: Long = 0
    var magic: ByteArray = ByteArray(4)

    var checksum: ByteArray = ByteArray(16)

    private val fileInfoByName = LinkedHashMap<String, CatalogEntry>()

    private fun contentsByFileName(fileName: String): ContentsData? {
        return fileInfoByName[fileName]?.contents
    }

    fun contentsForScene(sceneNo: Int): ContentsData? {
        val fileName = fileNameForScene(sceneNo)
        return fileName?.let { contentsByFileName(it) }
    }

    fun fileInfoForScene(sceneNo: Int): CatalogEntry? {
        // Ranges are inclusive, and the first match in list order wins: with entries 1..10 and
        // 5..20, scene 7 returns the first.
        return fileInfos.firstOrNull { it.firstScene <= sceneNo && it.lastScene >= sceneNo }
    }

    fun fileNameForScene(sceneNo: Int): String? {
        return fileInfoForScene(sceneNo)?.fileName
    }

    fun totalSize():  Long {
        // Each Int size is widened before summing, so large totals don't overflow; an empty list
        // gives 0.
        return fileInfos.map { it.size.toLong() }.sum()
    }

    // Assigning also indexes each entry by its file name.
    var fileInfos: List<CatalogEntry> = emptyList()
        set(value) {
            field = value
            // With duplicate file names, the later entry replaces the earlier one in the map.
            field.forEach { fileInfoByName[it.fileName] = it }
        }

    fun attachContents(fileName: String, contentsData: ContentsData) {
        // A name not in the map is ignored without error.
        fileInfoByName[fileName]?.contents = contentsData
    }

    fun fileInfoByName(fileName: String): CatalogEntry? {
        return fileInfoByName[fileName]
    }
    companion object {}
}
