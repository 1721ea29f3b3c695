package jp.qualalia.spica.nextviewer

import android.app.Activity

/**
 * Activity with no behaviour beyond Android's base Activity.
 */
class Start : Activity()
