/*
 * onTouch feeds every event to the scale detector, only when pinch is on, and to the gesture
 * detector, then tracks the one-finger drag itself from raw screen coordinates. Scale and
 * translation are written straight onto the view, so both carry over to later gestures. The
 * percent listener hears each new scale; both listeners are optional and may be set at any time.
 */
package com.brideto.app.tabVideo.zoom

import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View

/**
 * Touch handling for one view: with pan on, a one-finger drag moves it; with pinch on, two fingers
 * scale it. Taps and long presses go to OnGestureControl.
 */
class MultiTouchListener(private val view: View, private val pan: Boolean, private val pinch: Boolean) :
    View.OnTouchListener {

    interface OnGestureControl {
        fun onCustomViewSingleClick(e: MotionEvent?, view: View?)
        fun onCustomViewDoubleTap(e: MotionEvent?, view: View?)
        fun onCustomViewLongClick(e: MotionEvent?, view: View?)
    }

    private var percentListener: MyPercentListener? = null
    private var gestureControl: OnGestureControl? = null
    // A drag pans only while a single finger has been down since ACTION_DOWN.
    private var dragging = false
    private var lastX = 0f
    private var lastY = 0f

    private val scaleDetector = ScaleGestureDetector(view.context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // Multiplies the current scale, so steps compound: at 3.5 a factor of 1.2 gives 4.2,
            // clamped to 4. scaleY takes the same value, keeping the aspect ratio.
            val scale = (view.scaleX * detector.scaleFactor).coerceIn(MIN_SCALE, MAX_SCALE)
            view.scaleX = scale
            view.scaleY = scale
            percentListener?.onScale(scale)
            return true
        }
    })

    private val gestureDetector = GestureDetector(view.context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            gestureControl?.onCustomViewSingleClick(e, view)
            return true
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            gestureControl?.onCustomViewDoubleTap(e, view)
            return true
        }

        override fun onLongPress(e: MotionEvent) {
            gestureControl?.onCustomViewLongClick(e, view)
        }
    })

    fun setMyPercentListener(l: MyPercentListener) {
        percentListener = l
    }

    fun setOnGestureControl(c: OnGestureControl) {
        gestureControl = c
    }

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        event ?: return false
        if (pinch) scaleDetector.onTouchEvent(event)
        gestureDetector.onTouchEvent(event)
        // Raw coordinates, since the view itself moves under the finger.
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                dragging = pan
                lastX = event.rawX
                lastY = event.rawY
            }
            // Once a second finger lands, the drag stays off for the rest of the gesture, even
            // after that finger lifts, so a pinch does not also pan.
            MotionEvent.ACTION_POINTER_DOWN -> dragging = false
            MotionEvent.ACTION_MOVE -> if (dragging) {
                // Moves by the finger's change since the last event: rawX going from 100 to 130
                // adds 30 px to translationX.
                view.translationX += event.rawX - lastX
                view.translationY += event.rawY - lastY
                lastX = event.rawX
                lastY = event.rawY
            }
        }
        // Returning true for every event, taps included, keeps the later MOVE and UP events coming
        // here.
        return true
    }

    companion object {
        private const val MIN_SCALE = 0.5f
        private const val MAX_SCALE = 4f
    }
}
