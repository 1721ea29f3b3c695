/*
 * Kinds of overlay entry that SceneFrameLoader puts on a scene.
 */
package app.scene

enum class OverlayType {
    NONE,
    NORMAL,
    OTHER_FRAME
}
