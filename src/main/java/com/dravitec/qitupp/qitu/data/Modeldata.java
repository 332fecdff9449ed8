/*
 * Serializable template record. Name, id, url, description and like count go through accessors,
 * while image, box, counts and price are public fields. Bimp.loadModeldata fills only id and box.
 * Onemodel shows the name and like count, and shows a VIP icon when price is positive.
 */
package com.dravitec.qitupp.qitu.data;

import java.io.Serializable;

/*模版数据*/
public class Modeldata implements Serializable {
    private String myurl;
    private String name;
    private int id;
    public String bigimg;
    public String box;
    public int mimages;
    public int html5num;
    private int likenum;
    public int price;
    private String desc;
    public void setMyurl(String myurl){
        this.myurl = myurl;
    }
    public void setName(String name){
        this.name = name;
    }
    public void setId(int id){
        this.id=id;
    }
    public String getMyurl(){
        return this.myurl;
    }
    public String getName(){
        return this.name;
    }
    public int getId(){
        return this.id;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public int getLikenum() {
        return likenum;
    }

    public void setLikenum(int likenum) {
        this.likenum = likenum;
    }
}
