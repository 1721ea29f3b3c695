/*
 * label and toString both give the same lowercase name for each constant.
 */
package app.stories

enum class StoryType(val label: String) {
    PAGE("page"),
    COMA("coma");

    override fun toString(): String {
        return when (this) {
            PAGE -> "page"
            COMA -> "coma"
        }
    }
}
