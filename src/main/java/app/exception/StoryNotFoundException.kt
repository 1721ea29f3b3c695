package app.exception

/** The episode asked for is not in the local story table. */
class StoryNotFoundException : Exception()
