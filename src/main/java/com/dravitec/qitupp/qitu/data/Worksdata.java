/*
 * One saved work as loaded by SqliteHelper.getallworks. clickrate and uploadTime are later filled
 * from the server by matching uploadimagesid. musicUrl defaults to an empty string rather than
 * null.
 */
package com.dravitec.qitupp.qitu.data;

/**
 * 获得保存数据库的数据
 */
public class Worksdata {
    public String coverimg;
    public int myid;
    public int uploadimagesid;
    public int html5num;
    public int usemodel;
    public String iurl;
    public  int musicid;
    public String uploadTime;
    public String musicUrl = "";
    public String date;
    public String shareurl;
    public String clickrate;
    public String sharetext;
    public String sharetitle;
    public String sharedate;
    public int userid;
}
