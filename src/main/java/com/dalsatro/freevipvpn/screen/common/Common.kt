/*
 * Starts three endless scale animations on the ring images so they pulse together. The small and
 * light rings grow to 1.7 and 1.5 times over 2500 ms, then restart from their starting scale.
 */
package com.dalsatro.freevipvpn.screen.common

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.widget.ImageView

object Common {
    fun startPulseAnimation(ivRingSmall: ImageView, ivRingLight: ImageView, ivRingBig: ImageView) {
        // Only an end value is given, so each animator starts from the view's scale at the moment
        // start() runs.
        val fadeAnimationSmall = ObjectAnimator.ofPropertyValuesHolder(
            ivRingSmall,
            PropertyValuesHolder.ofFloat("scaleX", 1.7f),
            PropertyValuesHolder.ofFloat("scaleY", 1.7f)
        )
        fadeAnimationSmall.duration = 2500
        fadeAnimationSmall.repeatCount = 0
        fadeAnimationSmall.repeatCount = ObjectAnimator.INFINITE

        val fadeAnimationLight = ObjectAnimator.ofPropertyValuesHolder(
            ivRingLight,
            PropertyValuesHolder.ofFloat("scaleX", 1.5f),
            PropertyValuesHolder.ofFloat("scaleY", 1.5f)
        )
        fadeAnimationLight.duration = 2500
        fadeAnimationLight.repeatCount = 0
        fadeAnimationLight.repeatCount = ObjectAnimator.INFINITE

        val fadeAnimationBig = ObjectAnimator.ofPropertyValuesHolder(
            ivRingBig,
            PropertyValuesHolder.ofFloat("scaleX", 1.1f),
            PropertyValuesHolder.ofFloat("scaleY", 1.1f)
        )
        fadeAnimationBig.duration = 1250
        fadeAnimationBig.repeatCount = ObjectAnimator.INFINITE
        // REVERSE plays 1250 ms up to 1.1 and 1250 ms back down. This gives the big ring the same
        // 2500 ms cycle as the other two rings.
        fadeAnimationBig.repeatMode = ObjectAnimator.REVERSE

        fadeAnimationBig.start()
        fadeAnimationSmall.start()
        fadeAnimationLight.start()
    }
}
