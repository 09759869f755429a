/*
 * Pairs attribute id arrays with constants giving each attribute's position in its array.
 */
package pl.droidsonroids.gif;

/**
 * Styleable attribute arrays and indices used by the GIF views.
 */
public final class ResourceIds {

    public static final class Styleable {
        public static final int[] GifView = new int[]{R.attr.freezesAnimation, R.attr.loopCount};
        public static final int[] GifTextureView = new int[]{R.attr.gifSource, R.attr.isOpaque};

        /**
         * Each index must match its attribute's position in the array above, so reordering an
         * array without updating these constants reads the wrong attribute.
         */
        public static final int GifView_freezesAnimation = 0;
        public static final int GifView_loopCount = 1;

        public static final int GifTextureView_gifSource = 0;
        public static final int GifTextureView_isOpaque = 1;
    }

}
