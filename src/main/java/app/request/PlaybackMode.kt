/*
 * Lists the playback modes: none, streaming, download and sample.
 */
package app.request

enum class PlaybackMode {
    NONE,
    STREAMING,
    DOWNLOAD,
    SAMPLE,
}
