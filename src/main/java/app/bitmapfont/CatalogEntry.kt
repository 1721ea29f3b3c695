package app.bitmapfont

import java.io.Serializable

/**
 * One content file named in the header: its size in bytes and the scenes it holds, from
 * firstScene to level (lastScene); index is its first scene. contents is set once the file is read.
 */
class CatalogEntry(
    val fileName: String,
    val size: Int,
    val index: Int,
    val firstScene: Int,
    var level: Int,
) : Serializable {
    var contents: ContentsData? = null

    val lastScene: Int
        get() = level
}
