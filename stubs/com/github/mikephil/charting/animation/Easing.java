// Stand-in for MPAndroidChart's Easing: only what this app calls.
package com.github.mikephil.charting.animation;

/**
 * Easing curves for chart animations.
 */
public class Easing {
    public enum EasingOption {
        Linear,
        EaseInSine,
        EaseOutCirc;

        /**
         * Maps elapsed time (0..1) to animation progress (0..1).
         */
        public float getInterpolation(float input) {
            switch (this) {
                case EaseInSine:
                    return 1f - (float) Math.cos(input * Math.PI / 2);
                case EaseOutCirc:
                    return (float) Math.sqrt(1f - (input - 1f) * (input - 1f));
                default:
                    return input;
            }
        }
    }
}
