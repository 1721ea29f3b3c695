package app.random

import java.util.Random

/**
 * Hands out the java.util.Random that a random source draws from.
 */
abstract class RandomSourceBase {
    abstract fun random(): Random
}
