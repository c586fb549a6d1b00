package com.bravovia.musik

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

/**
 * Stacked queue carousel: the pages are laid out without clipping and transformed
 * by [QueueCarouselTransformer] so upcoming entries peek out beside the current card.
 */
/** @return a function that re-applies the carousel transform (call after queue/layout changes). */
fun ViewPager2.setupQueue(ad: QueueAdapter): () -> Unit {
    adapter = ad
    offscreenPageLimit = 3  // keep the peeking stack cards alive

    setClipChildren(false)
    setClipToPadding(false)
    // ViewPager2 hosts its pages in a RecyclerView at child index 0, and the clipping, padding and
    // transforms below all go on that list.
    val rv = getChildAt(0) as RecyclerView
    rv.clipChildren = false
    rv.clipToPadding = false
    rv.overScrollMode = RecyclerView.OVER_SCROLL_NEVER
    // Pad the end by the peek strip so the last track can still settle in place.
    val end = (96 * resources.displayMetrics.density).toInt()
    rv.setPadding(0, 0, end, 0)
    val tf = QueueCarouselTransformer()
    setPageTransformer(tf)

    // Re-apply the stacking transform from each child's actual position in the list.
    val refresh = {
        for (i in 0 until rv.childCount) {
            val c = rv.getChildAt(i)
            if (c.width > 0) {
                // Position is the offset in page widths from the padded start: a child whose left
                // edge is one width past the padding gets 1.0.
                tf.transformPage(c, (c.left - rv.paddingLeft).toFloat() / c.width)
            }
        }
    }
    rv.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> refresh() }
    // Newly attached children get transformed once they are in the window.
    rv.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
        override fun onChildViewAttachedToWindow(view: View) {
            // Posted so the transform runs after layout, when the child's left and width are set.
            view.post(refresh)
        }
        override fun onChildViewDetachedFromWindow(view: View) {}
    })
    return refresh
}
