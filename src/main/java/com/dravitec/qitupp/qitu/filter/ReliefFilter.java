package com.dravitec.qitupp.qitu.filter;

/** Relief (emboss): grey where flat, light and dark along edges as if lit from one side. */
public class ReliefFilter implements IImageFilter {
    public Image process(Image im) {
        im.convolve(new int[]{-1, -1, 0, -1, 0, 1, 0, 1, 1}, 128);
        for (int i = 0; i < im.colors.length; i++) {
            int c = im.colors[i], l = Image.lum(c);
            im.colors[i] = Image.rgb(c, l, l, l);
        }
        return im;
    }
}
