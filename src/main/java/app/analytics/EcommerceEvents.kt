/*
 * Builds Firebase ecommerce event bundles for books and recommended items and logs them through
 * AnalyticsTracker. A book bundle is built either from a Book plus DeepLinkParams or from a
 * ViewerState. Either way it is then logged at once, or stored as the pending bundle until
 * logPendingEvent sends it. No book bundle is built without a deep-link xid and a numeric book id.
 * Recommendation events need neither.
 */
package app.analytics

import android.os.Bundle
import app.deeplink.DeepLinkParams
import app.deeplink.RecommendedItemModel
import app.deeplink.ViewerState
import com.google.firebase.analytics.FirebaseAnalytics
import jp.qualalia.spica.nextviewer.api.response.Book
import jp.qualalia.spica.nextviewer.api.response.StoryResponse

class EcommerceEvents {

  companion object {
    /**
     * Lives in the companion, so it is shared by every EcommerceEvents instance. It holds at most
     * one bundle, and each successful startPendingBundle replaces the previous one.
     */
    private var pendingBundle: Bundle? = null
  }

  enum class EcommerceEventName(val eventName: String) {
    VIEW_ITEM("view_item"),
    BEGIN_CHECKOUT("begin_checkout"),
    PURCHASE("purchase"),
    VIEW_ITEM_LIST("view_item_list"),
    SELECT_ITEM("select_item")
  }

  /**
   * Returns null when xid is missing or bookId is not numeric. A null or negative couponNumber
   * means no coupon: an empty coupon name, a discount of 0, and the full content point as the
   * value. With a coupon, if getConsumedPoint returns 70 for a content point of 100, the value and
   * price are 70 and the discount is 30.
   */
  private fun buildBundle(book: Book, storyResponse: StoryResponse, linkParams: DeepLinkParams?, mode: String?, couponNumber: Int?): Bundle? {
    val gaId = linkParams?.xid ?: return null
    val bookId = book.bookId?.toIntOrNull() ?: return null
    return buildBundle(
      bookId = bookId,
      bookName = storyResponse.content.bookTitleOrg,
      publisher = storyResponse.content.publisher,
      mode = mode,
      couponName = couponNumber?.takeIf { it >= 0 }?.let { storyResponse.coupon.getLabel(it) } ?: "",
      couponPoint = couponNumber?.takeIf { it >= 0 }?.let { storyResponse.content.point - storyResponse.coupon.getConsumedPoint(it, storyResponse.content.point) } ?: 0,
      status = storyResponse.user.status,
      waId = storyResponse.content.waId,
      point = couponNumber?.takeIf { it >= 0 }?.let { storyResponse.coupon.getConsumedPoint(it, storyResponse.content.point) } ?: storyResponse.content.point,
      gaId = gaId
    )
  }

  /**
   * Works like the Book overload, except that the book id is parsed from title and deviceToken is
   * passed as the mode.
   */
  private fun buildBundle(qualaliaParam: ViewerState, storyResponse: StoryResponse, couponNumber: Int?): Bundle? {
    val gaId = qualaliaParam.linkParams?.xid ?: return null
    val bookId = qualaliaParam.title.toIntOrNull() ?: return null
    return buildBundle(
      bookId = bookId,
      bookName = storyResponse.content.bookTitleOrg,
      publisher = storyResponse.content.publisher,
      mode = qualaliaParam.deviceToken,
      couponName = couponNumber?.takeIf { it >= 0 }?.let { storyResponse.coupon.getLabel(it) } ?: "",
      couponPoint = couponNumber?.takeIf { it >= 0 }?.let { storyResponse.content.point - storyResponse.coupon.getConsumedPoint(it, storyResponse.content.point) } ?: 0,
      status = storyResponse.user.status,
      waId = storyResponse.content.waId,
      point = couponNumber?.takeIf { it >= 0 }?.let { storyResponse.coupon.getConsumedPoint(it, storyResponse.content.point) } ?: storyResponse.content.point,
      gaId = gaId
    )
  }

  /**
   * The transaction id joins bookId, gaId and waId, with waId zero-padded to three digits. For
   * example, 12, "abc" and 5 give "12-abc-005". A waId above 999 is printed in full.
   */
  private fun buildBundle(
    bookId: Int,
    bookName: String,
    publisher: String,
    mode: String?,
    couponName: String,
    couponPoint: Int,
    status: Int,
    waId: Int,
    point: Int,
    gaId: String
  ): Bundle {
    return Bundle().apply {
      putString(FirebaseAnalytics.Param.CURRENCY, "JPY")
      putDouble(FirebaseAnalytics.Param.VALUE, point.toDouble())
      putString(FirebaseAnalytics.Param.COUPON, couponName)
      putString(FirebaseAnalytics.Param.TRANSACTION_ID, String.format("%s-%s-%03d", bookId, gaId, waId))
      // The single item in ITEMS repeats the paid point amount as its price and the coupon saving
      // as its discount. Its quantity is fixed at 1, and the user status and waId go into the
      // custom dimension1 and dimension2 keys.
      val bundle = Bundle().apply {
        putString(FirebaseAnalytics.Param.ITEM_ID, bookId.toString())
        putString(FirebaseAnalytics.Param.ITEM_NAME, bookName)
        putString(FirebaseAnalytics.Param.ITEM_BRAND, publisher)
        putString(FirebaseAnalytics.Param.ITEM_VARIANT, itemVariant(mode))
        putDouble(FirebaseAnalytics.Param.PRICE, point.toDouble())
        putDouble(FirebaseAnalytics.Param.DISCOUNT, couponPoint.toDouble())
        putLong(FirebaseAnalytics.Param.QUANTITY, 1)
        putString("dimension1", status.toString())
        putString("dimension2", waId.toString())
      }
      putParcelableArray(FirebaseAnalytics.Param.ITEMS, arrayOf(bundle))
    }
  }

