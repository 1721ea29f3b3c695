/*
 * Download states, persisted by ordinal, so reordering entries changes stored meanings.
 */
package app.storage

enum class DownloadState {
    NONE,
    WAITING,
    DOWNLOADING,
    DOWNLOADED,
    DEAD,
    ERROR
}
