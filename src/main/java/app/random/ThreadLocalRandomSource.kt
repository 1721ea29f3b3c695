/*
 * Supplies the calling thread's ThreadLocalRandom as the Random source.
 */
package app.random

import java.util.Random
import java.util.concurrent.ThreadLocalRandom

class ThreadLocalRandomSource : RandomSourceBase() {
    override fun random(): Random {
        return ThreadLocalRandom.current()
    }
}
