package com.dravitec.qitupp.qitu.filter;

/** Paints a soft border of the given colour: full at the edges, fading out an eighth of the way in. */
public class PaintBorderFilter implements IImageFilter {
    private final int color;

    public PaintBorderFilter(int color) {
        this.color = color;
    }

    public Image process(Image im) {
        float bw = Math.max(1, Math.min(im.width, im.height) / 8);
        for (int i = 0; i < im.colors.length; i++) {
            int x = i % im.width, y = i / im.width, c = im.colors[i];
            int d = Math.min(Math.min(x, im.width - 1 - x), Math.min(y, im.height - 1 - y));
            if (d < bw) {
                float a = (bw - d) / bw;
                a *= a;
                im.colors[i] = Image.rgb(c, mix(c >> 16, color >> 16, a), mix(c >> 8, color >> 8, a), mix(c, color, a));
            }
        }
        return im;
    }

    private static int mix(int v, int t, float a) {
        return (int) ((v & 255) + ((t & 255) - (v & 255)) * a);
    }
}
