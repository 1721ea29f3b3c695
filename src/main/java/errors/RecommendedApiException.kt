package errors

/** A version in the version file that can't be compared ("major.minor.patch" expected). */
class RecommendedApiException : Exception()
