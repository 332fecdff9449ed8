package com.dravitec.qitupp.qitu.filter;

/** A rainbow laid diagonally over the photo, three tenths strong. */
public class RainBowFilter implements IImageFilter {
    public Image process(Image im) {
        for (int i = 0; i < im.colors.length; i++) {
            int c = im.colors[i];
            float h = 6f * ((i % im.width) + (i / im.width)) / (im.width + im.height);
            im.colors[i] = Image.rgb(c, mix(c >> 16, Math.abs(h - 3) - 1), mix(c >> 8, 2 - Math.abs(h - 2)), mix(c, 2 - Math.abs(h - 4)));
        }
        return im;
    }

    /** 70 % of v and 30 % of the hue's channel (f clamped to 0..1). */
    private static int mix(int v, float f) {
        return ((v & 255) * 7 + Image.clamp((int) (f * 255)) * 3) / 10;
    }
}
