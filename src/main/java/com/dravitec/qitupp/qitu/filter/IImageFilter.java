package com.dravitec.qitupp.qitu.filter;

/** A photo effect: changes the pixel buffer of an Image and returns it. */
public interface IImageFilter {
    Image process(Image imageIn);
}
