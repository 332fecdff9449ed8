/*
 * Plain record of one work page: work id, page number, masksetting and tietusetting strings,
 * usemodel and back.
 */
package com.dravitec.qitupp.qitu.data;

public class Jsonzpimg {
    public int zpid;
    public int pagenum;
    public String masksetting;
    public String tietusetting;
    public int usemodel;
    public String back;
}
