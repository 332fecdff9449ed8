/*
 * An ImageView that shows a loading image spun by an animation from resources, with a linear
 * interpolator for constant speed. Setting it to GONE clears the animation, and any other
 * visibility reattaches it.
 */
package com.dravitec.qitupp.qitu.tool.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.dravitec.qitupp.qitu.R;

public class loadingview extends ImageView {
    Animation operatingAnim;

    public loadingview(Context context, AttributeSet attrs) {
        super(context, attrs);
        setImageResource(R.drawable.yjz_1);
        operatingAnim = AnimationUtils.loadAnimation(context, R.anim.loadingani);
        LinearInterpolator lin = new LinearInterpolator();
        operatingAnim.setInterpolator(lin);
        setAnimation(operatingAnim);
    }

    @Override
    public void setVisibility(int visibility) {
        if (visibility == View.GONE) {
            clearAnimation();
        } else {
            setAnimation(operatingAnim);
        }
        super.setVisibility(visibility);
    }

    /**
     * With this constructor operatingAnim stays null and no image is set.
     */
    public loadingview(Context context) {
        super(context);
    }
}
