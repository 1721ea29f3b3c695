/*
 * Hooks into the viewer's activity lifecycle, menu and episode-switch dialog. Each time a Viewer
 * resumes, it adds a switch-episode button to the bottom bar if the button is not there yet.
 * Tapping the button opens ChangeEpisodeDialogFragment with this plugin as its listener, and the
 * selection callbacks below act on the viewer's fragment. When an episode is selected,
 * JalnoTiaActivity is started for a result. Menu taps are logged as screen views, and a resumed
 * DataSettingActivity has its preference fragment customized.
 */
package app.settings

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceFragment
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import app.analytics.ScreenViewLogger
import app.preference.PreferenceCustomizer
import app.analytics.ScreenViewType
import app.comic.reader.ViewerFragment
import app.deeplink.DeepLinkKeys
import app.dialog.ChangeEpisodeDialogFragment
import app.request.NoOpViewerCallbacks
import app.request.ViewerIds
import jp.co.brirovia.android.nextviewer.core.DataSettingActivity
import jp.co.brirovia.android.nextviewer.core.Viewer
import jp.qualalia.spica.nextviewer.jalnotia.JalnoTiaActivity
import resources.IdRes
import resources.LayoutRes
import java.io.Serializable

class JalnoTiaPlugin : NoOpViewerCallbacks(), Serializable, ChangeEpisodeDialogFragment.ChangeEpisodeDialogFragmentListener {
  override fun onActivityStarted(activity: Activity) {
  }

  override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
  }

  override fun onOptionsItemSelected(menuItem: MenuItem) {
    // The inherited handling runs before logging, whichever item was tapped.
    super.onOptionsItemSelected(menuItem)
    when(menuItem.itemId) {
      Viewer.getMenuSettingsId() -> {
        ScreenViewLogger().logScreenView(ScreenViewType.ViewerSettingScreen)
      }
      Viewer.getMenuTutorialId() -> {
        ScreenViewLogger().logScreenView(ScreenViewType.ViewerHelpScreen)
      }
      Viewer.getMenuAboutId() -> {
        ScreenViewLogger().logScreenView(ScreenViewType.ViewerAboutThisAppScreen)
      }
    }
  }

  override fun onActivityResumed(activity: Activity) {
    if (activity is Viewer) {
      val layoutBottomBar = activity.findViewById<LinearLayout>(ViewerIds.BOTTOM_BAR)
      // Add the switch button only once
      if (layoutBottomBar.findViewById<ImageButton>(IdRes.btnSwitchEpisode) == null) {
        // The bar is inflated without a parent and stays detached until addView attaches it.
        val bottomBarView =
          activity.layoutInflater.inflate(
            LayoutRes.switchEpisodeBar,
            null
          ) as LinearLayout
        // The !! throws if the inflated layout has no button with this id.
        val btnViewER = bottomBarView.findViewById<ImageButton>(IdRes.btnSwitchEpisode)!!
        // Passing the plugin itself as the listener sends the dialog's selections back to this
        // instance.
        btnViewER.setOnClickListener { view ->
          showSwitchEpisodeDialog(
            activity,
            this@JalnoTiaPlugin,
            view
          )
        }
        layoutBottomBar.addView(bottomBarView)
      }
    } else if (activity is DataSettingActivity) {
      // コンテンツ設定
      val fragment =
        activity.fragmentManager.findFragmentById(IdRes.settingFragment) as PreferenceFragment
      PreferenceCustomizer().customize(fragment)
    }
  }

  private fun showSwitchEpisodeDialog(activity: Activity, wrapper: JalnoTiaPlugin, view: View) {
    val viewerActivity = activity as Viewer

    // Both values must already be set, or the !! and the cast throw.
    val isTwoMode = viewerActivity.contentManager!!.isModeTwo
    val displayingSceneNo = (viewerActivity.stateFragment as ViewerFragment).getDisplayedSceneNo()

    val switchSceneDialogFragment =
      ChangeEpisodeDialogFragment.newInstance(
        isTwoMode,
        displayingSceneNo,
        wrapper
      )

    // The activity must be an AppCompatActivity, because the dialog is shown through the support
    // fragment manager.
    switchSceneDialogFragment
      .show((activity as AppCompatActivity).supportFragmentManager, "switchEpisodeDialog")
  }

  override fun onFirstSceneSelected(activity: Activity) {
    val viewerFragment = (activity as Viewer).stateFragment as ViewerFragment
    viewerFragment.onBookmarkAdded(1, 0)
  }

  override fun onEpisodeSelected(
    activity: Activity,
    scene: Int
  ) {
    val viewerActivity = activity as Viewer
    (viewerActivity.stateFragment as ViewerFragment).markEndActivityOpen()

    // The user parameter is copied unchanged from the viewer's intent to the new activity, and it
    // may be null.
    val user =
      viewerActivity.intent.getSerializableExtra(
        "param_user_parameter"
      )

    val intent = Intent(activity, JalnoTiaActivity::class.java)
    intent.putExtra("param_user_parameter", user)
    // The direction flag is true only when scene is 0; every other scene value starts
    // JalnoTiaActivity with it false.
    intent.putExtra(DeepLinkKeys.directionNextKey, scene == 0)
    intent.putExtra("param_content_manager", viewerActivity.contentManager)
    // Starting from the fragment delivers the result to that fragment, under requestCodeEnd.
    viewerActivity.stateFragment!!.startActivityForResult(
      intent,
      ViewerFragment.requestCodeEnd()
    )
  }

  override fun onActivityPaused(activity: Activity) {
  }

  companion object
}
