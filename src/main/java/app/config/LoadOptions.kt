package app.config

/** How a scene is decoded for a texture: its pixel format and the longest side allowed. */
class LoadOptions {
    enum class PixelFormat { RGB565, ARGB8888 }

    @JvmField
    var pixelFormat: PixelFormat = PixelFormat.ARGB8888
    var maxSize: Int = 0
}
