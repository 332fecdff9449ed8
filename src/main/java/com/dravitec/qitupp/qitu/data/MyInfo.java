/*
 * Lazily created shared holder for first-login and first-install flags. getInstance builds the
 * instance on its first call and returns that same object afterwards. Both flags read false until
 * their setters are called.
 */
package com.dravitec.qitupp.qitu.data;

import java.io.Serializable;

/*我的信息*/
public class MyInfo implements Serializable{
    public static MyInfo instance;

    private int screenW;// 屏幕宽度
    private int screenH;// 屏幕高度

    private boolean isFirstLogin;  // 首次登录
    private boolean isFirstInstall; // 首次安装

    /**是否首次登录*/
    public boolean isFirstLogin(){
        return isFirstLogin;
    }
    public void setIsFirstLogin(boolean bool){
        isFirstLogin = bool;
    }
    /**是否首次安装*/
    public boolean isFirstInstall(){
        return isFirstInstall;
    }
    public void setIsFirstInstall(boolean bool){
        isFirstInstall = bool;
    }

    public static MyInfo getInstance(){
        if(instance== null){
            instance = new MyInfo();
        }
        return instance;
    }
}
