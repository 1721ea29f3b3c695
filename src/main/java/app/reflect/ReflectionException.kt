package app.reflect

// Checked exception wrapping an IllegalAccessException
class ReflectionException(cause: IllegalAccessException) : Exception(cause)
