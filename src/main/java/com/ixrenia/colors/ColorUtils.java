package com.ixrenia.colors;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.graphics.Palette;

public class ColorUtils {

    public static int UNDEFINED_COLOR = -1;
    /**
     * Weights for isPriorColorUsingHSL; Palette HSL gives hue in degrees and saturation and
     * lightness in 0..1, so the hue term outweighs the other two.
     */
    public static float WEIGHT_HUE = 5;
    public static float WEIGHT_SATURATION = 2;
    public static float WEIGHT_LIGHT = 1;

    /**
     * Delegates to the HSL ordering; isPriorColorUsingZValue is the alternative ordering.
     */
    public static boolean isPriorColor(Palette.Swatch swatch1, Palette.Swatch swatch2, boolean preferMoreDark) {
        return isPriorColorUsingHSL(swatch1, swatch2, preferMoreDark);
    }

    public static boolean isPriorColorUsingZValue(Palette.Swatch swatch1, Palette.Swatch swatch2) {
        return colorZValue(Color.red(swatch1.getRgb()), Color.green(swatch1.getRgb()), Color.blue(swatch1.getRgb())) <
                colorZValue(Color.red(swatch2.getRgb()), Color.green(swatch2.getRgb()), Color.blue(swatch2.getRgb()));
    }

    /**
     * Returns true when swatch1 sorts before swatch2; on an exact score tie the result is
     * preferMoreDark.
     */
    public static boolean isPriorColorUsingHSL(Palette.Swatch swatch1, Palette.Swatch swatch2, boolean preferMoreDark) {
        // Hue is shifted 50 degrees and wrapped, so hue 310 scores 0 and hue 0 scores 50 before
        // weighting.
        float v1 = ((swatch1.getHsl()[0] + 50) % 360) * WEIGHT_HUE +
                (swatch1.getHsl()[1]) * WEIGHT_SATURATION +
                (swatch1.getHsl()[2]) * WEIGHT_LIGHT;
        float v2 = ((swatch2.getHsl()[0] + 50) % 360) * WEIGHT_HUE +
                (swatch2.getHsl()[1]) * WEIGHT_SATURATION +
                (swatch2.getHsl()[2]) * WEIGHT_LIGHT;
        return v1 < v2 || (v1 == v2 && preferMoreDark);
    }

    /**
     * Interleaves the bits of the three channels into a Z-order (Morton) value.
     */
    public static int colorZValue(int red, int green, int blue) {
        // Each channel's bits land every third position, offset 0, 1 and 2, e.g. red=green=blue=1
        // gives 1+2+4=7; 8-bit channels stay within a positive int.
        return split(red) + (split(green) << 1) + (split(blue) << 2);
    }

    // spreads the bits of v so that two zero bits follow each of them
    public static int split(int v) {
        // Masks allow up to 10 input bits; each step halves the group size, e.g. split(5) turns
        // 101b into 1000001b = 65.
        int x = (v << 12 | v) & 0x3000ff;
        x = (x << 8 | x) & 0x30f00f;
        x = (x << 4 | x) & 0x30c30c3;
        x = (x << 2 | x) & 0x9249249;
        return x;
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {

        Bitmap bitmap;
        // Returns the drawable's own bitmap rather than a copy, so the caller shares it.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
            return bitmap;
        } else {
            // Drawables without an intrinsic size get a 1x1 bitmap so createBitmap receives
            // positive dimensions.
            if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0)
                bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                        drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            else
                bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(bitmap);
        // This changes the drawable's bounds for later use as well.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public static boolean isLowSaturation(Palette.Swatch s) {
        return s.getHsl()[1] < 0.25f;
    }

    // clamp the color's brightness into a middle range
    public static int getSaturationBalancedColor(Palette.Swatch s) {
        int color = s.getRgb();
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);

        // Hue and saturation are kept; value 0.9 becomes 0.6 and 0.3 becomes 0.45.
        hsv[2] = Math.max(0.45f, Math.min(0.6f, hsv[2]));
        return Color.HSVToColor(hsv);
    }
}
