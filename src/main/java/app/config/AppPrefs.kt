/*
 * Reads and writes the app's settings, all kept in the one default SharedPreferences file for the
 * given Context. Each setting has a public getter and setter pair that routes through
 * getString2/getInt2/getLong2/getBoolean for reads and through putValue or removePref for writes,
 * so every key is read and written through the same file. Writes go through apply(), so later
 * reads in the same process see the new value at once while the disk write finishes in the
 * background. Several keys are stored as strings but read back as numbers, and a few getters
 * combine two keys.
 */
package app.config

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

object AppPrefs {
    enum class ValueType { INT, LONG, STRING, BOOLEAN }

    /**
     * Called on every access rather than cached, so each read and write fetches the default
     * preferences for the Context it is given.
     */
    private fun getPrefs(ctx: Context): SharedPreferences {
        return PreferenceManager.getDefaultSharedPreferences(ctx)
    }
    fun getString2(ctx: Context, key: String, defaultValue: String?): String? {
        return getPrefs(ctx).getString(key, defaultValue)
    }
    fun getInt2(ctx: Context, key: String, defaultValue: Int): Int {
        return getPrefs(ctx).getInt(key, defaultValue)
    }
    fun getLong2(ctx: Context, key: String, defaultValue: Long): Long {
        return getPrefs(ctx).getLong(key, defaultValue)
    }
    /**
     * The value is cast to match type, so it must be an Int, a Long, a String or null, or a
     * Boolean, as type says; a mismatch throws ClassCastException before anything is written.
     */
    private fun putValue(ctx: Context, type: ValueType, key: String, value: Any?) {
        val editor = getPrefs(ctx).edit()
        when(type) {
            ValueType.INT ->
                editor.putInt(key, value as Int)
            ValueType.LONG ->
                editor.putLong(key, value as Long)
            ValueType.STRING ->
                editor.putString(key, value as String?)
            ValueType.BOOLEAN ->
                editor.putBoolean(key, value as Boolean)
        }

        // apply() updates the in-memory copy at once and writes to disk in the background, so no
        // result or error comes back to the caller.
        editor.apply()
    }
    /**
     * Used by all four delete/clear/remove/erase wrappers, which do the same thing; after removal,
     * each getter returns its own default again.
     */
    private fun removePref(ctx: Context, key: String) {
        getPrefs(ctx).edit().remove(key).apply()
    }
    // ---- setting utility
    fun getInt(ctx: Context, key: String): Int {
        return getInt2(ctx, key, 0)
    }
    fun getBoolean(ctx: Context, key: String, defaultValue: Boolean): Boolean {
        return getPrefs(ctx).getBoolean(key, defaultValue)
    }
    fun setBoolean(ctx: Context, key: String, value: Boolean) {
        putValue(ctx, ValueType.BOOLEAN, key, value)
    }
    /**
     * setInt, saveInt, storeInt and writeInt all forward here, so they store under the same key in
     * the same way.
     */
    fun putInt(ctx: Context, key: String, value: Int) {
        putValue(ctx, ValueType.INT, key, value)
    }
    fun setInt(ctx: Context, key: String, value: Int) {
        putInt(ctx, key, value)
    }
    fun saveInt(ctx: Context, key: String, value: Int) {
        putInt(ctx, key, value)
    }
    fun storeInt(ctx: Context, key: String, value: Int) {
        putInt(ctx, key, value)
    }
    fun writeInt(ctx: Context, key: String, value: Int) {
        putInt(ctx, key, value)
    }
    /**
     * readInt, getInt and getIntValue all return 0 for an absent key, unlike fetchInt.
     */
    fun readInt(ctx: Context, key: String): Int {
        return getInt2(ctx, key, 0)
    }
    // falls back to 9 when the key is not stored
    fun fetchInt(ctx: Context, key: String): Int {
        return getInt2(ctx, key, 9)
    }
    fun getIntValue(ctx: Context, key: String): Int {
        return getInt2(ctx, key, 0)
    }
    fun putLong(ctx: Context, key: String, value: Long) {
        putValue(ctx, ValueType.LONG, key, value)
    }
    fun putString(ctx: Context, key: String, value: String?) {
        putValue(ctx, ValueType.STRING, key, value)
    }
    fun deleteSetting(ctx: Context, key: String) {
        removePref(ctx, key)
    }
    fun clearSetting(ctx: Context, key: String) {
        removePref(ctx, key)
    }
    fun removeSetting(ctx: Context, key: String) {
        removePref(ctx, key)
    }
    fun eraseSetting(ctx: Context, key: String) {
        removePref(ctx, key)
    }
    // ---- setting item
    private const val TUTORIAL_STEP = "tutorialStep"
    private fun getTutorialStep(ctx: Context): Int {
        return getInt2(ctx, TUTORIAL_STEP, 0)
    }

