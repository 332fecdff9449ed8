/*
 * Custom LinearLayout card that shows one Modeldata. Either constructor inflates onemodel_layout
 * into itself and looks up the child views. setmodelmydata stores the model and fills the card:
 * the name text, the like count, and a VIP icon that is visible only when price is above zero. The
 * image and text setters write straight to the child views, so a later setmodelmydata overwrites
 * text set through setTextViewText.
 */
package com.dravitec.qitupp.qitu.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravitec.qitupp.qitu.R;

public class Onemodel extends LinearLayout {
    private Context mcontext;
    private ImageView imageView;
    private ImageView vip;
    private TextView textView;
    private TextView downnum;
    public Modeldata mydata;

    /**
     * Both constructors inflate the layout and look up the child views.
     */
    public Onemodel(Context context) {
        // Delegates with null attributes so both paths share one setup.
        this(context, null);
    }

    public Onemodel(Context context, AttributeSet attrs) {
        super(context,  attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as root attaches the layout's children directly to this view.
        inflater.inflate(R.layout.onemodel_layout, this);
        imageView = (ImageView) findViewById(R.id.imageView);
        vip = (ImageView) findViewById(R.id.vip);
        textView = (TextView) findViewById(R.id.wyfx);
        downnum = (TextView) findViewById(R.id.textView3);
        mcontext = context;
    }

    public void setmodelmydata(Modeldata mydata){
        this.mydata = mydata;
        setcontrol();
    }

    private void setcontrol() {
        // mydata must be non-null here, or this line throws.
        textView.setText(mydata.getName());
        if(mydata.price>0){
            vip.setVisibility(VISIBLE);
        }else {
            // INVISIBLE keeps the badge's space, so cards keep the same layout with or without it.
            vip.setVisibility(INVISIBLE);
        }
        downnum.setText(Integer.toString(mydata.getLikenum()));
    }

    public void setImageResource (int resId){
        imageView.setImageResource(resId);
    }
    public void setImageBitmap (Bitmap bitmap){
        imageView.setImageBitmap(bitmap);
    }
    public void setTextViewText(String s){
        // This is the same view that holds the model name.
        textView.setText(s);
    }

}
