/*
 * Plain record of one page of a saved work, pointing back to its Worksdata. isSelected is a
 * Boolean and starts null.
 */
package com.dravitec.qitupp.qitu.data;

public class OneWorksdata {
    public int myid;
    public Worksdata inWorks;
    public String textsetting;
    public String imgseting;
    public int pagenum;
    public int usemodel;
    public String bigimg;
    public Boolean isSelected;
}
