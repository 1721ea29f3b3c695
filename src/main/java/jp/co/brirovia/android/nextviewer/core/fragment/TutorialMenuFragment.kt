/*
 * Inflates the tutorial menu layout and turns taps on its start, reload, close and skip buttons
 * into calls on a Listener. The listener is the context the fragment is attached to, captured in
 * onAttach. If that context does not implement Listener, every tap is silently dropped. A button
 * missing from the layout simply gets no click handler.
 */
package jp.co.brirovia.android.nextviewer.core.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.request.ViewerIds
import app.request.ViewerLayouts

class TutorialMenuFragment : Fragment() {

    private var listener: Listener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Only a host that implements Listener is kept; otherwise listener stays null and the
        // click handlers below do nothing.
        if (context is Listener) {
            listener = context
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val resourceId = ViewerLayouts.tutorialMenu
        val view = inflater.inflate(resourceId, container, false)
        val instance = this

        // Each handler receives this fragment explicitly and reads its listener at click time, so
        // a listener set after inflation is still used.
        view?.findViewById<View>(ViewerIds.startButton)?.setOnClickListener { view -> onStartClick(instance, view) }
        view?.findViewById<View>(ViewerIds.reloadButton)?.setOnClickListener { view -> onReloadClick(instance, view) }
        view?.findViewById<View>(ViewerIds.closeButton)?.setOnClickListener { view -> onCloseClick(instance, view) }
        view?.findViewById<View>(ViewerIds.skipButton)?.setOnClickListener { view -> onSkipClick(instance, view) }

        return view
    }

    private fun onStartClick(instance: TutorialMenuFragment, view: View) {
        instance.listener?.onStartTutorial()
    }

    private fun onReloadClick(instance: TutorialMenuFragment, view: View) {
        instance.listener?.onReloadTutorial()
    }

    private fun onCloseClick(instance: TutorialMenuFragment, view: View) {
        instance.listener?.onCloseTutorial()
    }

    private fun onSkipClick(instance: TutorialMenuFragment, view: View) {
        instance.listener?.onSkipTutorial()
    }

    /** Receives the tutorial menu button clicks; implemented by the hosting context. */
    interface Listener {

        fun onStartTutorial()

        fun onReloadTutorial()

        fun onCloseTutorial()

        fun onSkipTutorial()
    }
}
