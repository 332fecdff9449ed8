package com.dravitec.qitupp.qitu.filter;

/** Black and white only: white where the brightness is 128 or more. */
public class ThresholdFilter implements IImageFilter {
    public Image process(Image im) {
        for (int i = 0; i < im.colors.length; i++) {
            int c = im.colors[i], v = Image.lum(c) >= 128 ? 255 : 0;
            im.colors[i] = Image.rgb(c, v, v, v);
        }
        return im;
    }
}
