/*
 * Holds the parsed version-check JSON as an immutable value. Jackson binds each property to its
 * JSON key, and some keys differ in spelling or case from the Kotlin name.
 */
package jp.co.brirovia.android.nextviewer.core.data.remote

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Only the announce and campaign tab versions are nullable; every other field is a non-null
 * constructor parameter.
 */
data class VersionFile(
    @JsonProperty("latestAppAPILevel") val latestAppApiVersion: Int,
    @JsonProperty("latestAppVersion") val latestAppVersion: String,
    @JsonProperty("requiredAppVersion") val requiredAppVersion: String,
    @JsonProperty("appVersionForRecommendApi") val appVersionForRecommendApi: String,
    @JsonProperty("appVersionForWebSite") val appVersionForWebSite: String,
    @JsonProperty("appVersionForAnnounceTab") val appVersionForAnnounceTab: String?,
    @JsonProperty("appVersionForCampaignTab") val appVersionForCampaignTab: String?,
    @JsonProperty("notificationMessage") val notificationMessage: String,
    @JsonProperty("updateMessage") val updateMessage: String,
    @JsonProperty("updateURL") val updateUrl: String
)
