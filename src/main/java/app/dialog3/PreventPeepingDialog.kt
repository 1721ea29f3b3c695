/*
 * Builds the settings dialog for the prevent-peeping overlay. It shows a captured bitmap with a
 * tiled pattern drawn over it as a preview, a horizontally scrolling strip of pattern entries, an
 * opacity seek bar and an on/off switch. selectedIndex and the seek bar progress are the shared
 * state: refreshSelection turns them into the highlight, preview image and preview alpha, and
 * applySettings saves them to AppPrefs when the positive button is pressed. The expected order is
 * newInstance (bitmap argument), then onAttach (listener), then onCreateDialog (views and stored
 * prefs), then onResume (highlight and scroll). While the switch is off, translucent guard views
 * cover the pattern and opacity controls.
 */
package app.dialog3

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.FragmentActivity

import app.config.AnimationEndListener
import app.config.AppPrefs
import app.config.PatternViewHelper
import app.config.ScreenUtils

import app.request.ResourceIds
import app.request.StyleIds
import app.request.ViewerIds
import app.request.ViewerLayouts
import app.request.ViewerStrings

import java.util.Timer
import java.util.TimerTask

import jp.co.brirovia.android.nextviewer.core.ConfigEventListener
import jp.co.brirovia.android.nextviewer.core.Viewer

/**
 * Dialog fragment whose choices reach AppPrefs only through the positive button; entry clicks,
 * seek bar moves and switch toggles change just the views.
 */
class PreventPeepingDialog : BaseDialogFragment() {

    /**
     * Resolved in onAttach and dereferenced with !! in applySettings, so the dialog must be
     * attached before the positive button fires.
     */
    private var listener: PatternDialogListener? = null
    /**
     * Position in both the pattern typed array and the entry container. It is loaded from prefs in
     * onCreateDialog and changed by entry clicks.
     */
    private var selectedIndex: Int = 0
    /**
     * Target alpha of the guard views, set to 0.9 in onCreateDialog; the switch animations fade
     * between this value and 0.
     */
    private var opacityLevel: Float = 0f

    companion object Factory {
        /**
         * The bitmap travels in the fragment arguments under "capturedImage", which onCreateDialog
         * reads back with a non-null cast, so dialogs must be created here.
         */
        fun newInstance(capturedImage: Bitmap): PreventPeepingDialog {
            val dialog = PreventPeepingDialog()
            val args = Bundle()
            args.putParcelable("capturedImage", capturedImage)
            dialog.arguments = args
            return dialog
        }

        /**
         * Positive-button handler. The two DialogInterface/Int parameters are received but not
         * read.
         */
        private fun applySettings(
            activity: FragmentActivity,
            switch: CompoundButton,
            dialog: PreventPeepingDialog,
            max: Int,
            seekBar: SeekBar,
            ece: ConfigEventListener,
            unused1: DialogInterface,
            unused2: Int,
        ) {
            val p = AppPrefs
            p.setPreventPeepingEnabled(activity, switch.isChecked)
            p.setPreventPeepingImagePattern(activity, dialog.selectedIndex)
            // Maps seek bar progress back to an alpha in the inverse of onCreateDialog's mapping,
            // e.g. max 80 gives offset (100-80)/2 = 10, and progress 40 gives (10+40)/100 = 0.5.
            p.setPreventPeepingImageAlpha(
                activity,
                ((100 - max) / 2 + seekBar.progress) / 100.0f
            )
            ece.onBooleanSetting(activity, "config_prevent_peeping", switch.isChecked)

            // The listener is told only after prefs and the config event are written, so it can
            // read the new values.
            val target = dialog.listener
            target!!.onSettingsChanged()
        }
    }

    interface PatternDialogListener {
        fun onSettingsChanged()
    }

