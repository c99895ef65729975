package com.mivorio.dev603083.app934728;

/**
 * Styleable attribute arrays of the custom views, read from the generated R.
 */
final class AppResources {
    private AppResources() {
    }

    static final class StyleableAttrs {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
        static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;

        private StyleableAttrs() {
        }
    }
}
