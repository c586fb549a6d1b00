package com.bravovia.musik

import android.view.View
import androidx.viewpager2.widget.ViewPager2
import kotlin.math.min

/**
 * Carousel for the queue deck: the current page sits at full scale and
 * full opacity, pages further ahead shrink and dim (pure scale + alpha,
 * zero translation, zero rotation).
 */
class QueueCarouselTransformer : ViewPager2.PageTransformer {
    override fun transformPage(page: View, position: Float) {
        // The pivot is on the left edge, so shrunken pages stay anchored at the left.
        page.pivotX = 0f
        page.pivotY = page.height / 2f
        page.translationX = 0f
        page.translationZ = 0f
        when {
            // Current page, and pages moving off it: full size, fading out.
            position <= 0f -> {
                page.scaleX = 1f
                page.scaleY = 1f
                // At position -0.5 the alpha is 0.4, and the page becomes fully transparent near
                // -0.83.
                page.alpha = (1f + 1.2f * position).coerceIn(0f, 1f)
            }
            // Pages ahead: smaller and dimmer the further away, up to two pages.
            else -> {
                val p = min(position, 2f)
                // At position 1 the scale is 0.91 and the alpha 0.72. At 2 they are 0.82 and 0.44,
                // and pages beyond that stay at those values.
                val s = 1f - 0.09f * p
                page.scaleX = s
                page.scaleY = s
                page.alpha = (1f - 0.28f * p).coerceAtLeast(0.4f)
            }
        }
    }
}
