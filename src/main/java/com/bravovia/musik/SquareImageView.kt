/*
 * Makes an ImageView square, with its side equal to the offered width capped at 360dp.
 */
package com.bravovia.musik

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView

/** Caps dimension at ~360dp and keeps it square. */
class SquareImageView @JvmOverloads constructor(
    ctx: Context, attrs: AttributeSet? = null
) : ImageView(ctx, attrs) {
    override fun onMeasure(w: Int, h: Int) {
        // The height spec is ignored; at density 2, a 1000px width yields 720px.
        val s = minOf(View.MeasureSpec.getSize(w), (360 * resources.displayMetrics.density).toInt())
        setMeasuredDimension(s, s)
    }
}
