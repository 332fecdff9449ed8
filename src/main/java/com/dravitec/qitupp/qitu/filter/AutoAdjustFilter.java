/*
 * Builds one lookup table per colour channel from that channel's range over all pixels, then
 * remaps the image through the three tables.
 */
package com.dravitec.qitupp.qitu.filter;

/** Auto levels: stretches each channel's darkest to 0 and brightest to 255. */
public class AutoAdjustFilter implements IImageFilter {
    public Image process(Image im) {
        int[][] t = new int[3][256];
        for (int ch = 0; ch < 3; ch++) {
            int lo = 255, hi = 0, s = 16 - ch * 8;
            for (int c : im.colors) {
                lo = Math.min(lo, (c >> s) & 255);
                hi = Math.max(hi, (c >> s) & 255);
            }
            for (int v = 0; v < 256; v++) {
                // E.g. lo 50, hi 200: 125 maps to 127; a flat channel keeps the identity table.
                t[ch][v] = hi > lo ? (v - lo) * 255 / (hi - lo) : v;
            }
        }
        im.map(t[0], t[1], t[2]);
        return im;
    }
}
