// Stand-in for MPAndroidChart's com.github.mikephil.charting.animation.Easing: the easing curve
// RadarChart.animateXY applies.
package com.github.mikephil.charting.animation;

public class Easing {
    public enum EasingOption {
        EaseInOutQuad;

        /** Maps animation time 0..1 to progress 0..1. */
        public float ease(float t) {
            return t < 0.5f ? 2f * t * t : -1f + (4f - 2f * t) * t;
        }
    }
}
