/*
 * Per-scene state kept by SceneFrameLoader, whose defaults describe a dummy scene whose data has
 * not loaded.
 */
package app.scene

data class SceneStatus(
    var isDummy: Boolean = true,
    var invisible: Boolean = false,
    var melted: Boolean = false,
    var overlays: Array<Overlay> = arrayOf(),
    var isSceneImageSizeCached: Boolean = false,
    var cachedSceneImageWidth: Float = 0.0f,
    var cachedSceneImageHeight: Float = 0.0f
)
