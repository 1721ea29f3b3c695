package jp.qualalia.spica.nextviewer.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * The floating bar over the bookshelf lists (the filter button of the bookshelf, the action bar of
 * the book dialogs): a frame that holds its content above the list, with the elevation it is given
 * in the layout.
 */
class SimpleFloatingLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr)
