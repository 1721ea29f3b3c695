/*
 * Builds guidance page fragments: createPage stores the layout id under KEY_LAYOUT, and
 * GuidancePage reads it back to inflate that layout.
 */
package guidance

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

/** The pages of the first-run guidance: each shows one layout. */
object GuidancePageFactory {
    fun createPage(layoutId: Int): Fragment = GuidancePage().apply {
        arguments = Bundle().apply { putInt(GuidancePage.KEY_LAYOUT, layoutId) }
    }

    class GuidancePage : Fragment() {
        /**
         * requireArguments throws if the page has no arguments, so pages should come from
         * createPage.
         */
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(requireArguments().getInt(KEY_LAYOUT), container, false)

        companion object {
            const val KEY_LAYOUT = "layout"
        }
    }
}