    /**
     * The listener is the host activity if it implements the interface; otherwise the context must
     * be a Viewer whose stateFragment implements it. Either failing case ends in
     * ClassCastException.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is PatternDialogListener) {
            listener = context
        } else {
            val viewerContext = context as Viewer
            if (viewerContext.stateFragment is PatternDialogListener) {
                listener = viewerContext.stateFragment as PatternDialogListener
            } else {
                throw ClassCastException("Activity doesn't implement PreventPeepingPatternDialogListener.")
            }
        }
    }

    @SuppressLint("InflateParams", "NewApi", "Recycle")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Reset on every dialog creation, before the guards below are given this alpha.
        opacityLevel = 0.9f

        val activity = activity
        val ece = ConfigEventListener.getInstance(activity)
        ece.onSettingSelected(activity!!, "config_prevent_peeping")

        val inflater = activity.layoutInflater
        // Inflated with no parent because AlertDialog.setView attaches it further down.
        val dialogView = inflater.inflate(ViewerLayouts.preventPeepingDialog, null)

        // Get captured image
        val args = arguments!!
        val capturedImage = args.getParcelable<Bitmap>("capturedImage") as Bitmap

        val capturedImageView = dialogView.findViewById<ImageView>(ViewerIds.capturedImage)
        capturedImageView.setImageBitmap(capturedImage)

        // Set pattern image entries
        val patternEntryContainer = dialogView.findViewById<LinearLayout>(ViewerIds.patternEntryContainer)
        // The container's height sizes every entry, so its layout params must be
        // FrameLayout.LayoutParams with a fixed height.
        val layoutParams =
            patternEntryContainer.layoutParams as FrameLayout.LayoutParams
        val images = activity.resources.obtainTypedArray(ResourceIds.patternEntryImages)
        val imageNames = activity.resources.getStringArray(ResourceIds.patternEntries)
        var entryLayout: LinearLayout
        var entryFrame: FrameLayout
        var entryImageParams: LinearLayout.LayoutParams
        var image: BitmapDrawable
        var entryLabel: TextView
        // One entry per drawable in the typed array; imageNames is indexed with the same i, so it
        // needs at least as many strings.
        val count = images.length()
        for (i in 0 until count) {
            entryLayout = LinearLayout(activity)
            // Entries are 7/8 of the container height wide, e.g. height 160 gives 140 x 160.
            // scrollSelectedIntoView relies on every entry having this same width.
            val value = LinearLayout.LayoutParams(
                layoutParams.height * 7 / 8,
                layoutParams.height
            )
            entryLayout.layoutParams = value
            entryLayout.setPadding(2, 2, 2, 2)
            entryLayout.orientation = LinearLayout.VERTICAL
            entryLayout.isClickable = true
            // Each listener captures its own i, so a click selects that position.
            entryLayout.setOnClickListener {
                onEntryClicked(i, this, it)
            }

            entryFrame = FrameLayout(activity)
            val params = LinearLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, 0, 1.0f
            )
            entryImageParams = params
            // Side and top margins are height/32 (5 for height 160), leaving a small frame around
            // the pattern swatch.
            entryImageParams.setMargins(
                layoutParams.height / 8 / 4, layoutParams.height / 8 / 4, layoutParams.height / 8 / 4, 0
            )
            entryFrame.layoutParams = entryImageParams

            image = images.getDrawable(i) as BitmapDrawable
            // Tiling repeats the pattern bitmap across the swatch instead of stretching one copy.
            image.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
            entryFrame.background = image
            entryLayout.addView(entryFrame)

            entryLabel = EntryLabelView(activity)

            val labelParams = LinearLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, 0.0f
            )
            // Bottom margin of height/16, e.g. 10 for height 160.
            labelParams.setMargins(0, 0, 0, layoutParams.height / 8 / 2)
            entryLabel.layoutParams = labelParams
            entryLabel.text = imageNames[i]
            entryLabel.setTextAppearance(
                context,
                StyleIds.patternEntryLabel
            )
            entryLabel.setTextSize(10.0f)
            entryLabel.gravity = Gravity.CENTER_HORIZONTAL
            entryLayout.addView(entryLabel)
            patternEntryContainer.addView(entryLayout)
        }

        val seekBar = dialogView.findViewById<SeekBar>(ViewerIds.opacitySeekBar)
        val max = seekBar.max
        val p = AppPrefs
        // Inverse of the alpha mapping used when saving, e.g. stored 0.5 with max 80 gives 50 - 10
        // = 40.
        seekBar.progress = (p.getPreventPeepingImageAlpha(activity) * 100).toInt() - (100 - max) / 2
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // nothing to do
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                // nothing to do
            }

            // Any progress change, from the user or from the assignment above, recomputes the
            // preview alpha.
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                refreshSelection()
            }
        })

        // The preview area is three quarters of the shorter screen side, e.g. 1080 x 1920 gives
        // 810 px high.
        val d = (minOf(
            ScreenUtils.getScreenWidth(activity),
            ScreenUtils.getScreenHeight(activity)
        ) * 0.75).toInt()
        val layout = dialogView.findViewById<View>(ViewerIds.previewContainer)
        var params = layout.layoutParams as LinearLayout.LayoutParams
        params.height = d
        layout.layoutParams = params

        val switch = dialogView.findViewById<CompoundButton>(ViewerIds.preventPeepingSwitch)
        val patternGuard = dialogView.findViewById<View>(ViewerIds.patternGuard)
        patternGuard?.setOnClickListener { onPatternGuardClick(it) }
        val opacityGuard = dialogView.findViewById<View>(ViewerIds.opacityGuard)
        opacityGuard?.setOnClickListener { onOpacityGuardClick(it) }
        // Enabled: guards are removed so the controls are usable. Disabled: the preview pattern is
        // hidden and the guards cover the controls at opacityLevel.
        if (p.isPreventPeepingEnabled(activity)) {
            switch.isChecked = true
            patternGuard.visibility = View.GONE
            opacityGuard.visibility = View.GONE
        } else {
            switch.isChecked = false
            val preventPeepingImage = dialogView.findViewById<View>(ViewerIds.preventPeepingImage)
            preventPeepingImage.visibility = View.GONE
            PatternViewHelper.applyAlpha(patternGuard, opacityLevel)
            PatternViewHelper.applyAlpha(opacityGuard, opacityLevel)
        }

        // Registered after isChecked is set above, so the initial state does not trigger an
        // animation.
        switch.setOnCheckedChangeListener { button, isChecked ->
            onSwitchChanged(this, button, isChecked)
        }

        // Build dialog
        val builder = AlertDialog.Builder(activity)
        // Only the positive button persists; the negative button and cancel handlers leave prefs
        // untouched.
        builder.setTitle(ViewerStrings.f_pp_setting_title)
            .setPositiveButton(
                ViewerStrings.f_pp_setting_button
            ) { dialogInterface, which ->
                applySettings(activity, switch, this, max, seekBar, ece, dialogInterface, which)
            }
            .setNegativeButton(ViewerStrings.f_pp_setting_cancel_button) { dialogInterface, which ->
                onNegativeClick(
                    dialogInterface,
                    which
                )
            }
        val dialog = builder.create()

        dialog.setOnCancelListener {
            onDialogCancel(it)
        }
        dialog.setView(dialogView, 0, 0, 0, 0)

        // Needed before onResume, where refreshSelection highlights and previews this index.
        selectedIndex = p.getPreventPeepingImagePattern(activity)

        val opacityContainer = dialogView.findViewById<View>(ViewerIds.opacityContainer)
        // Each guard is stretched to the height of the control area it covers once that area has
        // been laid out.
        syncHeightOnLayout(opacityGuard, opacityContainer)
        syncHeightOnLayout(patternGuard, patternEntryContainer)

        return dialog
    }

    override fun onResume() {
        super.onResume()
        // refreshSelection and scheduleScroll look their views up through the shown dialog, so
        // they run here.
        refreshSelection()
        scheduleScroll()
    }

    private fun scheduleScroll() {
        val timer = Timer()
        // The task runs on the timer's own thread after 100 ms, so view access is handed to the UI
        // thread. Nothing is scrolled if the fragment is detached or its dialog is gone by then.
        timer.schedule(object : TimerTask() {
            override fun run() {
                activity?.runOnUiThread {
                    if (this@PreventPeepingDialog.dialog != null) {
                        scrollSelectedOnUiThread(this@PreventPeepingDialog)
                    }
                }
            }
        }, 100)
    }

    /**
     * Scrolls only when the selected entry is entirely off-screen; entries that are partly visible
     * are left where they are.
     */
    private fun scrollSelectedIntoView() {
        val patternEntryContainer = dialog?.findViewById<View>(ViewerIds.patternEntryContainer) as ViewGroup
        val entryWidth = patternEntryContainer.getChildAt(0).layoutParams.width
        // Uses the first child's width for every entry, so the container must have at least one
        // child.
        val position = (selectedIndex * entryWidth).toFloat()

        // scroll the view only if the selection is outside the visible area
        val scrollView = dialog?.findViewById<View>(ViewerIds.patternScrollView) as HorizontalScrollView
        val currentPosition = scrollView.scrollX.toFloat()
        // Entry off the left edge: e.g. width 140, index 1 gives 140; with scrollX 400, 280 < 400,
        // so it scrolls to 140 and the entry sits at the left edge.
        if (position + entryWidth < currentPosition) {
            scrollView.smoothScrollTo(position.toInt(), 0)
        } else if (position > currentPosition + scrollView.width) {
            scrollView.smoothScrollTo(position.toInt() + entryWidth - scrollView.width, 0)
        }
    }