    private const val PREFKEY_KBN = "OperationTypeConfig"
    /**
     * Returns 1 until a value has been stored; hasOperationType tells a stored 1 apart from the
     * default.
     */
    fun getOperationType(ctx: Context): Int {
        return getInt2(ctx, PREFKEY_KBN, 1)
    }
    fun setOperationType(ctx: Context, value: Int) {
        putInt(ctx, PREFKEY_KBN, value)
    }

    // 本棚の表示
    private const val KEY_BOOKSHELF_VIEWTYPE = "keyBookshelfViewType"
    private val STOR_MSG_BOOKSHELF_VIEWTYPE_DEFAULT = 0
    fun getBookshelfViewType(ctx: Context): Int = getInt2(ctx, KEY_BOOKSHELF_VIEWTYPE, STOR_MSG_BOOKSHELF_VIEWTYPE_DEFAULT)
    fun setBookshelfViewType(ctx: Context, v: Int) = putInt(ctx, KEY_BOOKSHELF_VIEWTYPE, v)

    // 本棚Indexの表示
    private const val KEY_STORIES_STORYTYPE ="keyStoriesStoryType"
    private const val STOR_MSG_STORIES_STORYTYPE_DEFAULT ="page"
    /**
     * Returns "page" when the key is absent; the elvis only narrows the result to a non-null
     * String.
     */
    fun getStoriesStoryType(ctx: Context): String = getString2(ctx, KEY_STORIES_STORYTYPE, STOR_MSG_STORIES_STORYTYPE_DEFAULT) ?: STOR_MSG_STORIES_STORYTYPE_DEFAULT
    fun setStoriesStoryType(ctx: Context, value: String) = putString(ctx, KEY_STORIES_STORYTYPE, value)

    // 本棚Indexの表示
    private const val KEY_STORIES_VIEWTYPE ="keyStoriesViewType"
    private val STOR_MSG_STORIES_VIEWTYPE_DEFAULT = 0
    fun getStoriesViewType(ctx: Context): Int = getInt2(ctx, KEY_STORIES_VIEWTYPE, STOR_MSG_STORIES_VIEWTYPE_DEFAULT)
    fun setStoriesViewType(ctx: Context, v: Int) = putInt(ctx, KEY_STORIES_VIEWTYPE, v)

    private const val KEY_CUR_TRACKING_ID = "keyUserCurrentTrackingID"
    /**
     * Null when no tracking ID has been stored.
     */
    fun getCurrentTrackingId(ctx: Context): String? = getString2(ctx, KEY_CUR_TRACKING_ID, defaultValue = null)
    fun setCurrentTrackingId(ctx: Context, v: String?) = putString(ctx, KEY_CUR_TRACKING_ID, v)

    private const val KEY_CURRENT_BOOKSHELFID = "keyCurrentBookshelfID"
    /**
     * Reads back "0" when nothing is stored.
     */
    fun getCurrentBookshelfId(ctx: Context): String = getString2(ctx, KEY_CURRENT_BOOKSHELFID, defaultValue = "0") ?: "0"
    /**
     * A null argument is stored as "0", so clearing the shelf ID reads back the same as never
     * having set it.
     */
    fun setCurrentBookshelfId(ctx: Context, value: String?) = putString(ctx, KEY_CURRENT_BOOKSHELFID, value?:"0")

    // other items
    private const val KEY_LOGIN_ID_KEY = "keyLoginIdKey"
    fun getLoginIdKey(ctx: Context): String? = getString2(ctx, KEY_LOGIN_ID_KEY, null)
    fun setLoginIdKey(ctx: Context, loginIdKey: String) = putString(ctx, KEY_LOGIN_ID_KEY, loginIdKey)

    private const val KEY_USER_CURRENT_NICKNAME = "keyUserCurrentNickName"
    fun getUserCurrentNickName(ctx: Context): String? {
        // Defaults to an empty string, so callers get "" rather than null before a nickname is
        // stored.
        return getString2(ctx, KEY_USER_CURRENT_NICKNAME, "")
    }
    fun setUserCurrentNickName(ctx: Context, value: String) {
        putString(ctx, KEY_USER_CURRENT_NICKNAME, value)
    }

    private val LAUNCHED_BEFORE: String = "launchedBefore"
    fun isLaunchedBefore(ctx: Context): Boolean { return getBoolean(ctx, LAUNCHED_BEFORE, false) }
    fun setLaunchedBefore(ctx: Context, v: Boolean) { setBoolean(ctx, LAUNCHED_BEFORE, v) }

