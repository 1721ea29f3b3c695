package jp.co.brirovia.android.nextviewer.core.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.request.R

/**
 * The page number above the seek bar ("3 / 24"). While the thumb is dragged the reader shows the
 * chosen scene's image (page_thumbnail) in its place, over page_indicator_overlay.
 */
class PageIndicatorFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.page_indicator, container, false)
    }

    fun setPageNumbers(current: Int, total: Int) {
        view?.findViewById<TextView>(R.id.page_number_text)?.text = "$current / $total"
    }
}
