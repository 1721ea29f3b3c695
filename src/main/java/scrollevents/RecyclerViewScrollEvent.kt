package scrollevents

import androidx.recyclerview.widget.RecyclerView

/**
 * A scroll event on [view] with [dx] and [dy] offset.
 */
data class RecyclerViewScrollEvent(val view: RecyclerView, val dx: Int, val dy: Int)
