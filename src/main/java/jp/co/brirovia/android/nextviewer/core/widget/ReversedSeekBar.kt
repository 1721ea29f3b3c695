package jp.co.brirovia.android.nextviewer.core.widget

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.SeekBar

/**
 * The seek bar for right-to-left content: progress 0 is at the right end and grows to the left.
 */
class ReversedSeekBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : SeekBar(context, attrs) {

    override fun onDraw(canvas: Canvas) {
        canvas.save()
        canvas.scale(-1f, 1f, width / 2f, height / 2f)
        super.onDraw(canvas)
        canvas.restore()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // A touch at x is read as one at the mirrored place, where the drawn thumb is.
        event.setLocation(width - event.x, event.y)
        return super.onTouchEvent(event)
    }
}
