package app.exception

/** The episode is in the local story table, but its files are not on this device. */
class StoryNotDownloadedException : Exception()
