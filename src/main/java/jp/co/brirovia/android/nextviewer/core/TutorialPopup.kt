package jp.co.brirovia.android.nextviewer.core

import android.os.Bundle
import app.dialog3.BaseTutorialFragment
import app.dialog3.CircleTutorialFragment
import app.dialog3.GuideTutorialFragment
import app.dialog3.LoadingAnimationFragment
import app.dialog3.MagnifyTutorialFragment

/**
 * A hint the viewer opens over the page: how to turn pages (READ), the toolbar (TOOLBAR), the
 * loupe (LOUPE) or the circular stroke (GURIGURI). Each hint marks itself as seen; a tap after
 * three seconds closes it.
 */
class TutorialPopup : BaseActivity(), BaseTutorialFragment.TutorialListener {

    enum class PopupType { READ, TOOLBAR, LOUPE, GURIGURI }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            val type = intent.getSerializableExtra(popupTypeKey()) as? PopupType ?: PopupType.READ
            val fragment = when (type) {
                PopupType.READ -> GuideTutorialFragment.newInstance()
                PopupType.TOOLBAR -> LoadingAnimationFragment.newInstance()
                PopupType.LOUPE -> MagnifyTutorialFragment.newInstance()
                PopupType.GURIGURI -> CircleTutorialFragment.newInstance()
            }
            supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commit()
        }
    }

    override fun onTutorialFinished() {
        finish()
    }

    companion object {
        @JvmStatic
        fun popupTypeKey(): String = "param_popup_type"
    }
}
