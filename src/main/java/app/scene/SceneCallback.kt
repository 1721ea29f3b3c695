/*
 * Single-method interface taking a VerticalViewer, so it can be written as a lambda.
 */
package app.scene

fun interface SceneCallback {
    fun accept(sceneFrame: VerticalViewer)
}
