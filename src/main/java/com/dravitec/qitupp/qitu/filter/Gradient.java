package com.dravitec.qitupp.qitu.filter;

/** Colours spread evenly from 0 to 1; getColor(t) mixes the two around t. */
public class Gradient {
    private final int[] colors;

    public Gradient(int... colors) {
        this.colors = colors;
    }

    public int getColor(float t) {
        float p = Math.max(0f, Math.min(1f, t)) * (colors.length - 1);
        int i = Math.min((int) p, colors.length - 2);
        float f = p - i;
        int a = colors[i], b = colors[i + 1];
        return Image.rgb(0xff000000, mix(a >> 16, b >> 16, f), mix(a >> 8, b >> 8, f), mix(a, b, f));
    }

    private static int mix(int a, int b, float f) {
        return (int) ((a & 255) + ((b & 255) - (a & 255)) * f);
    }

    /** Sunset: orange, rose, purple. */
    public static Gradient Scene() {
        return new Gradient(0xffff9933, 0xffcc3366, 0xff663399);
    }

    /** Sea: light blue to deep blue. */
    public static Gradient Scene1() {
        return new Gradient(0xff66ccff, 0xff0066cc);
    }

    /** Spring: yellow-green to green. */
    public static Gradient Scene3() {
        return new Gradient(0xffccff66, 0xff33cc66);
    }
}