    /**
     * Redraws the highlight, preview pattern and preview alpha from selectedIndex and the seek
     * bar.
     */
    @SuppressLint("NewApi")
    private fun refreshSelection() {
        // loop over entries and give the current selection a highlighted
        // background
        val entryLayout = dialog?.findViewById<View>(ViewerIds.patternEntryContainer) as ViewGroup
        val layoutCount = entryLayout.childCount
        for (i in 0 until layoutCount) {
            // Opaque blue ARGB for the selected entry and transparent for every other one, so a
            // previous highlight is cleared.
            val color = if (i == selectedIndex) 0xFF52A2C5.toInt() else Color.TRANSPARENT
            val layoutItem = entryLayout.getChildAt(i)
            layoutItem.setBackgroundColor(color)
        }

        // set new image
        val preventPeepingImage = dialog?.findViewById<View>(ViewerIds.preventPeepingImage)
        val images = activity!!.resources.obtainTypedArray(ResourceIds.patternEntryImages)
        // selectedIndex must lie within the typed array; each call loads a fresh drawable and then
        // recycles the array.
        val image = images.getDrawable(selectedIndex) as BitmapDrawable
        image.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
        preventPeepingImage?.background = image
        images.recycle()

        // set opacity
        val seekBar = dialog?.findViewById<View>(ViewerIds.opacitySeekBar) as SeekBar
        val max = seekBar.max
        // Same progress-to-alpha mapping as applySettings, so the preview matches the value that
        // would be saved.
        PatternViewHelper.applyAlpha(
            preventPeepingImage,
            ((100 - max) / 2 + seekBar.progress) / 100.0f
        )
    }

