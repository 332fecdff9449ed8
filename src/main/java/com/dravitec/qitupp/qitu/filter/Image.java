package com.dravitec.qitupp.qitu.filter;

import android.graphics.Bitmap;

/** A bitmap's pixels in an ARGB buffer that the filters change; copyPixelsFromBuffer() puts them in destImage. */
public class Image {
    public Bitmap image;
    public Bitmap destImage;
    public int width, height;
    public int[] colors;

    public Image(Bitmap img) {
        image = img;
        width = img.getWidth();
        height = img.getHeight();
        colors = new int[width * height];
        img.getPixels(colors, 0, width, 0, 0, width, height);
        destImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    public void copyPixelsFromBuffer() {
        destImage.setPixels(colors, 0, width, 0, 0, width, height);
    }

    public Bitmap getImage() {
        return destImage;
    }

    static int clamp(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }

    /** The colour r, g, b (clamped) with the alpha of c. */
    static int rgb(int c, int r, int g, int b) {
        return (c & 0xff000000) | (clamp(r) << 16) | (clamp(g) << 8) | clamp(b);
    }

    static int lum(int c) {
        return (((c >> 16) & 255) * 299 + ((c >> 8) & 255) * 587 + (c & 255) * 114) / 1000;
    }

    /** Maps each channel through its table (0..255 each). */
    void map(int[] r, int[] g, int[] b) {
        for (int i = 0; i < colors.length; i++) {
            int c = colors[i];
            colors[i] = rgb(c, r[(c >> 16) & 255], g[(c >> 8) & 255], b[c & 255]);
        }
    }

    /** Applies a 3x3 kernel (row by row) to each channel, plus offset; edge pixels repeat outwards. */
    void convolve(int[] k, int offset) {
        int[] src = colors.clone();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int r = offset, g = offset, b = offset;
                for (int j = 0; j < 9; j++) {
                    int xx = Math.min(width - 1, Math.max(0, x + j % 3 - 1));
                    int yy = Math.min(height - 1, Math.max(0, y + j / 3 - 1));
                    int c = src[yy * width + xx];
                    r += k[j] * ((c >> 16) & 255);
                    g += k[j] * ((c >> 8) & 255);
                    b += k[j] * (c & 255);
                }
                colors[y * width + x] = rgb(src[y * width + x], r, g, b);
            }
        }
    }
}
