/*
 * Shows the web page named by the intent's "web_url" extra under a header whose title scrolls
 * sideways when too wide, with one action button whose label and behaviour depend on the intent
 * extras. onCreate binds views and reads the title, "iurl" and "isqymodel" extras. onResume
 * configures the WebView, loads the page and wires the button: share when the model's box is "-1",
 * "start making" otherwise, or "share again" when an image path is given. The paid or enterprise
 * path runs chackby, then optionally bymodel, through QT_RestClient before openthismodel starts
 * CreatLeafletActivity. Those three methods read the modeldata field, so they rely on onResume
 * having already set it to a non-null value.
 */
package com.dravitec.qitupp.qitu.app.home;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.dravitec.qitupp.qitu.R;
import com.dravitec.qitupp.qitu.app.ActBase;
import com.dravitec.qitupp.qitu.app.mine.loginbox;
import com.dravitec.qitupp.qitu.app.production.CreatLeafletActivity;
import com.dravitec.qitupp.qitu.data.Bimp;
import com.dravitec.qitupp.qitu.data.Modeldata;
import com.dravitec.qitupp.qitu.tool.ImageLoader;
import com.dravitec.qitupp.qitu.tool.elseclass;
import com.dravitec.qitupp.qitu.tool.http.QT_RestClient;
import com.dravitec.qitupp.qitu.tool.localdata.MySharedPreference;
import com.dravitec.qitupp.qitu.tool.view.TitleScrollView;
import com.dravitec.qitupp.qitu.tool.view.loadingview;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class qtwebbrowser extends ActBase {
    /**
     * Re-read from the intent on every onResume; the button handlers, both network callbacks and
     * openthismodel all read this shared field.
     */
    public Modeldata modeldata;

    private WebView mywebview;
    private String url;
    private String mytitle;
    private String myUrl;
    private TextView title;
    private loadingview loading;
    private FrameLayout weblayout;
    private TitleScrollView scrollView;
    private LinearLayout rootLayout;
    /**
     * True only when the "isqymodel" extra equals 1; a missing extra defaults to 0 and gives
     * false. When true, a free model still goes through the chackby server check for a logged-in
     * user.
     */
    private Boolean isqymodel;
    /**
     * Kept in a field so onAnimationEnd can restart the same set, which makes the title scroll
     * loop.
     */
    AnimationSet animationSet = null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ImageLoader.clearcache();
        setContentView(R.layout.activity_qtwebborwser);

        mywebview = (WebView) findViewById(R.id.webView);
        loading = (loadingview) findViewById(R.id.loadingloading);
        weblayout = (FrameLayout) findViewById(R.id.weblayout);
        scrollView = (TitleScrollView) findViewById(R.id.scrollView);
        // Returning false leaves the touch unconsumed, so the scroll view still handles it
        // normally.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return false;
            }
        });

        // Only on API 19 and above is the root padded at the top by the inherited stagebar value
        // and given a white background.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            rootLayout = (LinearLayout) findViewById(R.id.rootlinerlayout);
            rootLayout.setPadding(0, stagebar, 0, 0);
            rootLayout.setBackgroundColor(Color.WHITE);
        }
        int isqy = getIntent().getIntExtra("isqymodel",0);
        if(isqy==1){
            isqymodel = true;
        }else{
            isqymodel = false;
        }
        String titleText = (String) getIntent().getSerializableExtra("title");
        myUrl=getIntent().getStringExtra("iurl");
        mytitle=titleText;
        title = (TextView) findViewById(R.id.textView2);
        title.setText(titleText);

        LinearLayout back = (LinearLayout)findViewById(R.id.mback);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    /**
     * Runs on every focus change, when the title has been measured. Space for the title is the
     * stored width minus 165dp, and the scroll starts at 75dp. Example at density 3 with a stored
     * width of 1080: twidth is 1080-495=585 and Xf is 225. A 900px title at x=225 animates from 0
     * to -900. Each focus change starts the animation again.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        int leng = title.getMeasuredWidth();
        int twidth=MySharedPreference.getWidth(getBaseContext())-elseclass.dip2px(getBaseContext(),115+50);
        int Xf=elseclass.dip2px(getBaseContext(),75);
        int[] location = new int[2];
        title.getLocationInWindow(location);
        // scroll the title when it is wider than the available space
        if(leng>twidth) {
            animation_01(Xf-location[0],-leng+Xf-location[0]);
        }
    }
    /**
     * Slides the title horizontally from start to end at about 50 pixels per second. The caller
     * always passes start-end equal to the title width, so the duration depends only on that
     * width.
     */
    private void animation_01(int start,int end) {
        animationSet =new AnimationSet(true);
        TranslateAnimation a =new TranslateAnimation(start,end,0,0);
        // Integer division happens before the multiply, so the remainder is dropped: a distance of
        // 1020 gives 20*1000 = 20000 ms.
        a.setDuration((start-end)/50*1000L);
        animationSet.addAnimation(a);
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
                // Restarting the same set when it ends repeats the scroll for as long as the view
                // shows it.
                title.startAnimation(animationSet);
                }
        });
        title.startAnimation(animationSet);
    }

    /**
     * Passes only modeldata; unlike the free-model paths in onResume, no "iurl" extra is added.
     */
    private void openthismodel()
    {
        Intent intent = new Intent(qtwebbrowser.this,CreatLeafletActivity.class);
        intent.putExtra("modeldata",modeldata);
        startActivity(intent);
    }
    /**
     * Posts userid and modelid to chackub.php. A result of 1 opens the model at once. Any other
     * result asks whether to spend points or balance, and confirming calls bymodel. It is called
     * only from the branch that has checked Bimp.userdata is non-null.
     */
    private void chackby()
    {
        JSONObject jsonObject =  new JSONObject();
        try {
            jsonObject.put("userid", Bimp.userdata.id);
            jsonObject.put("modelid",modeldata.getId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = "chackub.php";
        QT_RestClient.request4Json(qtwebbrowser.this, url, jsonObject, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Toast.makeText(qtwebbrowser.this,"请求出错！",Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (response.toString() != null) {
                    try {
                        // getInt throws when "result" is missing or not numeric. The catch below
                        // only prints the trace, so no dialog or navigation follows.
                        int result = response.getInt("result");
                        if (result == 1) {
                            openthismodel();
                        } else {
                            new AlertDialog.Builder(qtwebbrowser.this).setTitle("提示")
                                    .setMessage("此模版需要消耗积分或余额，是否确定下载?")
                                    .setIcon(R.drawable.ic_launcher)
                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            bymodel();
                                        }
                                    })
                                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                        }
                                    })
                                    .show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Log.i("response", response.toString());
                } else {
                    Log.i("response", "请求错误");
                }
            }
        });
    }

    /**
     * Posts the same userid and modelid to bymodel2.php. A result of 1 opens the model. Any other
     * result shows a toast saying points or balance are insufficient and asking the user to top up
     * first.
     */
    private void bymodel()
    {
        JSONObject jsonObject =  new JSONObject();
        try {
            jsonObject.put("userid", Bimp.userdata.id);
            jsonObject.put("modelid",modeldata.getId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = "bymodel2.php";
        QT_RestClient.request4Json(qtwebbrowser.this, url, jsonObject, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Toast.makeText(qtwebbrowser.this,"请求出错！",Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (response.toString() != null) {
                    try {
                        int result = response.getInt("result");
                        if (result == 1) {
                            openthismodel();
                        }else {
                            Toast.makeText(qtwebbrowser.this,"积分或余额不足,请充值后购买。",Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Log.i("response", response.toString());
                } else {
                    Log.i("response", "请求错误");
                }
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Everything in onResume runs again each time the activity returns, so settings, listeners
        // and button handlers are reapplied and the page is reloaded.
        mywebview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mywebview.setBackgroundColor(Color.TRANSPARENT);
        WebSettings webSettings = mywebview.getSettings();
        webSettings.setJavaScriptEnabled(true);


        // Maps screen density to a default zoom: low to CLOSE, medium to MEDIUM, high to FAR.
        // Other densities, such as 320 dpi, keep the initial MEDIUM.
        int screenDensity = getResources().getDisplayMetrics().densityDpi;
        WebSettings.ZoomDensity zoomDensity = WebSettings.ZoomDensity.MEDIUM;
        switch (screenDensity) {
            case DisplayMetrics.DENSITY_LOW:
                zoomDensity = WebSettings.ZoomDensity.CLOSE;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                zoomDensity = WebSettings.ZoomDensity.MEDIUM;
                break;
            case DisplayMetrics.DENSITY_HIGH:
                zoomDensity = WebSettings.ZoomDensity.FAR;
                break;
        }

        webSettings.setDefaultZoom(zoomDensity);

        // Stored in the url field because the share handlers pass it on as "furl".
        url = (String) getIntent().getSerializableExtra("web_url");
        mywebview.loadUrl(url);

        mywebview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The loading view is hidden once progress exceeds 99; nothing shown here makes it
                // visible again for later loads.
                if (newProgress >99 && loading!=null) {
                    loading.setVisibility(View.GONE);
                }
            }
        });

        // open tel: links (tel:123 or tel://123) in the dialer instead of the web view
        mywebview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean isCall = false;
                if(url.startsWith("tel:")&&!url.contains("http://")) {
                    Intent myIntentDial = new Intent(Intent.ACTION_DIAL,Uri.parse(url));
                    myIntentDial.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(myIntentDial);
                    isCall = true;
                }
                return isCall;
            }
        });



        modeldata = (Modeldata)getIntent().getSerializableExtra("modeldata");
        if(modeldata!=null){
            // With box "-1" the button shares and counts with type 3. The return skips the
            // img_path and gotopage handling below, so that path neither finishes nor reloads the
            // page again.
            if(modeldata.box.equals("-1"))
            {
               TextView textView3 = (TextView)findViewById(R.id.textView3);
                textView3.setText("分享");
                textView3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startCountService(modeldata.getId(),3);
                        Intent intent = new Intent(qtwebbrowser.this, ShareImageActivity.class);
                        intent.putExtra("furl",url);
                        intent.putExtra("fimagename",modeldata.getMyurl());
                        intent.putExtra("sharetitle",mytitle);
                        intent.putExtra("sharetext",mytitle);
                        intent.putExtra("iurl",myUrl);
                        startActivity(intent);
                    }
                });
                return;
            }else{
                TextView textView3 = (TextView)findViewById(R.id.textView3);
                textView3.setText("开始制作");
                // Logged-in users with a priced model, or with an enterprise model, go through
                // chackby. Other logged-in users open the editor directly with "iurl". Logged-out
                // users see the login box for a priced model and open the editor directly for a
                // free one; isqymodel is not checked when logged out.
                textView3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Counted with type 2 before any branch, so the count is sent even when
                        // the user is sent to log in.
                        startCountService(modeldata.getId(),2);
                        if(Bimp.userdata!=null){
                            if(modeldata.price>0){
                                chackby();
                            }else if(isqymodel){
                                chackby();
                            }else{
                                Intent intent = new Intent(qtwebbrowser.this,CreatLeafletActivity.class);
                                intent.putExtra("modeldata",modeldata);
                                intent.putExtra("iurl",myUrl);
                                startActivity(intent);
                            }
                        }else{
                            if(modeldata.price>0)
                            {
                                Intent intent = new Intent(qtwebbrowser.this,loginbox.class);
                                startActivity(intent);
                            }else{
                                Intent intent = new Intent(qtwebbrowser.this,CreatLeafletActivity.class);
                                intent.putExtra("modeldata",modeldata);
                                intent.putExtra("iurl",myUrl);
                                startActivity(intent);
                            }
                        }

                    }
                });
            }
        }

        // When an image path is supplied, the button becomes "share again" and replaces any
        // handler set above for a non-"-1" box. It shares that image with the page URL and then
        // closes this activity.
        final String shareimage = (String)getIntent().getSerializableExtra("img_path");
        if(shareimage!=null){
            TextView textView3 = (TextView)findViewById(R.id.textView3);
            textView3.setText("再次分享");
            textView3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(qtwebbrowser.this, ShareImageActivity.class);
                    intent.putExtra("furl",url);
                    intent.putExtra("fimagename",shareimage);
                    startActivity(intent);
				    finish();  
                }
            });
        }

        // A gotopage other than -1 closes the activity straight away. Otherwise url is loaded a
        // second time during this resume.
        if(Bimp.gotopage!=-1){
            finish();
        }else{
            if(mywebview != null)
                mywebview.loadUrl(url);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The WebView is detached from its parent and cleared before destroy(); it cannot be used
        // after destroy(), so that call comes last.
        weblayout.removeView(mywebview);
        mywebview.removeAllViews();
        mywebview.destroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Replaces the page with empty HTML while the activity is stopped. onResume loads
        // "web_url" again when it comes back.
        mywebview.loadDataWithBaseURL(null, "", "text/html", "utf-8",
                null);
    }
}