    private var USRK_INIT_SPLASH_FOR_ANNOUNCE = "keyAppVersionForAnnounceTab"
    fun isInitialSplashVersionForAnnounceTab(ctx: Context): Boolean {
        return getBoolean(ctx, USRK_INIT_SPLASH_FOR_ANNOUNCE, false)
    }
    fun setInitialSplashVersionForAnnounceTab(ctx: Context, v: Boolean) {
        setBoolean(ctx, USRK_INIT_SPLASH_FOR_ANNOUNCE, v)
    }

    private val USRK_INIT_SPLASH_FOR_CAMPAIGN = "keyAppVersionForCampaignTab"
    fun isInitialSplashVersionForCampaignTab(ctx: Context): Boolean {
        return getBoolean(ctx, USRK_INIT_SPLASH_FOR_CAMPAIGN, false)
    }
    fun setInitialSplashVersionForCampaignTab(ctx: Context, v: Boolean) {
        setBoolean(ctx, USRK_INIT_SPLASH_FOR_CAMPAIGN, v)
    }

    private const val KEY_USER_CURRENT_POINT = "keyUserCurrentPoint"
    fun setUserCurrentPoint(ctx: Context, v: Int) {
        putInt(ctx, KEY_USER_CURRENT_POINT, v)
    }
    fun getUserCurrentPoint(ctx: Context): Int { return getInt2(ctx, KEY_USER_CURRENT_POINT, 0) }

    /**
     * This value and DisplayIntervalPv are stored as strings and parsed with toInt, e.g. "5" gives
     * 5 and an absent key gives 2 (or 3); a stored string that is not a decimal integer throws
     * NumberFormatException.
     */
    fun getDisplayInterval(ctx: Context): Int { return getString2(ctx, key = "DisplayInterval", defaultValue = "2")?.toInt() ?: 2 }
    fun getDisplayIntervalPv(ctx: Context): Int { return getString2(ctx, key = "DisplayIntervalPv", defaultValue = "3")?.toInt() ?: 3 }
    fun getReadingDirection(ctx: Context): Int { return getInt2(ctx, "readingDirection", 1) }
    fun setReadingDirection(ctx: Context, v: Int) { putInt(ctx, "readingDirection", v) }
    fun isVibrationEnabled(ctx: Context): Boolean { return getBoolean(ctx, "doVibe", false) }

    private val PREFKEY_PREVENT_PEEPING_STATUS = "keyPreventPeepingStatusActivated"
    /**
     * getPreventPeepingStatusActivated and getPreventPeepingStatus read the same key and both
     * return -1 until a Long has been stored.
     */
    fun getPreventPeepingStatusActivated(ctx: Context): Long { return getLong2(ctx, PREFKEY_PREVENT_PEEPING_STATUS, -1) }
    fun setPreventPeepingStatusActivated(ctx: Context, v: Long) { putLong(ctx, PREFKEY_PREVENT_PEEPING_STATUS, v) }
    fun getPreventPeepingStatus(ctx: Context): Long { return getLong2(ctx, PREFKEY_PREVENT_PEEPING_STATUS, -1) }

    fun isPreventPeepingEnabled(ctx: Context): Boolean { return getBoolean(ctx, "PreventPeepingEnabled", false) }
    fun setPreventPeepingEnabled(ctx: Context, enable: Boolean) { setBoolean(ctx, "PreventPeepingEnabled", enable) }
    /**
     * Alpha is kept as text, e.g. setPreventPeepingImageAlpha(0.5f) stores "0.5", and is parsed
     * back with toFloat; an absent key gives 0.3.
     */
    fun getPreventPeepingImageAlpha(ctx: Context): Float { return (getString2(ctx, key = "PreventPeepingImageAlpha", defaultValue = "0.3") ?: "0.3").toFloat() }
    fun setPreventPeepingImageAlpha(ctx: Context, num: Float) { putString(ctx, "PreventPeepingImageAlpha", num.toString()) }
    /**
     * The pattern is likewise stored as text and parsed with toInt, defaulting to 0.
     */
    fun getPreventPeepingImagePattern(ctx: Context): Int { return (getString2(ctx, key = "PreventPeepingImagePattern", defaultValue = "0") ?: "0").toInt() }
    fun setPreventPeepingImagePattern(ctx: Context, num: Int) { putString(ctx, "PreventPeepingImagePattern", num.toString()) }

    /**
     * The only flag here that defaults to true, so notifications count as enabled until false is
     * stored.
     */
    fun isNotificationEnabled(ctx: Context): Boolean { return getBoolean(ctx, key = "keyIsNotificationEnabled", defaultValue = true) }
    fun setNotificationEnabled(ctx: Context, pushAccept: Boolean) { setBoolean(ctx, "keyIsNotificationEnabled", pushAccept) }

    private const val PREFKEY_GURI_GURI_STATUS = "keyGuriGuriStatusActivated"
    fun setGuriGuriStatusActivated(ctx: Context, v: Long) { putLong(ctx, PREFKEY_GURI_GURI_STATUS, v) }

