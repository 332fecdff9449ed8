/*
 * Serializable record of one element on a template page. It carries the image and background
 * strings, size, x/y/z position, opacity, and text settings (font, size, colour, alignment, line
 * height). It also holds speed and delay timing, a link and a mask flag. ModelsData keeps a list
 * of them.
 */
package com.dravitec.qitupp.qitu.data;

import android.graphics.Point;

import java.io.Serializable;

public class Clips implements Serializable {
    public String wr_img;
    public String wr_background;
    public int wr_width;
    public int wr_height;
    public int wr_opacity;
    public String wr_effect;
    public int wr_ftsize;
    public double wr_speed;
    public String wr_text;
    public Point point;
    public String $$hashKey;
    public double wr_lineheight;
    public int wr_x;
    public int wr_y;
    public int wr_z;
    public boolean wr_ismask;
    public double wr_delay;
    public String wr_link;
    public String wr_textColor;
    public int textAlign;
    public int wr_font;
    public int type;
}
