package app.scene

/**
 * Told when the current scene has changed and settled, and when a fling reaches the last scene.
 */
interface PlaybackListener {
    fun onCurrentSceneSettled()

    fun onReachedEnd()
}
