/*
 * Lists the story actions; toString maps each one to a lowercase snake_case name, and DEFAULT to
 * an empty string.
 */
package app.stories

enum class StoryAction() {
    DEFAULT,
    READ,
    PURCHASE,
    PURCHASED,
    DOWNLOAD,
    REMOVE,
    SAMPLE,
    PAGE_MOVE,
    CAROUSEL_MOVE,
    UPDATE_PAGE_STORY,
    /**
     * The fragment posts these by ordinal, so reordering the constants changes the numbers that
     * are posted.
     */
    DETAIL_CAROUSEL_MOVE;

    override fun toString(): String {
        return when(this) {
            DEFAULT -> ""
            READ -> "read"
            PURCHASE -> "purchase"
            PURCHASED -> "purchased"
            DOWNLOAD -> "download"
            REMOVE -> "remove"
            SAMPLE -> "sample"
            PAGE_MOVE -> "page_move"
            CAROUSEL_MOVE -> "carousel_move"
            UPDATE_PAGE_STORY -> "update_page_story"
            DETAIL_CAROUSEL_MOVE -> "detail_carousel_move"
        }
    }
}
