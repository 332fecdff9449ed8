/*
 * Plain text item record. The Boolean wrapper fields start null, unlike the int colour, size and
 * Typeface fields.
 */
package com.dravitec.qitupp.qitu.data;

import android.graphics.Point;

public class Mtext {
    public String mytext;
    public Boolean Moveablce;
    public Point position;
    public int Mcolor;
    public int Msize;
    public Boolean shadow;
    public Boolean bold;
    public int Typeface;
}
