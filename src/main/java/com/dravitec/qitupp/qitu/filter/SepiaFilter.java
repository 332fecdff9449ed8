package com.dravitec.qitupp.qitu.filter;

/** Sepia: the grey of each pixel, warmed (more red, less blue). */
public class SepiaFilter implements IImageFilter {
    public Image process(Image im) {
        for (int i = 0; i < im.colors.length; i++) {
            int c = im.colors[i], l = Image.lum(c);
            im.colors[i] = Image.rgb(c, l + 40, l + 20, l - 20);
        }
        return im;
    }
}
