/*
 * Holds one deserialized story response and exposes it through five inner views: user, content,
 * campaign, coupon and discount. Each view reads the private JSON-mapped fields on every access,
 * so it sees whatever deserialization set after it was built. Most getters dereference their
 * section with !!, so callers should check exists(), isLoggedIn or a flag first. The boolean
 * checks return false when their section is null. Purchase checks go through Content, which asks
 * Coupon for the coupon-adjusted price and compares it with the user's point balance.
 */
package jp.qualalia.spica.nextviewer.api.response

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable
import java.util.Date
import kotlin.math.floor

class StoryResponse : Serializable {
    @JsonProperty("res_code")
    var responseCode: String? = null

    @JsonProperty("xid")
    var xId: String? = null
        private set

    @JsonProperty("dl_checkid")
    var dlCheckId: String? = null
        private set

    @JsonProperty("cont_info")
    private var contentsInformation: ContentsInformation? = null

    @JsonProperty("user_info")
    private var userInformation: UserInformation? = null

    @JsonProperty("next_cont_info")
    var nextContInfo: NextContInfo? = null
        private set

    @JsonProperty("coupon_info")
    private var couponInformations: Array<CouponInformation>? = null

    @JsonProperty("campaign_info")
    private var campaignInformation: CampaignInformation? = null

    @JsonProperty("discount_info")
    private var discountInfo: DiscountInfo? = null

    /**
     * Each view is built once with the response and holds no copy of the data, so it never goes
     * stale.
     */
    val user = User()
    val content = Content()
    val campaign = Campaign()
    val coupon = Coupon()
    val discount = Discount()

    inner class User : Serializable {

        // Dereferences userInformation with !!, so it throws when user_info was absent; isLoggedIn
        // and isMember instead yield false.
        val status: Int
            get() = userInformation!!.status

        val point: Int
            get() = userInformation!!.point

        val isLoggedIn: Boolean
            get() = userInformation != null && userInformation!!.status != 0

        val isMember: Boolean
            get() = userInformation != null && userInformation!!.status == 2
    }

    inner class Content : Serializable {

        fun exists(): Boolean {
            return contentsInformation != null
        }

        val waId: Int
            get() = contentsInformation!!.waId

        /**
         * A null text field inside contents comes back as "", but the content section itself must
         * exist.
         */
        val bookTitle: String
            get() = if (contentsInformation!!.bookTitle != null) contentsInformation!!.bookTitle!! else ""

        val publisher: String
            get() = if (contentsInformation!!.publisher != null) contentsInformation!!.publisher!! else ""

        val bookTitleOrg: String
            get() = if (contentsInformation!!.bookTitleOrg != null) contentsInformation!!.bookTitleOrg!! else ""

        val waTitle: String
            get() = if (contentsInformation!!.waTitle != null) contentsInformation!!.waTitle!! else ""

        val waPages: String
            get() = if (contentsInformation!!.waPages != null) contentsInformation!!.waPages!! else ""

        val waNo: Int
            get() = contentsInformation!!.waNo

        val point: Int
            get() = contentsInformation!!.point

        val unitPoint: Int
            get() = contentsInformation!!.unitPoint

        val isPurchased: Boolean
            get() = contentsInformation != null && contentsInformation!!.status == 1

        val isUnlimited: Boolean
            get() = contentsInformation != null && contentsInformation!!.status == 2

        /**
         * Needs both a zero point and the sample flag; a zero-point item without the sample flag
         * is not free.
         */
        val isFree: Boolean
            get() = contentsInformation != null && contentsInformation!!.point == 0 && contentsInformation!!.isSample

        /**
         * -1 selects no coupon, so the full content point is compared with the balance.
         */
        val isPurchasable: Boolean
            get() = this.isPurchasable(-1)

        /**
         * The price first goes through getConsumedPoint; then the item must not be purchased and
         * the balance must cover that price. For example, a balance of 8 against point 10 with a
         * 25% type-3 coupon gives a price of 8, so it is purchasable. Both user_info and cont_info
         * must be present.
         */
        fun isPurchasable(selectedCouponIndex: Int): Boolean {
            val point = coupon.getConsumedPoint(selectedCouponIndex, content.point)
            return !isPurchased && userInformation!!.point >= point
        }
    }

