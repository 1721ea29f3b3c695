/*
 * Applies the saved reading position to the content manager, clamped to the index, then hands over
 * straight away to DownloadProgressFragment without a screen of its own.
 */
package app.comic.reader

import android.os.Bundle
import app.bookmark.ReadingPositionEntry
import app.bookmark.BookmarkStoreProvider

class RestorePositionFragment : BaseViewerFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When detached, it returns without handing over.
        val viewer = getViewer() ?: return

        viewer.contentManager?.apply {
            // Defaults are scene 1, step 0; they stay when no bookmark is found.
            setVersion(1)
            setCount(0)
            val contentId = uniqueID
            val bookmark: ReadingPositionEntry? = BookmarkStoreProvider.getInstance().find(viewer, contentId)
            if (bookmark != null) {
                val rawScene = bookmark.sceneNo
                val rawStep = bookmark.stepNo
                // totalScenes falls back to 1 when the index is missing. A scene below 1 keeps 1
                // and 0. A scene past the end uses the last scene with step 0, so with 10 scenes,
                // scene 12 step 5 gives 10 and 0. Otherwise both are kept, so scene 3 step 5 stays
                // 3 and 5.
                val totalScenes = viewer.dataFactory?.getIndex()?.depth ?: 1
                var scene = 1
                var step = 0
                if (rawScene >= 1) {
                    if (rawScene > totalScenes) {
                        scene = totalScenes
                    } else {
                        scene = rawScene
                        step = rawStep
                    }
                }
                setVersion(scene)
                setCount(step)
            }
        }
        viewer.replaceStateFragment(DownloadProgressFragment.create())
    }

    companion object {
        fun create(): RestorePositionFragment = RestorePositionFragment()
    }
}