  // Mode "2" is reported as "pv", any other mode as "fv"
  private fun itemVariant(mode: String?): String {
    return when (mode) {
      "1" -> "fv"
      "2" -> "pv"
      else -> "fv"
    }
  }

  /**
   * Reads and clears the pending bundle in one step, so a stored bundle is logged at most once.
   */
  private fun clearPendingBundle(): Bundle? {
    val bundle = pendingBundle
    pendingBundle = null
    return bundle
  }

  private fun setPendingBundle(bundle: Bundle) {
    pendingBundle = bundle
  }

  /**
   * If buildBundle returns null, the earlier pending bundle is kept rather than cleared.
   */
  fun startPendingBundle(book: Book, storyResponse: StoryResponse, gaUserParam: DeepLinkParams?, mode: String?, couponNumber: Int?) {
    val bundle = buildBundle(book, storyResponse, gaUserParam, mode, couponNumber) ?: return
    setPendingBundle(bundle)
  }

  fun startPendingBundle(qualaliaParam: ViewerState, storyResponse: StoryResponse, couponNumber: Int?) {
    val bundle = buildBundle(qualaliaParam, storyResponse, couponNumber) ?: return
    setPendingBundle(bundle)
  }

  /**
   * Logs immediately without touching the pending bundle; nothing is logged when no bundle can be
   * built.
   */
  fun logBookEvent(eventName: EcommerceEventName, book: Book, storyResponse: StoryResponse, gaUserParam: DeepLinkParams?, mode: String, couponNumber: Int? = null) {
    val bundle = buildBundle(book, storyResponse, gaUserParam, mode, couponNumber) ?: return
    AnalyticsTracker().logEvent(eventName.eventName, bundle)
  }

  fun logQualaliaEvent(eventName: EcommerceEventName, qualaliaParam: ViewerState, storyResponse: StoryResponse, couponNumber: Int? = null) {
    val bundle = buildBundle(qualaliaParam, storyResponse, couponNumber) ?: return
    AnalyticsTracker().logEvent(eventName.eventName, bundle)
  }

  /**
   * Does nothing when no bundle is pending, including when one has already been sent.
   */
  fun logPendingEvent(eventName: EcommerceEventName) {
    val bundle = clearPendingBundle() ?: return
    AnalyticsTracker().logEvent(eventName.eventName, bundle)
  }

  /**
   * Unlike the book events, this needs no xid or book id, and the single item carries only its
   * content id and title.
   */
  fun logRecommendItem(eventName: EcommerceEventName, item: RecommendedItemModel) {
    AnalyticsTracker().logEvent(eventName.eventName, Bundle().apply {
      putString(FirebaseAnalytics.Param.ITEM_LIST_ID, "viewer_recommend")
      putString(FirebaseAnalytics.Param.ITEM_LIST_NAME, "Viewer Recommend")
      putParcelableArray(
        FirebaseAnalytics.Param.ITEMS,
        arrayOf(Bundle().apply {
          putString(FirebaseAnalytics.Param.ITEM_ID, item.contentId)
          putString(FirebaseAnalytics.Param.ITEM_NAME, item.title)
        })
      )
    })
  }

  /**
   * Each item becomes one entry in ITEMS, in array order. An empty array still logs the event,
   * with an empty ITEMS array.
   */
  fun logRecommendItems(eventName: EcommerceEventName, items: Array<RecommendedItemModel>) {
    AnalyticsTracker().logEvent(eventName.eventName, Bundle().apply {
      putString(FirebaseAnalytics.Param.ITEM_LIST_ID, "viewer_recommend")
      putString(FirebaseAnalytics.Param.ITEM_LIST_NAME, "Viewer Recommend")
      putParcelableArray(
        FirebaseAnalytics.Param.ITEMS,
        items.map { Bundle().apply {
          putString(FirebaseAnalytics.Param.ITEM_ID, it.contentId)
          putString(FirebaseAnalytics.Param.ITEM_NAME, it.title)
        }}.toTypedArray()
      )
    })
  }
}
