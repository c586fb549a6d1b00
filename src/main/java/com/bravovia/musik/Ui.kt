/*
 * Small View helpers that convert dp to pixels and animate a press-scale effect from a touch
 * listener.
 */
package com.bravovia.musik

import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator

/**
 * Truncates, so 5dp at density 1.5 gives 7px.
 */
fun View.dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

/**
 * Scale a view down while pressed, then "pop" back with a slight overshoot.
 */
fun View.jelly(down: Float = 0.94f) {
    setOnTouchListener { v, e ->
        when (e.action) {
            MotionEvent.ACTION_DOWN ->
                v.animate().scaleX(down).scaleY(down).setDuration(90)
                    .setInterpolator(DecelerateInterpolator()).start()
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
                v.animate().scaleX(1f).scaleY(1f).setDuration(200)
                    .setInterpolator(OvershootInterpolator(1.2f)).start()
        }
        // Returning false leaves the event unconsumed, so clicks still reach the view's click
        // listener.
        false
    }
}