    inner class Campaign : Serializable {
        /**
         * True only when a campaign exists and its target equals the value passed in.
         */
        fun exists(target: Int): Boolean {
            return campaignInformation != null && campaignInformation!!.target == target
        }

        val message: String
            get() = if (campaignInformation!!.message != null) campaignInformation!!.message!! else ""
    }

    inner class Discount : Serializable {

        fun exists(): Boolean {
            return discountInfo != null
        }

        /**
         * Treats the stored timestamp as seconds and scales it by 1000 to the milliseconds that
         * Date expects; it throws if discount_info or its timestamp is null.
         */
        val startDateTime: Date
            get() = Date(discountInfo!!.startDateTimestamp!! * 1000L)

        val endDateTime: Date
            get() = Date(discountInfo!!.endDateTimestamp!! * 1000L)

    }

    inner class Coupon : Serializable {

        fun exists(): Boolean {
            return this@StoryResponse.couponInformations != null && this@StoryResponse.couponInformations!!.size != 0
        }

        fun count(): Int {
            return if (exists()) this@StoryResponse.couponInformations!!.size else 0
        }

        /**
         * The index must lie in 0 until count(); these getters do no bounds or null check of their
         * own.
         */
        fun getId(index: Int): String {
            return this@StoryResponse.couponInformations!![index].couponId.toString()
        }

        fun getType(index: Int): Int {
            return this@StoryResponse.couponInformations!![index].type
        }

        fun getRate(index: Int): Int {
            return this@StoryResponse.couponInformations!![index].rate
        }

        fun getReduceValue(index: Int): Int {
            return this@StoryResponse.couponInformations!![index].reduceValue
        }

        /**
         * Type 3 takes a percentage off and rounds the discount down: rate 25 on point 10 gives
         * floor(2.5) = 2, so 8 is consumed. Type 4 subtracts a fixed amount and clamps at zero:
         * reduceValue 50 on point 30 gives 0. A negative index, or any other type, returns point
         * unchanged.
         */
        fun getConsumedPoint(couponIndex: Int, point: Int): Int {
            var consumedPoint = point
            if (couponIndex >= 0) {
                val coupon = this@StoryResponse.couponInformations!![couponIndex]
                if (coupon.type == 3) {
                    // 割引
                    val rate = getRate(couponIndex)
                    val reduced = floor(rate / 100f * point)
                    consumedPoint = (point - reduced).toInt()
                } else if (coupon.type == 4) {
                    consumedPoint = point - getReduceValue(couponIndex)
                    if (consumedPoint < 0) {
                        consumedPoint = 0
                    }
                }
            }
            return consumedPoint
        }

        /**
         * Integer arithmetic truncates the result: point 55 at rate 10 gives 550 / 100 = 5.
         */
        fun getBackPoint(index: Int, point: Int): Int {
            val coupon = this@StoryResponse.couponInformations!![index]
            return point * coupon.rate / 100
        }

        fun getPeriodMessage(index: Int): String {
            val coupon = this@StoryResponse.couponInformations!![index]
            return if (coupon.periodMessage != null) coupon.periodMessage!! else ""
        }

        fun getLabel(index: Int): String {
            // The safe call turns a missing coupon array into "", but an index out of range still
            // throws.
            val information: CouponInformation? = this@StoryResponse.couponInformations?.get(index)
            return if (information != null && information.label != null) information.label!! else ""
        }

        /**
         * Type 4 shows the fixed reduction, type 3 the percent off, and any other type a percent
         * back; the remaining count is useMax minus useCount. For example, type 4 with reduceValue
         * 50, useMax 5 and useCount 2 gives "50ポイントOFF / 残り3回".
         */
        fun getListLabel(index: Int): String {
            var label: String
            val coupon = this@StoryResponse.couponInformations!![index]
            label = if (coupon.type == 4) {
                coupon.reduceValue.toString() + "ポイントOFF"
            } else {
                coupon.rate.toString() + "%" + (if (coupon.type == 3) "OFF" else "ポイントバック")
            }

            val remained = (coupon.useMax - coupon.useCount).toString()
            label = label + " / 残り" + remained + "回"

            return label
        }
    }
}
