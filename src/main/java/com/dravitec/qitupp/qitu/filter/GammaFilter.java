package com.dravitec.qitupp.qitu.filter;

/** Gamma curve with exponent gamma/100: below 100 lightens the mid-tones, above darkens them. */
public class GammaFilter implements IImageFilter {
    private final int gamma;

    public GammaFilter(int gamma) {
        this.gamma = gamma;
    }

    public Image process(Image im) {
        int[] t = new int[256];
        for (int v = 0; v < 256; v++) {
            t[v] = (int) Math.round(255 * Math.pow(v / 255.0, gamma / 100.0));
        }
        im.map(t, t, t);
        return im;
    }
}
