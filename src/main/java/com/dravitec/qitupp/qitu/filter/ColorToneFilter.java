package com.dravitec.qitupp.qitu.filter;

/** Tones the photo in one colour: each pixel moves towards that colour at its own brightness, depth/255 of the way. */
public class ColorToneFilter implements IImageFilter {
    private final int color, depth;

    public ColorToneFilter(int color, int depth) {
        this.color = color;
        this.depth = depth;
    }

    public Image process(Image im) {
        for (int i = 0; i < im.colors.length; i++) {
            int c = im.colors[i], l = Image.lum(c);
            im.colors[i] = Image.rgb(c, tone(c >> 16, color >> 16, l), tone(c >> 8, color >> 8, l), tone(c, color, l));
        }
        return im;
    }

    private int tone(int v, int t, int l) {
        v &= 255;
        return v + ((t & 255) * l / 255 - v) * depth / 255;
    }
}
