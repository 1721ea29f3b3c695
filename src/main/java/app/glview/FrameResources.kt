package app.glview

import app.render.TexturePair

/**
 * Releases resources owned by the given [TexturePair].
 *
 * Resets all sprites and empties the loupe resources.
 *
 * @param frameResources The pair of sprites to release.
 */
fun releaseFrameResources(frameResources: TexturePair) {
    with(frameResources) {
        disposeResources()
    }
}

/**
 * Extension to clean up texture resources.
 */
private fun TexturePair.disposeResources() {
    // Each sprite is reset in place, so the objects in the pair are kept.
    slots.forEach {
        it.reset()
    }

    // Loupe sprites are dropped by replacing the array, not reset one by one.
    extraSlots = emptyArray()
}
