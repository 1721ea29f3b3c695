package app.scene

/**
 * Single-method callback that is handed a VerticalViewer.
 */
interface SceneCallback {
    fun accept(sceneFrame: VerticalViewer)
}
