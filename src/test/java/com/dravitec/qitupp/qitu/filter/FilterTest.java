/*
 * Runs image filters on tiny one-row bitmaps and checks the colour changes they make. run wraps
 * the bitmap in an Image, lets the filter process it, copies the buffer back and returns the
 * result bitmap.
 */
package com.dravitec.qitupp.qitu.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Filters of QtmakeimageActivity.initfilterarray, run as its processImageTask runs them. */
@RunWith(RobolectricTestRunner.class)
public class FilterTest {
    /**
     * A muted blue-grey whose channels rise from red to blue, so warming shows up as that order
     * reversing.
     */
    private static final int BLUEGREY = Color.rgb(100, 110, 140);

    private static Bitmap run(IImageFilter filter, Bitmap src) {
        Image img = filter.process(new Image(src));
        img.copyPixelsFromBuffer();
        return img.getImage();
    }

    /**
     * Lays the colours out as one row: the width is the number of colours and pixel x holds
     * colors[x].
     */
    private static Bitmap photo(int... colors) {
        return Bitmap.createBitmap(colors, colors.length, 1, Bitmap.Config.ARGB_8888);
    }

    @Test
    public void sepiaWarmsACopyAndLeavesTheSource() {
        Bitmap src = photo(BLUEGREY, BLUEGREY);
        int c = run(new SepiaFilter(), src).getPixel(0, 0);
        // Sepia is checked by channel order only: red > green > blue, the reverse of BLUEGREY's
        // 100 < 110 < 140.
        assertTrue(Color.red(c) > Color.green(c) && Color.green(c) > Color.blue(c));
        assertEquals(BLUEGREY, src.getPixel(0, 0));
    }

    @Test
    public void thresholdGammaAndBrightnessMoveTheTones() {
        // 170 grey must land above the cutoff. 90 grey and BLUEGREY, with no channel above 140,
        // must land below it.
        Bitmap out = run(new ThresholdFilter(), photo(Color.rgb(90, 90, 90), Color.rgb(170, 170, 170), BLUEGREY));
        assertEquals(Color.BLACK, out.getPixel(0, 0));
        assertEquals(Color.WHITE, out.getPixel(1, 0));
        assertEquals(Color.BLACK, out.getPixel(2, 0));
        int grey = Color.rgb(128, 128, 128);
        // Mid-grey 128 must come out brighter under GammaFilter(50) and under a default
        // BrightContrastFilter. Only the red channel is sampled.
        assertTrue(Color.red(run(new GammaFilter(50), photo(grey)).getPixel(0, 0)) > 128);
        assertTrue(Color.red(run(new BrightContrastFilter(), photo(grey)).getPixel(0, 0)) > 128);
    }

    @Test
    public void neonBlackensFlatAreasAndLightsEdges() {
        // Three equal pixels then white: the flat run must turn black at x=0, while the jump to
        // white leaves x=3 with red above 200.
        Bitmap out = run(new NeonFilter(), photo(BLUEGREY, BLUEGREY, BLUEGREY, Color.WHITE));
        assertEquals(Color.BLACK, out.getPixel(0, 0));
        assertTrue(Color.red(out.getPixel(3, 0)) > 200);
    }
}