    /**
     * Passes StyleIds.patternEntryLabel as the default style attribute; onCreateDialog also
     * applies it as a text appearance.
     */
    class EntryLabelView(context: Context) :
        AppCompatTextView(context, null, StyleIds.patternEntryLabel)

    @SuppressLint("NewApi")
    private fun syncHeightOnLayout(guard1: View, guard2: View) {
        val guard1ViewTreeObserver = guard1.viewTreeObserver
        guard1ViewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {

            override fun onGlobalLayout() {
                val params1 = guard1.layoutParams as FrameLayout.LayoutParams
                params1.height = guard2.height
                guard1.layoutParams = params1
                // Removed after the first layout so the copy happens once and the height change
                // does not retrigger it.
                guard1.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })
    }

    /**
     * Switch transition. Enabling shows the preview pattern and fades the guards from opacityLevel
     * to 0 over 300 ms, then removes them. Disabling shows the guards and fades them from 0 up to
     * opacityLevel.
     */
    private fun animateOverlay(isPreventPeepingEnabled: Boolean) {
        val context = dialog?.findViewById<View>(ViewerIds.patternGuard)
        // Giving the guards click listeners makes them clickable, so taps on them go to the no-op
        // handlers while they are visible.
        context?.setOnClickListener { onPatternViewClick(it) }
        val preventPeepingGuardOpacity = dialog?.findViewById<View>(ViewerIds.opacityGuard)
        preventPeepingGuardOpacity?.setOnClickListener { onOpacityViewClick(it) }
        val preventPeepingGuard = dialog?.findViewById<View>(ViewerIds.preventPeepingImage)

        if (isPreventPeepingEnabled) {
            preventPeepingGuard?.visibility = View.VISIBLE
        } else {
            context?.visibility = View.VISIBLE
            preventPeepingGuardOpacity?.visibility = View.VISIBLE
        }
        val fromAlpha = if (isPreventPeepingEnabled) {
            opacityLevel
        } else {
            0.0f
        }
        val toAlpha = if (isPreventPeepingEnabled) {
            0.0f
        } else {
            opacityLevel
        }

        val animOverlay = AlphaAnimation(fromAlpha, toAlpha)
        val animOpacity = AlphaAnimation(fromAlpha, toAlpha)
        val seekBar = dialog?.findViewById<View>(ViewerIds.opacitySeekBar) as SeekBar
        val max = seekBar.max
        // The preview takes the seek bar alpha when enabled; when disabled it stays visible but at
        // alpha 0.
        val opacity =
            if (isPreventPeepingEnabled) ((100 - max) / 2 + seekBar.progress) / 100.0f
            else 0.0f
        animOverlay.duration = 300L
        animOpacity.duration = 300L
        if (isPreventPeepingEnabled) {
            animOverlay.setAnimationListener(object : AnimationEndListener() {
                override fun onAnimationEnd(animation: Animation) {
                    context?.visibility = View.GONE
                }
            })
            animOpacity.setAnimationListener(object : AnimationEndListener() {
                override fun onAnimationEnd(animation: Animation) {
                    preventPeepingGuardOpacity?.visibility = View.GONE
                }
            })
        } else {
            animOverlay.setAnimationListener(object : AnimationEndListener() {
                override fun onAnimationEnd(animation: Animation) {
                    // The AlphaAnimation's alpha is not kept after it ends, so the view's own
                    // alpha is set to opacityLevel to hold the covered state.
                    PatternViewHelper.applyAlpha(context, opacityLevel)
                }
            })
            animOpacity.setAnimationListener(object : AnimationEndListener() {
                override fun onAnimationEnd(animation: Animation) {
                    PatternViewHelper.applyAlpha(preventPeepingGuardOpacity, opacityLevel)
                }
            })
        }
        context?.startAnimation(animOverlay)
        preventPeepingGuardOpacity?.startAnimation(animOpacity)
        // Applied at once and not animated, unlike the guards.
        PatternViewHelper.applyAlpha(preventPeepingGuard, opacity)
    }

