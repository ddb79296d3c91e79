package com.galrivio.aldowaysri;

/**
 * The attribute arrays that the app's own views read with obtainStyledAttributes. Each array is in
 * the index order its view reads, which is also the ascending order of the attribute ids.
 */
public final class ResourceIds {

    private ResourceIds() {
    }

    public static final class Styleable {

        /** 0 keepAspectRatio, 1 parentHeightRatio, 2 parentId, 3 parentWidthRatio. */
        public static final int[] AspectRatioImageView = {
                R.attr.keepAspectRatio, R.attr.parentHeightRatio, R.attr.parentId, R.attr.parentWidthRatio };

        /** 0 insetForeground. */
        public static final int[] ScrimInsetsFrameLayout = { R.attr.insetForeground };
        public static final int[] ScrimInsetsLinearLayout = ScrimInsetsFrameLayout;
        public static final int[] ScrimInsetsRelativeLayout = ScrimInsetsFrameLayout;

        private Styleable() {
        }
    }
}
