package api

/**
 * What an ApiFragment shows while its request runs: nothing, an invisible dialog that keeps taps
 * off the screen, or a spinner.
 */
enum class ApiProgressType {
    NONE, INVISIBLE, SPINNER
}
