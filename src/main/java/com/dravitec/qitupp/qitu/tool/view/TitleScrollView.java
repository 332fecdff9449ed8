package com.dravitec.qitupp.qitu.tool.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * Holds qtwebbrowser's title: the title is measured at its full width and moved by its animation.
 */
public class TitleScrollView extends HorizontalScrollView {
    public TitleScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
