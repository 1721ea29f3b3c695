/*
 * Nullable counts and flags for one content format of a Book, held by Book.page or Book.coma;
 * absent keys leave fields null.
 */
package jp.qualalia.spica.nextviewer.api.response

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

/**
 * マンガの中身のデータ構造
 */
class BookDetail : Serializable {
    @JsonProperty("available_number")
    var availableNumber: Int? = null

    @JsonProperty("completed")
    var completed: Boolean? = null

    @JsonProperty("contains_new_arrival")
    var containsNewArrival: Boolean? = null

    @JsonProperty("purchase_number")
    var purchaseNumber: Int? = null
}
