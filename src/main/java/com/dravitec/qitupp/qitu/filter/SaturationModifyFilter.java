package com.dravitec.qitupp.qitu.filter;

/** Stronger colours: each channel 1.5 times as far from the pixel's grey. */
public class SaturationModifyFilter implements IImageFilter {
    public Image process(Image im) {
        for (int i = 0; i < im.colors.length; i++) {
            int c = im.colors[i], l = Image.lum(c);
            im.colors[i] = Image.rgb(c, l + (((c >> 16) & 255) - l) * 3 / 2, l + (((c >> 8) & 255) - l) * 3 / 2, l + ((c & 255) - l) * 3 / 2);
        }
        return im;
    }
}
