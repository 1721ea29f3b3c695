package app.scene

/**
 * Notified when playback starts and again when it stops.
 */
interface PlaybackListener {
    fun onStart()

    fun onStop()
}
