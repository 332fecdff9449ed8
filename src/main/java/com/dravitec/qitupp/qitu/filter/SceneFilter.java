/*
 * Blends a gradient into the pixels in place: each pixel's position, projected onto the angle's
 * direction, picks a gradient colour by its 0..1 place along the image.
 */
package com.dravitec.qitupp.qitu.filter;

/** Lays a colour gradient over the photo (two fifths strong), running at the given angle in degrees. */
public class SceneFilter implements IImageFilter {
    private final float angle;
    private final Gradient gradient;

    public SceneFilter(float angle, Gradient gradient) {
        this.angle = angle;
        this.gradient = gradient;
    }

    public Image process(Image im) {
        double a = Math.toRadians(angle), dx = Math.cos(a), dy = Math.sin(a);
        double span = Math.abs(dx) * im.width + Math.abs(dy) * im.height;
        // With angle 0, min is 0 and span is the width, so a pixel at x gets position x/width.
        double min = Math.min(0, dx * im.width) + Math.min(0, dy * im.height);
        for (int i = 0; i < im.colors.length; i++) {
            int c = im.colors[i];
            int g = gradient.getColor((float) (((i % im.width) * dx + (i / im.width) * dy - min) / span));
            im.colors[i] = Image.rgb(c, blend(c >> 16, g >> 16), blend(c >> 8, g >> 8), blend(c, g));
        }
        return im;
    }

    private static int blend(int v, int g) {
        // Masks each channel to 8 bits, so callers can pass whole shifted colours.
        return ((v & 255) * 3 + (g & 255) * 2) / 5;
    }
}
