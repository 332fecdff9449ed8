package com.dravitec.qitupp.qitu.filter;

/** Converts to YCbCr and stretches the given Cb and Cr ranges linearly onto the full -0.5..0.5, keeping Y. */
public class YCBCrLinearFilter implements IImageFilter {
    private final Range cb, cr;

    public YCBCrLinearFilter(Range cb, Range cr) {
        this.cb = cb;
        this.cr = cr;
    }

    public Image process(Image im) {
        for (int i = 0; i < im.colors.length; i++) {
            int c = im.colors[i];
            float r = ((c >> 16) & 255) / 255f, g = ((c >> 8) & 255) / 255f, b = (c & 255) / 255f;
            float y = 0.299f * r + 0.587f * g + 0.114f * b;
            float u = cb.stretch(0.564f * (b - y)), v = cr.stretch(0.713f * (r - y));
            im.colors[i] = Image.rgb(c, Math.round(255 * (y + 1.403f * v)), Math.round(255 * (y - 0.344f * u - 0.714f * v)), Math.round(255 * (y + 1.773f * u)));
        }
        return im;
    }

    /** The part min..max of a chroma axis. */
    public static class Range {
        public float min, max;

        public Range(float min, float max) {
            this.min = min;
            this.max = max;
        }

        float stretch(float v) {
            return Math.max(-0.5f, Math.min(0.5f, (v - min) / (max - min) - 0.5f));
        }
    }
}
