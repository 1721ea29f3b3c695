package app.request

/**
 * The OpenGL ES version a reader draws with. ViewerFragment picks it from the device's
 * reqGlEsVersion, and RendererFactory takes GlRenderer2 for VERSION_2_0 and GlRenderer otherwise.
 */
enum class EsVersion {
    VERSION_1_0,
    VERSION_1_1,
    VERSION_2_0,
}