    fun isReviewShown(ctx: Context): Boolean { return getBoolean(ctx, "keyReviewShown", false) }
    fun setReviewShown(ctx: Context, flag: Boolean) { setBoolean(ctx, "keyReviewShown", flag) }

    fun getTutorialHintGuriGuriShownCount(ctx: Context): Int { return getInt2(ctx, "tutorialHintGuriGuriShownCount", 0) }
    /**
     * Reads the current count, 0 if unset, and stores it plus one, e.g. 2 becomes 3; the read and
     * the write are two separate steps.
     */
    fun incrementGuriGuriHintCount(ctx: Context) {
        putInt(ctx, "tutorialHintGuriGuriShownCount", getInt2(ctx, "tutorialHintGuriGuriShownCount", 0) + 1)
    }
    fun getTutorialHintLoupeShownCount(ctx: Context): Int { return getInt2(ctx, "tutorialHintLoupeShownCount", 0) }
    fun incrementLoupeHintCount(ctx: Context) {
        putInt(ctx, "tutorialHintLoupeShownCount", getInt2(ctx, "tutorialHintLoupeShownCount", 0) + 1)
    }
    /**
     * True either when the tutorial step is above 1 or when the flag is set: step 2 gives true
     * whatever the flag says, while step 1 with the flag unset gives false.
     */
    fun isDetailReadShown(ctx: Context): Boolean =
        getTutorialStep(ctx) > 1 || getBoolean(ctx, "tutorialWasDetailReadShown", false)
    fun setDetailReadShown(ctx: Context, flag: Boolean) {
        setBoolean(ctx, "tutorialWasDetailReadShown", flag)
    }
    /**
     * Uses the same step-above-1 shortcut as isDetailReadShown, with its own flag.
     */
    fun isDetailToolbarShown(ctx: Context): Boolean =
        getTutorialStep(ctx) > 1 || getBoolean(ctx, "tutorialWasDetailToolbarShown", false)
    fun setDetailToolbarShown(ctx: Context, flag: Boolean) {
        setBoolean(ctx, "tutorialWasDetailToolbarShown", flag)
    }
    /**
     * Unlike the read and toolbar checks, the GuriGuri and Loupe checks depend only on their own
     * flags and ignore the tutorial step.
     */
    fun isDetailGuriGuriShown(ctx: Context): Boolean =
        getBoolean(ctx, "tutorialWasDetailGuriGuriShown", false)
    fun setDetailGuriGuriShown(ctx: Context, flag: Boolean) {
        setBoolean(ctx, "tutorialWasDetailGuriGuriShown", flag)
    }
    fun isDetailLoupeShown(ctx: Context): Boolean =
        getBoolean(ctx, "tutorialWasDetailLoupeShown", false)
    fun setDetailLoupeShown(ctx: Context, flag: Boolean) {
        setBoolean(ctx, "tutorialWasDetailLoupeShown", flag)
    }

    fun getScreenOrientation(ctx: Context): String? {
        // Returns "auto" until another value is stored.
        return getString2(ctx, key = "ScreenOrientation", defaultValue = "auto")
    }
    fun setScreenOrientationValue(ctx: Context, value: String) {
        putString(ctx, "ScreenOrientation", value)
    }

    // for dev development
    private val KEY_DEV_HOST_NAME = "devHostName"
    /**
     * Read by UrlConfig.resolveUrl, which inserts it into service URLs when developer mode is on.
     */
    fun getDevHostName(ctx: Context): String? = getString2(ctx, KEY_DEV_HOST_NAME, null)
    fun setDevHostName(ctx: Context, value: String) = putString(ctx, KEY_DEV_HOST_NAME, value)
    /**
     * Putting null with SharedPreferences removes the key, so getDevHostName returns null
     * afterwards and resolveUrl leaves URLs unchanged.
     */
    fun clearDevHostName(ctx: Context) = putString(ctx, KEY_DEV_HOST_NAME, null)

    private const val KEY_VIEWER_CLOSE_COUNT = "keyViewerCloseCount"
    fun getViewerCloseCount(ctx: Context): Int = getInt2(ctx, KEY_VIEWER_CLOSE_COUNT, 0)
    fun setViewerCloseCount(ctx: Context, v: Int) = putInt(ctx, KEY_VIEWER_CLOSE_COUNT, v)

    private val KEY_UNWATCHED_COUNT = "keyUnwatchedCount"
    fun setUnwatchedCount(ctx: Context, value: Int) {
        putInt(ctx, KEY_UNWATCHED_COUNT, value)
    }

    /** Whether an operation type has been stored (getOperationType gives 1 until then). */
    fun hasOperationType(ctx: Context): Boolean = getPrefs(ctx).contains(PREFKEY_KBN)
}
