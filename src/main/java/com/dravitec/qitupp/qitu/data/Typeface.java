package com.dravitec.qitupp.qitu.data;

/**
 * 文字属性
 * mytext:文字内容
 * mycolor:颜色
 * yy:是否有阴影
 * cuti:是否粗体
 * ziti:字体
 * Msize:文字大小
 */
public class Typeface {
    public String mytext;
    public int mycolor = 0;
    public boolean yy;
    public boolean cuti;
    public int ziti;
    public  int Msize;
}
