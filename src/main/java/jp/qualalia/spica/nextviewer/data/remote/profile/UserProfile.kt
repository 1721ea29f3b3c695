/*
 * Holds the user's profile as read from JSON keys. Outside code can set nickname and point, but
 * the other four fields have private setters, so it can only read them.
 */
package jp.qualalia.spica.nextviewer.data.remote.profile

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * ユーザプロファイル
 */
class UserProfile {
  @JsonProperty("nickname")
  var nickname: String? = null

  @JsonProperty("point")
  var point: Int? = null

  @JsonProperty("ga_tracking_id")
  var gaTrackingId: String? = null
    private set

  @JsonProperty("registered")
  var registered: String? = null
    private set

  @JsonProperty("auth_type")
  var authType: String? = null
    private set

  @JsonProperty("login_id_key")
  var loginIdKey: String? = null
    private set
}