    private fun onPatternViewClick(view: View) {
        // nothing to do
    }

    private fun onOpacityViewClick(view: View) {
        // nothing to do
    }

    /**
     * Both the negative button and cancel leave AppPrefs as they were because only applySettings
     * writes them.
     */
    private fun onNegativeClick(dialogInterface: DialogInterface, which: Int) {
        // nothing to do
    }

    private fun onDialogCancel(dialogInterface: DialogInterface) {
        // nothing to do
    }

    private fun onPatternGuardClick(view: View) {
        // nothing to do
    }

    private fun onOpacityGuardClick(view: View) {
        // nothing to do
    }

    /**
     * Called from scheduleScroll's UI-thread runnable.
     */
    private fun scrollSelectedOnUiThread(dialog: PreventPeepingDialog) {
        dialog.scrollSelectedIntoView()
    }

    private fun onEntryClicked(index: Int, dialog: PreventPeepingDialog, view: View) {
        println("clicked:$view,i=$index")
        // Only the view state changes; the choice is saved when the positive button is pressed.
        dialog.selectedIndex = index
        dialog.refreshSelection()
    }

    private fun onSwitchChanged(
        dialog: PreventPeepingDialog,
        button: CompoundButton?,
        isPreventPeepingEnabled: Boolean,
    ) {
        // On enable, the selected entry is also scrolled into view 100 ms later through
        // scheduleScroll; the button argument is not used.
        if (isPreventPeepingEnabled) {
            dialog.animateOverlay(true)
            dialog.scheduleScroll()
        } else {
            dialog.animateOverlay(false)
        }
    }
}
