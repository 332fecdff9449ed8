/*
 * User record held in Bimp.userdata. downloadnum starts at 0.
 */
package com.dravitec.qitupp.qitu.data;

public class Qt_userdata {
    public int id;
    public String phone;
    public String name;
    public int qyid;
    public String qyname;
    public int downloadnum = 0;
}
