/*
 * Plain record of a background string and a Point position. Modelxml keeps a list of them.
 */
package com.dravitec.qitupp.qitu.data;

import android.graphics.Point;

public class Lvjing {
    public String background;
    public Point position;
}
