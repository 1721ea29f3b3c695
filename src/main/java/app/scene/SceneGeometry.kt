/*
 * Holds a scene's position and size with its image's size, scale and offsets; only x and y can
 * change.
 */
package app.scene

data class SceneGeometry(
    var x: Float = 0.0f,
    var y: Float = 0.0f,
    val width: Float = 0.0f,
    val height: Float = 0.0f,
    val imageWidth: Float = 0.0f,
    val imageHeight: Float = 0.0f,
    val imageScale: Float = 0.0f,
    val imageOffsetX: Float = 0.0f,
    val imageOffsetY: Float = 0.0f
)
