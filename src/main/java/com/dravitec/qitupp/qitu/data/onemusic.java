/*
 * Plain record of one music entry: id, name and an iurl string.
 */
package com.dravitec.qitupp.qitu.data;

public class onemusic {
    public int id;
    public String mname;
    public String iurl;
}
