package com.dravitec.qitupp.qitu.filter;

/** Night vision: bright green on dark, with darker scan lines on every other row. */
public class NightVisionFilter implements IImageFilter {
    public Image process(Image im) {
        for (int i = 0; i < im.colors.length; i++) {
            int c = im.colors[i], l = Image.lum(c), g = l * 3 / 2 + 20;
            if ((i / im.width) % 2 == 1) {
                g = g * 4 / 5;
            }
            im.colors[i] = Image.rgb(c, l / 4, g, l / 4);
        }
        return im;
    }
}
