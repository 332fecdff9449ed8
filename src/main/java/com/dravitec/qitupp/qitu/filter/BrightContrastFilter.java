/*
 * Builds one shared table and maps all three channels through it.
 */
package com.dravitec.qitupp.qitu.filter;

/** Brighter (+20) and more contrast (x1.2 around mid-grey). */
public class BrightContrastFilter implements IImageFilter {
    public Image process(Image im) {
        int[] t = new int[256];
        for (int v = 0; v < 256; v++) {
            // Example: 128 gives 148, 0 clamps to 0, 255 clamps to 255.
            t[v] = Image.clamp((v - 128) * 6 / 5 + 148);
        }
        im.map(t, t, t);
        return im;
    }
}
