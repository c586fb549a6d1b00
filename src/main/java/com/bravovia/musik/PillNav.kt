/*
 * Draws a three-tab bar where one pill view sits behind a row of equal-width labels and moves by
 * animating its translationX to index times pillW. onSizeChanged sets pillW, and select, settle
 * and slideTo move the pill while paint restyles the labels. onInterceptTouchEvent takes the
 * gesture once the finger passes the touch slop, and onTouchEvent then drags the pill and snaps it
 * to a tab on release. current is the selected index that all these paths read, and only select
 * changes it.
 */
package com.bravovia.musik

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.abs

/**
 * Bottom navigation: a glass bar with a single pill that *slides* to the
 * active tab on a springy overshoot, and a subtle squeeze while the finger
 * is down. Built with plain views.
 */
class PillNav @JvmOverloads constructor(
    ctx: Context, attrs: AttributeSet? = null
) : FrameLayout(ctx, attrs) {

    /**
     * The tab count comes from this list, and the pill width, the clamps and the snapping all
     * divide by tabs.size.
     */
    private val labels = listOf("Pustaka", "Putar", "Cari")
    /**
     * Added before the label row, so it is drawn beneath the labels.
     */
    private val pill = View(ctx)
    private val tabs = labels.map { TextView(ctx) }
    /**
     * Stays zero until the first onSizeChanged, so any slide requested before then targets
     * translation 0.
     */
    private var pillW = 0
    /**
     * Kept so that a new slide or a drag can cancel the running animation.
     */
    private var slide: ObjectAnimator? = null
    var current = 0
        private set
    var onSelect: ((Int) -> Unit)? = null

    init {
        setBackgroundResource(R.drawable.bg_glass)
        setPadding(dp(4), dp(4), dp(4), dp(4))

        pill.setBackgroundResource(R.drawable.bg_pill)
        addView(pill, LayoutParams(0, LayoutParams.MATCH_PARENT))

        val row = LinearLayout(ctx)
        tabs.forEachIndexed { i, t ->
            t.text = labels[i]
            t.gravity = Gravity.CENTER
            t.textSize = 15f
            t.setOnClickListener { select(i) }
            // Weight 1 on zero width gives every label the same share, which matches the pillW
            // division.
            row.addView(t, LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        }
        addView(row, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        paint(current)
    }

    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
        super.onSizeChanged(w, h, ow, oh)
        // Integer share of the inner width: for example, w = 312 with 6 px padding on each side
        // gives 300 / 3 = 100.
        pillW = (w - paddingLeft - paddingRight) / tabs.size
        // Posted so the layout change runs after this size pass; the pill jumps to the current tab
        // without animating.
        post {
            pill.layoutParams = pill.layoutParams.apply { width = pillW }
            pill.translationX = (current * pillW).toFloat()
        }
    }

    fun select(i: Int, notify: Boolean = true) {
        // Choosing the current index again does nothing, so onSelect never fires twice for the
        // same tab; i is not range-checked.
        if (i == current) return
        current = i
        slideTo(i)
        paint(i)
        if (notify) onSelect?.invoke(i)
    }

    /**
     * Wiggly nav: a horizontal swipe on the bar drags the pill with the
     * finger and snaps to the nearest tab on release (bounce physics come
     * from the settle animation). A plain tap still jumps directly.
     */
    private val slop = ViewConfiguration.get(ctx).scaledTouchSlop
    private var downX = 0f
    private var dragging = false

    override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> { downX = e.x; dragging = false; pressIn() }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> pressOut()
            // Past the slop, the running slide stops and the parent is kept from intercepting;
            // returning true sends the rest of the gesture to onTouchEvent.
            MotionEvent.ACTION_MOVE -> if (!dragging && abs(e.x - downX) > slop) {
                dragging = true
                slide?.cancel()
                parent?.requestDisallowInterceptTouchEvent(true)
                return true // take over the gesture from the children and the parent
            }
        }
        return false
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> { downX = e.x; dragging = false; pressIn() }
            MotionEvent.ACTION_MOVE -> {
                // Applies the same slop test to gestures whose down arrived here directly because
                // no label took it.
                if (!dragging && abs(e.x - downX) > slop) { dragging = true; slide?.cancel() }
                if (dragging) {
                    // Centres the pill on the finger: with pillW 100, 6 px left padding and x 256,
                    // the translation is 200, which is the clamp maximum for three tabs.
                    val x = e.x - paddingLeft - pillW / 2f
                    pill.translationX = x.coerceIn(0f, (tabs.size - 1) * pillW.toFloat())
                    // Highlights the tab under the pill without changing current or calling
                    // onSelect.
                    paint(nearest())
                }
            }
            MotionEvent.ACTION_UP -> {
                pressOut()
                // A drag snaps to nearest; otherwise the touch x picks the tab, so x 156 gives
                // (156 - 6) / 100 = 1.5, truncated to 1.
                val target = if (dragging) nearest()
                else ((e.x - paddingLeft) / pillW).toInt().coerceIn(0, tabs.size - 1)
                dragging = false
                settle(target)
            }
            // A cancelled gesture puts the pill and the highlight back on current.
            MotionEvent.ACTION_CANCEL -> { pressOut(); dragging = false; settle(current) }
        }
        return true
    }

    private fun nearest(): Int {
        // Translation 140 with pillW 100 gives a centre of 190, which is tab 1.
        val center = pill.translationX + pillW / 2f
        return (center / pillW).toInt().coerceIn(0, tabs.size - 1)
    }

    private fun settle(target: Int) {
        // select returns early on the same index, so this branch restores the dragged pill and the
        // drag highlight itself.
        if (target == current) { slideTo(current); paint(current) } else select(target)
    }

    private fun slideTo(i: Int) {
        slide?.cancel()
        // Animates from wherever the pill is now, including a dragged position, to i times pillW,
        // with a slight overshoot.
        slide = ObjectAnimator.ofFloat(pill, TRANSLATION_X, (pillW * i).toFloat()).apply {
            duration = 340
            interpolator = OvershootInterpolator(1.05f)
            start()
        }
    }

    /** Press squeeze — the pill swells while held. */
    private fun pressIn() {
        // Cancels the previous scale animation so that press and release don't overlap; this is
        // separate from the slide animator.
        pill.animate().cancel()
        pill.animate().scaleX(1.07f).scaleY(1.12f).setDuration(140)
            .setInterpolator(DecelerateInterpolator()).start()
    }

    private fun pressOut() {
        pill.animate().cancel()
        pill.animate().scaleX(1f).scaleY(1f).setDuration(300)
            .setInterpolator(OvershootInterpolator(1.8f)).start()
    }

    private fun paint(selected: Int) {
        tabs.forEachIndexed { i, t ->
            val on = i == selected
            t.setTextColor(Color.parseColor(if (on) "#2563EB" else "#525252"))
            t.setTypeface(null, if (on) android.graphics.Typeface.BOLD else android.graphics.Typeface.NORMAL)
        }
    }
}
