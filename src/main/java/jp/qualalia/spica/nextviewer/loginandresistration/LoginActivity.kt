/*
 * Hosts the login and registration screen. It turns on the toolbar and up button before the base
 * class's onCreate and puts a LoginFragment into the container on a fresh start. It sets RESULT_OK
 * at once, so the caller gets that result unless something changes it later.
 */
package jp.qualalia.spica.nextviewer.loginandresistration

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import jp.co.brirovia.android.nextviewer.core.BaseActivity
import resources.IdRes
import resources.LayoutRes

class LoginActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // These are set before super.onCreate, so they are in place when BaseActivity's onCreate
        // runs.
        setHomeAsUpEnabled(true)
        setToolbarEnabled(true)
        super.onCreate(savedInstanceState)
        supportActionBar?.setTitle("ログイン／会員登録")
        setContentView(LayoutRes.activityLogin)
        // Only on a fresh start: after recreation the fragment manager restores the existing
        // fragment, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(IdRes.fragmentContainer, LoginFragment.Factory.newInstance(), "registerCompleteFragment")
                .commit()
        }
        setResult(Activity.RESULT_OK, Intent())
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The up arrow just finishes, which keeps the RESULT_OK set in onCreate.
            android.R.id.home -> {
                finish()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }
}
