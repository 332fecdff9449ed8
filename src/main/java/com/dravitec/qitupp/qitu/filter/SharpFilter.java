package com.dravitec.qitupp.qitu.filter;

/** Sharpens: each pixel five times, less its four neighbours. */
public class SharpFilter implements IImageFilter {
    public Image process(Image im) {
        im.convolve(new int[]{0, -1, 0, -1, 5, -1, 0, -1, 0}, 0);
        return im;
    }
}
