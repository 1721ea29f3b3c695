/*
 * Lists the custom click and popup events as a sealed hierarchy. Each subtype fixes its Firebase
 * event name and may carry the book and wa ids that CustomEventLogger turns into parameters.
 */
package app.analytics

sealed class CustomEventType(val eventName: String, val bookId: Int? = null, val waId: Int? = null) {
    /**
     * waId is fixed at 1 here, so whether this event gets parameters depends only on bookId being
     * non-null.
     */
    class ClickReadFreeChapter(bookId: Int?) :
        CustomEventType("app_ev_click_read_free_chapter", bookId, 1)

    class ClickReadNextChapter(bookId: Int?, waId: Int?) :
        CustomEventType("app_ev_click_read_next_chapter", bookId, waId)

    /**
     * These objects pass no ids, so CustomEventLogger logs their events with no parameters.
     */
    object ClickGoToMk : CustomEventType("app_ev_click_go_to_mk")
    object ClickLogout : CustomEventType("app_ev_click_logout")
    object ClickGoToWebsite : CustomEventType("app_ev_click_go_to_website")
    class ClickRead(bookId: Int?, waId: Int?) :
        CustomEventType("app_ev_click_read", bookId, waId)

    class ClickReadActually(bookId: Int?, waId: Int?) :
        CustomEventType("app_ev_click_read_actually", bookId, waId)

    class ClickReadNormal(bookId: Int?, waId: Int?) :
        CustomEventType("app_ev_click_read_normal", bookId, waId)

    class ClickReadJikkuri(bookId: Int?, waId: Int?) :
        CustomEventType("app_ev_click_read_jikkuri", bookId, waId)

    class ClickReadSample(bookId: Int?, waId: Int?) :
        CustomEventType("app_ev_click_read_sample", bookId, waId)

    class ClickReadMore(bookId: Int?, waId: Int?) :
        CustomEventType("app_ev_click_read_more", bookId, waId)

    class PopupReadMore(bookId: Int?, waId: Int?) :
        CustomEventType("app_ev_popup_read_more", bookId, waId)
}
