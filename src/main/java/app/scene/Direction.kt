package app.scene

/**
 * Which way the vertical reader moves: to the next scene (down) or the previous one (up).
 */
enum class Direction {
    NEXT,
    PREVIOUS
}
