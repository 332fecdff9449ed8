package com.dravitec.qitupp.qitu.filter;

/** Four levels per channel (0, 85, 170, 255): a poster-like palette of 64 colours. */
public class ColorQuantizeFilter implements IImageFilter {
    public Image process(Image im) {
        int[] t = new int[256];
        for (int v = 0; v < 256; v++) {
            t[v] = v * 4 / 256 * 85;
        }
        im.map(t, t, t);
        return im;
    }
}
