/*
 * A copy of one scene's status, tagged with its 1-based scene number.
 */
package app.scene

data class SceneStatusUpdateResult(
    val sceneNumber: Int,
    val sceneStatus: SceneStatus
)
