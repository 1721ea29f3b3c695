package errors

/** A version string that can't be compared (fewer than three numeric parts). */
class RecommendedApiException : Exception()
