/*
 * Builds the "mine" tab as a fragment whose single inflated layout is kept across view recreation.
 * It wires clicks for login, messages, account editing, password reset, Weibo and Tencent Weibo
 * authorization, cache clearing, version checking, feedback, the about page, logout and recharge.
 * onResume reloads the stored user into the shared Bimp.userdata and switches between guest and
 * logged-in controls. It then fetches points through showye and shows the cache folder size. Weibo
 * SSO results travel from onActivityResult through mSsoHandler to AuthListener, while ShareSDK
 * results go through platformActionListener to callback, which refreshes the Tencent checkbox
 * through getshouquan.
 */
package com.dravitec.qitupp.qitu.app.mine;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.weibo.TencentWeibo;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.dravitec.qitupp.qitu.R;
import com.dravitec.qitupp.qitu.app.Qitu_Main;
import com.dravitec.qitupp.qitu.app.home.qtwebbrowser;
import com.dravitec.qitupp.qitu.data.Bimp;
import com.dravitec.qitupp.qitu.data.ImageItem;
import com.dravitec.qitupp.qitu.data.MyInfo;
import com.dravitec.qitupp.qitu.service.CountService;
import com.dravitec.qitupp.qitu.tool.elseclass;
import com.dravitec.qitupp.qitu.tool.filehelper.BitmapCache;
import com.dravitec.qitupp.qitu.tool.filehelper.FileDoHelper;
import com.dravitec.qitupp.qitu.tool.filehelper.GetFileSizeUtil;
import com.dravitec.qitupp.qitu.tool.http.QT_RestClient;
import com.dravitec.qitupp.qitu.tool.localdata.MySharedPreference;
import com.dravitec.qitupp.qitu.tool.localdata.SqliteHelper;
import com.dravitec.qitupp.qitu.tool.onekeyshare.share.AccessTokenKeeper;
import com.dravitec.qitupp.qitu.tool.view.Customprocessdialog;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import m.framework.utils.UIHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class menu4activity extends Fragment {

    final String TAG = getClass().getSimpleName();

    /**
     * Inflated once in onCreateView and returned on every later call, so its listeners and view
     * state survive the fragment's view being recreated.
     */
    private View rootView;
    private ImageView messbutton;
    private RelativeLayout accountbutton;
    private SqliteHelper tpsql;
    private LinearLayout userInfo;
    private TextView score;
    private Button logout;
    private TextView recharge,login,userName;
    private CheckBox chack2;
    menu4activity myself;
    private TextView curv;
    //引导页相关
    private RelativeLayout helpView;
    private View helpAni;
    /**
     * Looked up in the hosting activity rather than in rootView, so the cast to Qitu_Main requires
     * the fragment to be attached to that activity.
     */
    private View viewss;
    private View helpLa;
    private TextView tv1;
    private  RelativeLayout help;

    /**
     * 微博 Web 授权类，提供登陆等功能
     */
    AuthInfo mAuthInfo;
    /**
     * Created in onCreateView. onActivityResult forwards results to it, so the Weibo row's
     * authorize call and the result forwarding must use this same instance.
     */
    SsoHandler mSsoHandler;

    /** 封装了 "access_token"，"expires_in"，"refresh_token"，并提供了他们的管理功能  */
    private Oauth2AccessToken mAccessToken;


    /**
     * Turns each ShareSDK outcome into a Message with arg1 1 for success, 2 for error and 3 for
     * cancel, arg2 the action and obj the platform, and hands it to callback through UIHandler.
     */
    private PlatformActionListener platformActionListener = new PlatformActionListener() {
        public void onComplete(Platform plat, int action,
                               HashMap<String, Object> res) {
            Message msg = new Message();
            msg.arg1 = 1;
            msg.arg2 = action;
            msg.obj = plat;
            UIHandler.sendMessage(msg, callback);
        }

        public void onError(Platform plat, int action, Throwable t) {
            t.printStackTrace();

            Message msg = new Message();
            msg.arg1 = 2;
            msg.arg2 = action;
            msg.obj = plat;
            UIHandler.sendMessage(msg, callback);
        }

        public void onCancel(Platform plat, int action) {
            Message msg = new Message();
            msg.arg1 = 3;
            msg.arg2 = action;
            msg.obj = plat;
            UIHandler.sendMessage(msg, callback);
        }
    };

    /**
     * Builds a toast from the platform name chosen by arg1 and shows it. An arg1 outside 1 to 3
     * leaves the text empty. Returning false reports the message as not consumed by this callback.
     */
    Handler.Callback callback = new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            String text = "";
            Platform palt=(Platform)msg.obj;

            switch (msg.arg1) {
                case 1: {
                    // 成功
                    text = palt.getName() + " completed at " + text;
                } break;
                case 2: {
                    // 失败
                    text = palt.getName() + " caught error at " + text;
                } break;
                case 3: {
                    // 取消
                    text = palt.getName() + " canceled at " + text;
                } break;
            }
            // Runs for success, error and cancel alike, so chack2 follows the platform's stored
            // validity after any outcome.
            getshouquan();
            Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();

            return false;
        }
    };
    private CheckBox chack1;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Only the first call inflates and attaches listeners. Later calls skip this block, so no
        // listener is attached twice.
        if (rootView == null) {
            rootView = getActivity().getLayoutInflater().inflate(R.layout.menu4activity3, null);

            messbutton = (ImageView)rootView.findViewById(R.id.messimageView);
            userInfo = (LinearLayout)rootView.findViewById(R.id.userInfo);
            recharge = (TextView)rootView.findViewById(R.id.textView14);
            login = (TextView)rootView.findViewById(R.id.login);
            logout = (Button)rootView.findViewById(R.id.button5);
            score = (TextView)rootView.findViewById(R.id.textView27);
            //点击事件
            login.setOnClickListener(new ClickEvent());
            messbutton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(),Messagesbox.class);
                    startActivity(intent);
                } });

