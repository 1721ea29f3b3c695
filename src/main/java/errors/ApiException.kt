package errors

/** An API call answered with an error code (res_code), which is the message, e.g. "E900". */
class ApiException(val code: String) : Exception(code)
