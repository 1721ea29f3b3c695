/*
 * Shows a spinner as a plain Fragment placed inside a container view, not as a separate dialog
 * window. add2 commits a transaction that adds a new instance under a tag, and remove2 looks it up
 * by that tag and removes it. Both calls must therefore use the same tag and the same
 * FragmentManager.
 */
package app.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import resources.LayoutRes

/**
 * くるくるが回るだけのDialog
 */
class ProgressDialogFragment : Fragment() {

    companion object ProgressDialogLauncher {
        /**
         * クルクルが回り始める
         */
        fun add2(fragmentManager: FragmentManager, containerViewId: Int, tag: String) {
            // commit() runs later, not at once, so a remove2 called immediately afterwards may not
            // find the fragment yet.
            fragmentManager.beginTransaction().add(containerViewId, create(), tag).commit()
        }

        fun create(): ProgressDialogFragment {
            return ProgressDialogFragment()
        }

        /**
         * クルクルが消える
         */
        fun remove2(fragmentManager: FragmentManager, tag: String) {
            val fragment = fragmentManager.findFragmentByTag(tag)
            // An unknown or already-removed tag makes this a no-op.
            fragment?.run {
                fragmentManager.beginTransaction().remove(this).commit()
            }
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(LayoutRes.fragment_progress, container, false)
    }
}