//           初始化帮助页
          helpView = (RelativeLayout) rootView.findViewById(R.id.help_view);
            helpView.setOnClickListener(new ClickEvent());
           help =(RelativeLayout)rootView.findViewById(R.id.help) ;
            // viewss belongs to the activity layout, not rootView, and ClickEvent hides it
            // together with the guide overlay.
            viewss=((Qitu_Main)getActivity()).findViewById(R.id.viewss);

            viewss.setOnClickListener(new ClickEvent());
            helpAni = rootView.findViewById(R.id.helpAni);
            helpLa = rootView.findViewById(R.id.help_la);
            tv1=(TextView)rootView.findViewById(R.id.tvs);



            //微博

            //通过 Context 和 AuthInfo （微博开放平台应用相关信息）构建一个 SsoHandler
            mAuthInfo=new AuthInfo(getActivity(), "YOUR_WEIBO_APP_KEY", "https://api.weibo.com/oauth2/default.html", "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog," + "invitation_write");
            mSsoHandler = new SsoHandler(getActivity(), mAuthInfo);

          // 读取已保存的 Token
            mAccessToken = AccessTokenKeeper.readAccessToken(getActivity());
            // A still-valid saved token pre-checks checkBox114, which is the same view later
            // stored in chack1.
            if (mAccessToken.isSessionValid()) {
                ((CheckBox) rootView.findViewById(R.id.checkBox114)).setChecked(true);
            }


            //点击用户账户设置按钮
            accountbutton = (RelativeLayout)rootView.findViewById(R.id.bjyhzlbutton);
            accountbutton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(),Setusermessagebox.class);
                    startActivity(intent);
                }
            });


            //点击修改密码按钮
            RelativeLayout SetPassbutton = (RelativeLayout)rootView.findViewById(R.id.relativeLayout12);
            SetPassbutton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(getActivity(),registbox.class);
                    intent.putExtra("forgetpass", true);
                    startActivity(intent);
                }
            });

            //腾讯
            ShareSDK.initSDK(getActivity());
            myself= this;
            chack1 = (CheckBox)rootView.findViewById(R.id.checkBox114);
            RelativeLayout weibobutton = (RelativeLayout)rootView.findViewById(R.id.relativeLayout130);
            weibobutton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Starts Weibo SSO. The outcome reaches AuthListener only after
                    // onActivityResult forwards the activity result to this handler.
                    mSsoHandler.authorize(new AuthListener());
                }
            });
            chack2 = (CheckBox)rootView.findViewById(R.id.checkBox4);
            RelativeLayout tencentbutton = (RelativeLayout)rootView.findViewById(R.id.relativeLayout13);
            tencentbutton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(getActivity(), "授权失败", Toast.LENGTH_SHORT).show();
                }
            });

            //清理缓存
            RelativeLayout qlhcbutton =  (RelativeLayout)rootView.findViewById(R.id.relativeLayout14);
            qlhcbutton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Same folder that onResume measures for the size label, so both paths must
                    // change together.
                    final String imageDir = Environment.getExternalStorageDirectory()
                            .getPath() + "/qt_PhotoWallFalls/";

                    File file = new File(imageDir);
                    GetFileSizeUtil gef = new GetFileSizeUtil();
                    String size = null;
                    // Any exception while measuring or formatting leaves size null, and a null
                    // size is reported as having no cache.
                    try {
                        size = gef.FormetFileSize(gef.getFileSize(file));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if(size == null){
                        new AlertDialog.Builder(getActivity())
                                .setMessage("没有缓存文件了，手机很快活了！")
                                .setPositiveButton("确定",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialoginterface, int i) {
                                            }
                                        }).show();
                    }else{
                        new AlertDialog.Builder(getActivity()).setTitle("提示")
                                .setMessage("将清理企图的网络缓存文件("+size+")，确定删除吗？")
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Deletes the whole folder, then sets the label directly
                                        // instead of measuring again. The next onResume measures
                                        // the folder anew.
                                        FileDoHelper.delete(imageDir);


                                        TextView hcwjdx=(TextView)rootView.findViewById(R.id.textView19);
                                        hcwjdx.setText("(无缓存文件)");

                                        new AlertDialog.Builder(getActivity())
                                                .setMessage("成功删除了缓存，手机更快活了！")
                                                .setPositiveButton("确定",
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(
                                                                    DialogInterface dialoginterface, int i) {
                                                            }
                                                        }).show();
                                    }
                                })
                                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                })
                                .show();
                    }
                }});


            curv = (TextView)rootView.findViewById(R.id.textView18);
            //版本检测功能
            RelativeLayout vsion = (RelativeLayout)rootView.findViewById(R.id.relativeLayout15);
            vsion.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Runs the server version check with its progress dialog. See loadgroupdata.
                    loadgroupdata();
                }
            });


            //点击反馈按钮
            RelativeLayout Feedbackbutton = (RelativeLayout)rootView.findViewById(R.id.relativeLayout4);
            Feedbackbutton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(),Feedbackbox.class);
                    startActivity(intent);
                }
            });

            //关于企图按钮
            RelativeLayout gybutton = (RelativeLayout)rootView.findViewById(R.id.relativeLayout5);
            gybutton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(getActivity(),qtwebbrowser.class);
                    intent.putExtra("title", "关于企图");
                    // The URL is the qituweburl string resource plus a fixed path and the current
                    // Bimp.version, which onResume refreshes through Bimp.getVersionCode.
                    intent.putExtra("web_url", getActivity().getString(R.string.qituweburl)+"/qitu/about_qitu.php?version="+Bimp.version);
                    startActivity(intent);
                }
            });

            logout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    new AlertDialog.Builder(getActivity()).setTitle("提示")
                            .setMessage("确定退出当前账号吗?")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                // Deletes the local user row, clears Bimp.userdata, resets
                                // gotopage, moves the host to tab 0 and applies the same guest
                                // layout as onResume's null-user branch. userName is assigned in
                                // onResume, which has run before the user can tap anything.
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    //这里会清掉本地的个人数据
                                    SqliteHelper sql = new SqliteHelper(getActivity());
                                    sql.deleteuser();
                                    Bimp.userdata = null;
                                    Bimp.gotopage = 0;
                                    ((Qitu_Main)getActivity()).mTabHost.setCurrentTab(0);
                                    messbutton.setVisibility(View.GONE);
                                    login.setVisibility(View.VISIBLE);
                                    userInfo.setVisibility(View.GONE);
                                    logout.setVisibility(View.GONE);
                                    recharge.setVisibility(View.GONE);
                                    score.setVisibility(View.GONE);
                                    userName.setText("游客");
                                }
                            })
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            })
                            .show();
                }
            });

            recharge.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    //设置点击次数开始时间
                    startCountService(0,4);

                    Intent intent = new Intent(getActivity(),PaymentActivity.class);
                    startActivity(intent);
                }});
        }
        // A reused view may still hang under the container of an earlier view. Detaching it first
        // avoids the error Android raises when a child that already has a parent is added again.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        // Created lazily once per fragment instance and kept across view recreation.
        if(tpsql == null){
            tpsql = new SqliteHelper(getActivity());
        }

        // Initialised again on every view creation so that getshouquan can query the platform.
        // getshouquan needs chack2, which the first pass through the block above assigns.
        ShareSDK.initSDK(getActivity());
        getshouquan();

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The Weibo SSO flow finishes only when the activity result reaches the handler here.
        // Without this call AuthListener would never be invoked.
        super.onActivityResult(requestCode, resultCode, data);

        /**
         * 微博 SSO 授权回调
         */
        if (mSsoHandler != null) {
            mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    /**
     * Shared by the login text, the help overlay and the activity's viewss, and told apart by view
     * id.
     */
    class ClickEvent implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.login:
                    Intent intent = new Intent(getActivity(), loginbox.class);
                    startActivity(intent);
                    // Resets gotopage to 0, the same value logout sets, when the login screen
                    // opens.
                    Bimp.gotopage = 0;
                    break;
                // Tapping either the overlay or viewss ends the guide. It restores accountbutton
                // and clears the first-login flag so onResume does not show the guide again.
                case R.id.viewss:
                case R.id.help_view:
                    helpView.setVisibility(View.GONE);
                    accountbutton.setVisibility(View.VISIBLE);
                    viewss.setVisibility(View.GONE);
                    MyInfo.getInstance().setIsFirstLogin(false);
                    break;
            }
        }
    }

    //点击页面启动时间计算服务
    public void startCountService(int modelid,int action){
        Intent intent = new Intent(getActivity(),CountService.class);
        intent.putExtra("dt", getClickTime());
        intent.putExtra("modelid",modelid);
        intent.putExtra("action",action);
        getActivity().startService(intent);
    }

    //获得点击的时间
    private String getClickTime(){
        // Formats the device's current local time with a 24-hour hour field, for example 14:05:09
        // and never 2:05:09 PM.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        return sdf.format(new Date());
    }

    /**
     * Shows a progress dialog and asks the server for version info, then dismisses it in the
     * JSONObject success handler before branching, and in onFinish whatever the answer. The
     * response needs "version", and also "text" and "download" when an update is found. A missing
     * key raises JSONException, which is caught and shown as a request error instead of a dialog.
     */
    private void loadgroupdata() {
        final Customprocessdialog myprod = new Customprocessdialog(
                getActivity(), 165, 122, "检测中...");
        myprod.show();
        // The request goes out with no parameters. The JSONArray overload only passes to super, so
        // an array reply shows no dialog and only onFinish dismisses the progress dialog.
        QT_RestClient.get("modelgroup.php", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                myprod.dismiss();
                try {
                    String now = response.getString("version");
                    // Splits on a literal dot, since split takes a regex. For local "1.2.3"
                    // against server "1.3.0" this gives ["1","2","3"] and ["1","3","0"], and
                    // updateVersion returns true because 2 < 3 at index 1.
                    String[] versions = Bimp.version.split("\\.");
                    String[] nows = now.split("\\.");
                    boolean isNeededUpdate = updateVersion(versions,nows,0);
                    if(!isNeededUpdate) {
                        new AlertDialog.Builder(getActivity())
                                .setMessage("当前已经是最新版本了，感谢您的支持！")
                                .setPositiveButton("确定",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialoginterface, int i) {

                                            }
                                        }).show();
                    } else {
                        // Read only when an update is needed, so a reply saying the app is current
                        // may omit these keys.
                        final String showtext = response.getString("text");
                        final String url = response.getString("download");

                        new AlertDialog.Builder(getActivity()).setTitle("提示")
                                .setMessage(showtext)
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Hands the download link to whatever app handles
                                        // ACTION_VIEW for that URI, usually a browser.
                                        Uri uri = Uri.parse(url);
                                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                        startActivity(intent);
                                    }
                                })
                                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                    }
                                }).show();
                    }
                } catch (JSONException e) {
                    Toast.makeText(getActivity(),"请求出错！", Toast.LENGTH_LONG).show();
                }
                super.onSuccess(statusCode, headers, response);
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONArray response) {
                super.onSuccess(statusCode, headers, response);
            }
            // Runs after a failure or any answer too, so the progress dialog never stays.
            @Override
            public void onFinish() {
                myprod.dismiss();
            }
        });
    }

    /**
     * Compares component i as integers and recurses to i+1 while they are equal. The first
     * differing component decides, and equality through index 2 means no update. For example,
     * "1.10.0" against "1.9.5" compares 10 > 9 and returns false, which numeric comparison gets
     * right and string comparison would not. Both arrays need as many numeric parts as the
     * comparison reaches. Integer.valueOf throws NumberFormatException for a non-numeric part, and
     * that exception is not a JSONException.
     */
    private boolean updateVersion(String[] versions,String[] nows,int i) {
        boolean isNeededUpdate;
        int v = Integer.valueOf(versions[i]);
        int n = Integer.valueOf(nows[i]);
        if(v < n) {
            isNeededUpdate = true;
        } else if(v > n) {
            isNeededUpdate = false;
        } else {
            if(i == 2) {
                isNeededUpdate = false;
            } else {
                isNeededUpdate = updateVersion(versions,nows,i+1);
            }
        }
        return isNeededUpdate;
    }


    /**
     * Sets chack2 from ShareSDK's stored Tencent Weibo authorization state. It assumes initSDK has
     * already been called and chack2 assigned, and both happen in onCreateView before the first
     * call.
     */
    private void getshouquan() {
        //获取腾讯微博的授权
        Platform platform = ShareSDK.getPlatform(getActivity(), TencentWeibo.NAME);
        chack2.setChecked(platform.isValid());
    }

    /**
     * Receives the Weibo SSO outcome. On success it saves the token through AccessTokenKeeper,
     * which onCreateView reads on a later visit to pre-check checkBox114. Otherwise it reports
     * failure, cancellation or the exception message in a toast.
     */
    class  AuthListener implements WeiboAuthListener {

        @Override
        public void onComplete(Bundle values) {
            // 从 Bundle 中解析 Token
            mAccessToken = Oauth2AccessToken.parseAccessToken(values);
            mAccessToken.getPhoneNum();
            if (mAccessToken.isSessionValid()) {
                // 保存 Token
                AccessTokenKeeper.writeAccessToken(getActivity(), mAccessToken);
                Toast.makeText(getActivity(),
                        R.string.weibosdk_demo_toast_auth_success, Toast.LENGTH_SHORT).show();
            } else {
                // The session is not valid, so any authorization code the SDK returned is appended
                // to the failure toast, and an empty or missing code adds nothing.
                String code = values.getString("code");
                String message = getString(R.string.weibosdk_demo_toast_auth_failed);
                if (!TextUtils.isEmpty(code)) {
                    message = message + "\nObtained the code: " + code;
                }
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onCancel() {
            Toast.makeText(getActivity(),
                    R.string.weibosdk_demo_toast_auth_canceled, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onWeiboException(WeiboException e) {
            Toast.makeText(getActivity(),
                    "Auth exception : " + e.getMessage(), Toast.LENGTH_LONG).show();
        }

    }




    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
    @Override
    public void onStart() {
        super.onStart();

    }
    @Override
    public void onResume() {

        super.onResume();
        // Refreshes Bimp.version before it is shown. The version check and the about URL read the
        // same field.
        Bimp.getVersionCode(getActivity());
        curv.setText("V"+Bimp.version);
        SqliteHelper sqliteHelper = new SqliteHelper(getActivity());
        // Reloaded on every resume, so a login done in loginbox or a logout appears as soon as
        // this tab returns.
        Bimp.userdata = sqliteHelper.getuser();
        if(Bimp.userdata == null){
            //如果是游客按钮状态切换
            messbutton.setVisibility(View.GONE);
            login.setVisibility(View.VISIBLE);
            userInfo.setVisibility(View.GONE);
            logout.setVisibility(View.GONE);
            recharge.setVisibility(View.GONE);
            score.setVisibility(View.GONE);

        }else{
            messbutton.setVisibility(View.VISIBLE);
            login.setVisibility(View.GONE);
            userInfo.setVisibility(View.VISIBLE);
            logout.setVisibility(View.VISIBLE);
            recharge.setVisibility(View.VISIBLE);
            score.setVisibility(View.VISIBLE);

            // 首次登录时显示引导动画
            if (MyInfo.getInstance().isFirstLogin()) {
                helpView.setVisibility(View.VISIBLE);
                viewss.setVisibility(View.VISIBLE);
                ViewTreeObserver observer = helpAni.getViewTreeObserver();
                // helpAni has no width or height until it is laid out, so positioning waits for a
                // pre-draw pass. The fields x and y both being 0 mark that the guide has not been
                // placed yet. Because they are fields, placement happens once per fragment
                // instance, and later passes take the else branch.
                observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        if (x == 0 && y == 0) {
                            // x is a width read from MySharedPreference. y is 125dp converted to
                            // pixels by elseclass.dip2px and is also the y offset of the help
                            // container.
                            x = MySharedPreference.getWidth(getActivity());
                           y = elseclass.dip2px(getActivity(), 125);
                            help.setY(y);

                            // The guide icon sits at five sixths of x across, for example ax = 900
                            // when x = 1080, and 0.6 of a 50dp pixel height below y.
                            int ax = x * 5 / 6;
                            int ay = (int) (y + elseclass.dip2px(getActivity(), 50) * 0.6);
                            helpAni.setY(ay);
                            helpAni.setX(ax);
                            int helpx = helpAni.getWidth();
                            int helpy = helpAni.getHeight();

                            tv1.setY(ay + helpy + elseclass.dip2px(getActivity(), 5));
                            // The pulsing circle's size and offset factors depend on the icon's
                            // measured pixel width: 66 and 33 have their own factors, and any
                            // other width uses the default ones. For helpx = 66 and x = 1080, d1 =
                            // (int)(18.15 + 21.6) = 39 and the left margin is (int)(900 + 16.5 -
                            // 19) = 897.
                            switch(helpx) {
                                case 66: {
                                    int d1 = (int) (helpx * 0.275 + 0.02 * x);
                                    RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(d1, d1);
                                    layout.setMargins((int) (ax + helpx * 0.25 - d1 / 2), (int) (ay + helpy * 0.127 - d1 / 2),
                                            0, 0);
                                    helpLa.setLayoutParams(layout);
                                    break;
                                }
                                case 33: {
                                    int d1 = (int) (helpx * 0.26 + 0.02 * x);
                                    RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(d1, d1);
                                    layout.setMargins((int) (ax + helpx * 0.25 - d1 / 2), (int) (ay + helpy * 0.116 - d1 / 2),
                                            0, 0);
                                    helpLa.setLayoutParams(layout);
                                    break;
                                }
                                default: {
                                    int d1 = (int) (helpx * 0.263 + 0.02 * x);
                                    RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(d1, d1);
                                    layout.setMargins((int) (ax + helpx * 0.264 - d1 / 2), (int) (ay + helpy * 0.125 - d1 / 2),
                                            0, 0);
                                    helpLa.setLayoutParams(layout);
                                }
                            }
                            // Grows from nothing to 1.2 times size around the view's centre over
                            // 1.5 s. A repeat count of Integer.MAX_VALUE with RESTART makes it
                            // pulse for as long as the view is shown.
                            ScaleAnimation scaleAnimation = new ScaleAnimation(0,1.2f,0,1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                            scaleAnimation.setDuration(1500);
                            scaleAnimation.setRepeatCount(Integer.MAX_VALUE);
                            scaleAnimation.setRepeatMode(Animation.RESTART);
                            helpLa.startAnimation(scaleAnimation);

                            // Cleared once the guide has been placed, so the next resume skips the
                            // guide even if the overlay has not been tapped yet.
                            MyInfo.getInstance().setIsFirstLogin(false);
                                    } else {
                            if (!flag) {
                                flag = true;
                            }
                        }
                        // Returning true lets the frame draw. The listener stays registered, so
                        // later frames reach the else branch.
                        return true;
                    }
                });
            }
        }
        // Looked up on every resume. The logout handler also writes to it.
        userName = (TextView)rootView.findViewById(R.id.textView5);

        if(Bimp.userdata == null){
            //如果是游客按钮状态切换
            userName.setText("游客");

        }else{
            userName.setText(Bimp.userdata.name);
            //查询用户积分
            showye();

            if(messbutton != null){
                // A havemessage value of 1 selects the second mail icon, and any other value
                // selects the first.
                if(Bimp.havemessage == 1){
                    messbutton.setImageResource(R.drawable.wd_email_ico_2);
                }else{
                    messbutton.setImageResource(R.drawable.wd_email_ico_1);
                }
            }
        }
        //search out caches
        final String imageDir = Environment.getExternalStorageDirectory()
                .getPath() + "/qt_PhotoWallFalls/";

        File file = new File(imageDir);
        GetFileSizeUtil gef = new GetFileSizeUtil();
        String size = null;
        try {
            size = gef.FormetFileSize(gef.getFileSize(file));
        } catch (Exception e) {
            e.printStackTrace();
        }
        TextView hcwjdx = (TextView)rootView.findViewById(R.id.textView19);
        if(size == null){
            hcwjdx.setText("(无缓存文件)");
        }else{
            hcwjdx.setText(size);
        }

    }


    BitmapCache cache;

    List<ImageItem> dataList;

    /**
     * Hold the guide's width and y offset. Both being 0 means the guide position has not been
     * computed for this instance.
     */
    int x = 0;
    int y = 0;

    boolean flag = false;



    AnimationSet animationSet;

    private void animation_01() {
        // Builds a 3 s accelerating scale from 0 to full size. Its end listener starts the same
        // set again, so it loops until the view's animation is replaced or cleared.
        animationSet = new AnimationSet(true);
        ScaleAnimation scaleAnimation = new ScaleAnimation(0,1.0f,0,1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(3000);
        animationSet.addAnimation(scaleAnimation);

        animationSet.setInterpolator(new AccelerateInterpolator());

        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                helpLa.startAnimation(animationSet);
            }
        });

        helpLa.startAnimation(animationSet);
    }


    private Handler mHandler = new Handler () {
        @Override
        public void handleMessage(Message msg) {
        }
    };

    //显示用户积分
    private void showye(){
        // Sends the logged-in user's id. It is called only from onResume's non-null user branch,
        // so Bimp.userdata is set here.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", Bimp.userdata.id);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
        }

        QT_RestClient.request4Json(getActivity(), "getusermessage.php", jsonObject, new JsonHttpResponseHandler(){
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Toast.makeText(getActivity(),"请求出错！", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (response.toString() != null) {
                    try {
                        // Both "Assets" and "points" must be present. A missing key throws
                        // JSONException before the label is set, leaving the previous score text
                        // in place.
                        response.getDouble("Assets");
                        int jifen = response.getInt("points");
                        // textView27 is the same view held in the score field, and it shows text
                        // such as 积分:120 for 120 points.
                        TextView jftext= (TextView)rootView.findViewById(R.id.textView27);
                        jftext.setText("积分:"+Integer.toString(jifen));

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Log.i("response",response.toString());
                }else{
                    Log.i("response","请求错误");
                }
            }

        });

    }



}
