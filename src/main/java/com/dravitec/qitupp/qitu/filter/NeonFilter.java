package com.dravitec.qitupp.qitu.filter;

/** Neon: the edges glow in their own colours, flat areas go black (a Laplacian kernel). */
public class NeonFilter implements IImageFilter {
    public Image process(Image im) {
        im.convolve(new int[]{-1, -1, -1, -1, 8, -1, -1, -1, -1}, 0);
        return im;
    }
}
