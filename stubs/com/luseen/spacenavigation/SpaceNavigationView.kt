// Stand-in for SpaceNavigationView: a bar of the added items, split by a round centre button. Taps,
// long taps and a second tap on the centre within the double-tap time call the SpaceOnClickListener.
// The current item (-1: the centre button) is shown selected and at full opacity, the others dimmed.
// An item whose name is already in the bar is not added again (LaunchUtils adds them on each resume).
package com.luseen.spacenavigation

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.os.SystemClock
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewConfiguration
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat

class SpaceNavigationView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private val items = ArrayList<SpaceItem>()
    private var listener: SpaceOnClickListener? = null
    private var current = -1
    private var iconOnly = false
    private var rippleColor = Color.LTGRAY
    private var lastCentreClick = -1L

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        build()
    }

    fun addSpaceItem(item: SpaceItem) {
        if (items.none { it.name == item.name }) {
            items.add(item)
            build()
        }
    }

    fun showIconOnly() {
        iconOnly = true
        build()
    }

    fun setCentreButtonRippleColor(colorRes: Int) {
        rippleColor = ContextCompat.getColor(context, colorRes)
        build()
    }

    fun changeCurrentItem(index: Int) {
        current = index
        build()
    }

    fun setSpaceOnClickListener(listener: SpaceOnClickListener) {
        this.listener = listener
    }

    private fun build() {
        removeAllViews()
        items.forEachIndexed { i, item ->
            if (i == items.size / 2) addView(centreButton())
            addView(itemView(i, item), LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        }
        if (items.isEmpty()) addView(centreButton())
    }

    private fun itemView(index: Int, item: SpaceItem): View = LinearLayout(context).apply {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        addView(ImageView(context).apply { setImageResource(item.icon) })
        if (!iconOnly) addView(TextView(context).apply { text = item.name })
        isSelected = index == current
        alpha = if (isSelected) 1f else 0.5f
        setOnClickListener {
            if (index == current) listener?.onItemReselected(index, item.name)
            else {
                changeCurrentItem(index)
                listener?.onItemClick(index, item.name)
            }
        }
        setOnLongClickListener { listener?.onItemLongClick(index, item.name); true }
    }

    /**
     * The icon and its dark grey circle are fixed here and the layout's attributes are ignored,
     * whereas the library's view reads its centre button icon and colour from attributes such as
     * centre_button_icon and centre_button_color.
     */
    private fun centreButton(): View = ImageView(context).apply {
        val size = (56 * resources.displayMetrics.density).toInt()
        layoutParams = LayoutParams(size, size)
        scaleType = ImageView.ScaleType.CENTER
        setImageResource(android.R.drawable.ic_media_play)
        background = RippleDrawable(ColorStateList.valueOf(rippleColor),
            ShapeDrawable(OvalShape()).apply { paint.color = Color.DKGRAY }, null)
        isSelected = current == -1
        setOnClickListener {
            val now = SystemClock.uptimeMillis()
            if (lastCentreClick >= 0 && now - lastCentreClick < ViewConfiguration.getDoubleTapTimeout()) {
                listener?.onCentreButtonDoubleClick()
                lastCentreClick = -1
            } else {
                listener?.onCentreButtonClick()
                lastCentreClick = now
            }
        }
        setOnLongClickListener { listener?.onCentreButtonLongClick(); true }
    }
}
