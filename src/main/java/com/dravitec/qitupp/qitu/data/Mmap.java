/*
 * Same shape as Lvjing: a background string and a Point position, listed in Modelxml.Mmaps.
 */
package com.dravitec.qitupp.qitu.data;

import android.graphics.Point;

public class Mmap {
    public String background;
    public Point position;
}
