/*
 * Hosts the developer connection-target settings screen by turning on the toolbar and up
 * navigation, setting the title and layout, and recording RESULT_OK at creation. Because of that
 * early result, leaving through the up button still returns OK to the caller.
 */
package jp.qualalia.spica.nextviewer.developmentsetting

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import jp.co.brirovia.android.nextviewer.core.BaseActivity
import resources.LayoutRes

class DevSettingActivity : BaseActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    setToolbarEnabled(true)
    setHomeAsUpEnabled(true)

    super.onCreate(savedInstanceState)
    getSupportActionBar()?.title = "接続先設定 [MK開発者向け]"

    setContentView(LayoutRes.activityDevSetting)
    setResult(Activity.RESULT_OK, Intent())
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    when (item.getItemId()) {
      android.R.id.home -> {
        finish()
        return true
      }
      else -> return super.onOptionsItemSelected(item)
    }
  }

}
