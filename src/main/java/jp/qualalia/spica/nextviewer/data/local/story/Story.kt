/*
 * Holds one story entry that Jackson fills from snake_case JSON keys through @JsonProperty,
 * alongside unannotated client-side fields such as rank, selection, cart count and download
 * availability. Helper members derive display values from these fields: publisher and tag names
 * joined by single spaces, whether the point price is discounted, and whether the raw sample type
 * string matches the converter's string for JIKKURI.
 */
package jp.qualalia.spica.nextviewer.data.local.story

import app.storage.DownloadState
import app.story3.SampleType
import app.story3.SampleTypeConverters
import com.fasterxml.jackson.annotation.JsonProperty
import jp.qualalia.spica.nextviewer.api.response.DiscountInfo
import jp.qualalia.spica.nextviewer.api.response.PublisherCompany
import jp.qualalia.spica.nextviewer.api.response.SampleInfo
import jp.qualalia.spica.nextviewer.api.response.Tag
import java.io.Serializable

class Story : Serializable {
  @JsonProperty("sample_xid")
  val sampleXid: String? = null

  @JsonProperty("sample_type")
  var sampleType: String? = null

  @JsonProperty("discount_info")
  var discountInfo: DiscountInfo? = null

  @JsonProperty("thumbnail_url")
  var thumbnailUrl: String? = null

  var rank = 0
  var displayNumber: Int? = null
  var formatType: FormatType? = null
  var publishers: Array<PublisherCompany>? = null
  var tags: Array<Tag>? = null

  var isSelected = false
  var cartCount = 0
  var label: String? = ""

  @JsonProperty("wa_id")
  var waId: String? = null

  @JsonProperty("wa_title")
  var waTitle: String? = null

  @JsonProperty("unit_point")
  var unitPoint: Int? = null
  @JsonProperty("point")
  var point: Int? = null
  @JsonProperty("pages")
  var pages: Int? = null
  @JsonProperty("new_arrival")
  var isNewArrival = false
  @JsonProperty("precede_release")
  var isPrecedeRelease = false
  @JsonProperty("wa_no")
  var waNo: Int? = null
  @JsonProperty("sample_available")
  var isSampleAvailable = false
  @JsonProperty("sample_info")
  var sampleInfo: SampleInfo? = null

  @JsonProperty("purchased")
  var isPurchased = false
  @JsonProperty("expired_date")
  var expiredDate: String? = null
  @JsonProperty("purchasable")
  var isPurchasable = false

  @JsonProperty("downloadable")
  var isDownloadable = false

  @JsonProperty("campaign")
  var isCampaign = false
  /**
   * 作品ID(XID)
   * @return 作品ID
   */
  @JsonProperty("xid")
  val xid: String? = ""
  @JsonProperty("description")
  var description: String? = ""
  var availability: DownloadState = DownloadState.NONE

  /**
   * サブタイトルを取得
   * @return サブタイトル
   */
  /**
   * サブタイトルを設定
   * @param subtitle サブタイトル
   */
  var subtitle = ""

  /**
   * 作者を取得
   * @return 作者
   */
  /**
   * 作者を設定
   * @param author 作者
   */
  var author = ""


  /**
   * Builds the text from the parameter, not the publishers field, and a null array gives an empty
   * string. A space is added only once s is non-empty, so names "A" and "B" give "A B".
   */
  fun joinPublisherNames(publishers: Array<PublisherCompany>?): String {
    var s = ""
    if (publishers != null) {
      for (publisher in publishers) {
        if (s.isNotEmpty()) {
          s += " "
        }
        s += publisher!!.publisherName
      }
    }
    return s
  }

  /**
   * Joins tag names with the same rule as joinPublisherNames.
   */
  fun joinTagNames(tags: Array<Tag>?): String {
    var s = ""
    if (tags != null) {
      for (tag in tags) {
        if (s.isNotEmpty()) {
          s += " "
        }
        s += tag.tagName
      }
    }
    return s
  }

  /**
   * True only when unitPoint and point are both set and unitPoint is strictly greater. For
   * example, 500 and 400 give true, while 400 and 400, or a null on either side, give false.
   */
  fun isPointDiscounted(): Boolean {
    val strikethrough = unitPoint
    val discountedPrice: Int? = point
    if (strikethrough != null && discountedPrice != null) {
      if (strikethrough > discountedPrice) return true
    }
    return false
  }

  /**
   * Compares the stored sample_type string with the string the converter produces for JIKKURI.
   */
  val isJikkuriType: Boolean get() = sampleType == SampleTypeConverters.sampleTypeToString(SampleType.JIKKURI)
}
