/*
 * ImageView that, in each of its two constructors, loads the progress animation resource and sets
 * it on itself. An instance inflated from XML therefore already has that animation set.
 */
package jp.co.brirovia.android.nextviewer.core.widget

import android.content.Context
import android.util.AttributeSet
import android.view.animation.AnimationUtils
import android.widget.ImageView
import app.request.ResourceLayouts

class MkProgress : ImageView {

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        super.setAnimation(AnimationUtils.loadAnimation(context, ResourceLayouts.progressAnimation))
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        super.setAnimation(AnimationUtils.loadAnimation(context, ResourceLayouts.progressAnimation))
    }
}
