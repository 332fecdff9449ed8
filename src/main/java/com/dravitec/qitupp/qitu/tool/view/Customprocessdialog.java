/*
 * Builds a centred dialog from layout_processdialog that shows a fixed message, and later a
 * percentage once setProcess is called. The constructor looks up the percentage view that
 * setProcess writes to, so it must run first.
 */
package com.dravitec.qitupp.qitu.tool.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.dravitec.qitupp.qitu.R;

/**
 * A small waiting dialog: a message and, once setProcess is called, a percentage. Width and height
 * are in dp.
 */
public class Customprocessdialog extends Dialog {

    private TextView process;

    public Customprocessdialog(Context context, int width, int height, String text) {
        super(context, R.style.Theme_dialog);
        setContentView(R.layout.layout_processdialog);
        ((TextView) findViewById(R.id.message)).setText(text);
        process = (TextView) findViewById(R.id.per);
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        float density = context.getResources().getDisplayMetrics().density;
        // Sizes given in dp become pixels through the display density. For example, 200 dp at
        // density 2.0 gives 400 pixels, and the cast drops any fraction.
        params.width = (int) (width * density);
        params.height = (int) (height * density);
        params.gravity = Gravity.CENTER;
        window.setAttributes(params);
    }

    public void setProcess(int percent) {
        process.setVisibility(View.VISIBLE);
        process.setText(percent + "%");
    }
}
