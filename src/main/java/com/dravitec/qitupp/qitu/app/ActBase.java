package com.dravitec.qitupp.qitu.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import com.dravitec.qitupp.qitu.service.CountService;
import com.dravitec.qitupp.qitu.tool.elseclass;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Base of the app's screens: a translucent status bar (API > 18) whose height, stagebar, the
 * screens pad their root by, and the click counter.
 */
public class ActBase extends Activity {

    protected int stagebar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        stagebar = elseclass.getStatusBarHeight(this);
    }

    //点击页面启动时间计算服务
    public void startCountService(int modelid, int action) {
        Intent intent = new Intent(this, CountService.class);
        intent.putExtra("dt", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date()));
        intent.putExtra("modelid", modelid);
        intent.putExtra("action", action);
        startService(intent);
    }
}
