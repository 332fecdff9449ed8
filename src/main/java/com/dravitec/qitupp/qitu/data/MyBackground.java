/*
 * Serializable background of a template page: image and page strings, an Active, a colour int and
 * opacity stored as a string.
 */
package com.dravitec.qitupp.qitu.data;

import java.io.Serializable;

public class MyBackground implements Serializable {
    public String wr_background;
    public String wr_img;
    public String webPage;
    public Active actives;
    public int wr_color;
    public String wr_opacity;
}
