/*
 * Base for tutorial screens whose layout and tappable content view are chosen by subclasses.
 * onAttach keeps the host activity as listener only if it implements TutorialListener, so with any
 * other host taps do nothing. onCreateView wires the content click through onDebouncedClick, which
 * notifies only once enough time has passed.
 */
package app.dialog3

import android.content.Context
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

abstract class BaseTutorialFragment : Fragment() {

    interface TutorialListener {
        fun onTutorialFinished()
    }

    private var listener: TutorialListener? = null

    abstract val layoutId: Int

    abstract val contentViewId: Int

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is TutorialListener) {
            listener = context
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(layoutId, container, false)

        // Captured once per view creation, so the window restarts whenever the view is recreated;
        // e.g. created at uptime 10000 ms, a tap at 12500 is ignored and one at 13001 finishes the
        // tutorial.
        val tapSystemTime = SystemClock.uptimeMillis()
        view?.findViewById<View>(contentViewId)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                onDebouncedClick(tapSystemTime, view)
            }
        })

        return view
    }

    // Taps within the first three seconds after the view was created are ignored
    private fun onDebouncedClick(tapSystemTime: Long, view: View) {
        if (SystemClock.uptimeMillis() - tapSystemTime > 3000L) {
            listener?.onTutorialFinished()
        }
    }
}
