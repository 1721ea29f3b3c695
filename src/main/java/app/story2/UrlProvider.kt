package app.story2

import android.content.Context
import app.config.UrlConfig

/**
 * The site's pages that the app opens in its web views or in the browser, from the
 * corenextviewer_url settings (UrlConfig). Null when the setting is absent.
 */
object UrlProvider {
    /** Web view debugging is on in developer mode. */
    val isDebugMode: Boolean
        get() = UrlConfig.isDeveloperMode()

    /** The root of the site, ending in '/'. */
    fun getBaseUrl(ctx: Context): String? = UrlConfig.resolveUrl(ctx, "baseUrl")

    /** The site's top page. */
    fun getTopUrl(ctx: Context): String? = UrlConfig.resolveUrl(ctx, "topUrl")

    fun getLoginUrl(ctx: Context): String? = UrlConfig.resolveUrl(ctx, "loginUrl")

    fun getRegistUrl(ctx: Context): String? = UrlConfig.resolveUrl(ctx, "registUrl")

    fun getAddPointUrl(ctx: Context): String? = UrlConfig.resolveUrl(ctx, "addPointUrl")

    fun getEditProfileUrl(ctx: Context): String? = UrlConfig.resolveUrl(ctx, "editProfileUrl")

    fun getPrivacyPolicyUrl(ctx: Context): String? = UrlConfig.resolveUrl(ctx, "privacyPolicyUrl")

    fun getAboutMkUrl(ctx: Context): String? = UrlConfig.resolveUrl(ctx, "aboutMkUrl")

    fun getAboutThisAppUrl(ctx: Context): String? = UrlConfig.resolveUrl(ctx, "aboutThisAppUrl")

    fun getQuestionAndAnswerUrl(ctx: Context): String? = UrlConfig.resolveUrl(ctx, "questionAndAnswerUrl")

    fun getAnnounceUrl(ctx: Context): String? = UrlConfig.resolveUrl(ctx, "announceUrl")

    fun getSecondaryAnnounceUrl(ctx: Context): String? = UrlConfig.resolveUrl(ctx, "secondaryAnnounceUrl")

    /** The page the announce and campaign tabs show when this version has no such tab. */
    fun getDefaultUrl(ctx: Context): String? = UrlConfig.resolveUrl(ctx, "defaultUrl")

    fun getSecondaryDefaultUrl(ctx: Context): String? = UrlConfig.resolveUrl(ctx, "secondaryDefaultUrl")

    fun getCampaignUrl(ctx: Context): String? = UrlConfig.resolveUrl(ctx, "campaignUrl")

    /** The search tab's first page. */
    fun getStartUrl(ctx: Context): String? = UrlConfig.resolveUrl(ctx, "startUrl")

    /** The stylesheet and the script added to the site's pages in the web views. */
    fun getStylesheetUrl(ctx: Context): String = UrlConfig.resolveUrl(ctx, "stylesheetUrl") ?: ""

    fun getScriptUrl(ctx: Context): String = UrlConfig.resolveUrl(ctx, "scriptUrl") ?: ""

    fun getWebStoreUrl(ctx: Context): String? = UrlConfig.resolveUrl(ctx, "webStoreUrl")

    fun getGooglePlayUrl(ctx: Context): String? = UrlConfig.resolveUrl(ctx, "googlePlayUrl")

    fun getDistributionUrl(ctx: Context): String? = UrlConfig.resolveUrl(ctx, "distributionUrl")

    /** The pages of one book: "{{bookid}}" (and "{{mode}}") are for the caller to fill in. */
    fun getReadUrl(ctx: Context): String? = UrlConfig.resolveUrl(ctx, "readUrl")

    fun getPurchaseUrl(ctx: Context): String? = UrlConfig.resolveUrl(ctx, "purchaseUrl")

    fun getChargeUrl(ctx: Context): String? = UrlConfig.resolveUrl(ctx, "chargeUrl")

    fun getDismissUrl(ctx: Context): String? = UrlConfig.resolveUrl(ctx, "dismissUrl")

    fun getReturnUrl(ctx: Context): String? = UrlConfig.resolveUrl(ctx, "returnUrl")

    fun getExitUrl(ctx: Context): String? = UrlConfig.resolveUrl(ctx, "exitUrl")
}
