/*
 * Plain menu entry with id, name and group id. Bimp.mymenu holds the shared list.
 */
package com.dravitec.qitupp.qitu.data;

public class Menuclass {
    public int id;
    public String name;
    public int groupid;
}
