package errors

/** A download ticket was asked for without the episode's xid. */
class EmptyXIdException : Exception()
