/*
 * Serializable value holding a download ticket type with an optional coupon and check id, compared
 * by content.
 */
package story

import java.io.Serializable

class StoryDownloadTicketParam(
        val type: DownloadTicketDialog.DownloadTicketType,
        val coupon: String? = null,
        val checkId: String? = null): Serializable {
    /**
     * Combines the three fields with a multiplier of 31, counting a null coupon or check id as 0,
     * so equal objects get equal hashes.
     */
    override fun hashCode(): Int {
        var result = type.hashCode()
        result = 31 * result + (coupon?.hashCode() ?: 0)
        result = 31 * result + (checkId?.hashCode() ?: 0)
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Requires exactly the same class, so a subclass instance never compares equal.
        if (javaClass != other?.javaClass) return false

        other as StoryDownloadTicketParam

        if (type != other.type) return false
        if (coupon != other.coupon) return false
        if (checkId != other.checkId) return false

        return true
    }

    override fun toString(): String {
        return "StoryDownloadTicketApiParam(" +
                "type=$type, " +
                "coupon=$coupon, " +
                "checkId=$checkId)"
    }

}
