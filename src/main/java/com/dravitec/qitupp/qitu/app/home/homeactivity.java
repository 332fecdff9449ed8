/*
 * Provides the home tab. It shows an advertisement strip, a HomeScrollView and a row of group
 * buttons that each open GroupModels with the group id in "key". The root view is inflated and
 * wired once and then reused across view recreations. The button list comes from the static
 * Bimp.mymenu, which is filled from SQLite only while it is empty. When the user's own group
 * exists, a button tagged 199999 is put first. On first install, onResume swaps the button row for
 * an unclickable copy in menus under a help overlay with an animated gesture. Tapping the overlay,
 * or the host's viewss view, restores the normal row.
 */
package com.dravitec.qitupp.qitu.app.home;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dravitec.qitupp.qitu.R;
import com.dravitec.qitupp.qitu.app.Qitu_Main;
import com.dravitec.qitupp.qitu.app.qitu;
import com.dravitec.qitupp.qitu.data.Bimp;
import com.dravitec.qitupp.qitu.data.Menuclass;
import com.dravitec.qitupp.qitu.data.MyInfo;
import com.dravitec.qitupp.qitu.tool.elseclass;
import com.dravitec.qitupp.qitu.tool.localdata.SqliteHelper;
import com.dravitec.qitupp.qitu.tool.view.Advertisement;
import com.dravitec.qitupp.qitu.tool.view.HomeScrollView;

public class homeactivity extends Fragment {
    private static final String TAG = "homeactivity";

    private HomeScrollView homeScrollView;
    private LinearLayout menus, menucontent;
    private LinearLayout myscol;
    private View selfview,viewss;
    private qitu qituApp;
    private Advertisement ad;
    private View rootView;

    private ImageView gesture;
    private TextView tv1;
    private RelativeLayout firstHelp;
    /**
     * The first-install setup in onPreDraw runs while both entries are still zero.
     * getLocationOnScreen fills this array, and once it holds a non-zero position later draw
     * passes skip the setup.
     */
    private int[] location = new int[2];

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG,"on create view");
        // Only the first call inflates and wires the views. Later calls return the same cached
        // tree, so the fragment's state survives view recreation.
        if (rootView == null) {
        	rootView = getActivity().getLayoutInflater().inflate(R.layout.homeactivityly, null);

            myscol = (LinearLayout)rootView.findViewById(R.id.home_topcontent);
            ad = new Advertisement(getActivity());
            myscol.addView(ad);

            homeScrollView = (HomeScrollView)rootView.findViewById(R.id.myscrollView);
            qituApp = (qitu) getActivity().getApplication();
            homeScrollView.setApplication(qituApp);
            menucontent = (LinearLayout)rootView.findViewById(R.id.menucontent);
            loadgroupdata();
            menus = (LinearLayout)rootView.findViewById(R.id.menus);

            gesture = (ImageView)rootView.findViewById(R.id.ivs);
            tv1 = (TextView)rootView.findViewById(R.id.tvs);
            firstHelp = (RelativeLayout)rootView.findViewById(R.id.fisrthelp);
            firstHelp.setOnClickListener(new ClickEvent());

            // The host must be Qitu_Main, because viewss is looked up in the activity's layout,
            // not in rootView.
            viewss = ((Qitu_Main)getActivity()).findViewById(R.id.viewss);
            viewss.setOnClickListener(new ClickEvent());
            
        }
        // A cached root may still be attached to its previous container. A View with a parent
        // cannot be added again, so it is detached first.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }

        return rootView;
    }

    private void loadgroupdata(){
        // Bimp.mymenu is a static cache shared with loaddatas. The database is queried only when
        // the cache is empty.
        if(Bimp.mymenu.size()<1) {
            Bimp.mymenu=new SqliteHelper(getActivity()).getmenus();
        }
        menucontent.removeAllViews();
        // The user's group button appears only when userdata exists and qyid is positive. It
        // always uses menucolor4 and carries tag 199999. GroupModels treats 199999 as the user's
        // own group and titles it from qyname.
        if( Bimp.userdata!= null && Bimp.userdata.qyid > 0){/*存在可用*/
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                    elseclass.dip2px(getActivity(),100),elseclass.dip2px(getActivity(),45));
            TextView text=new TextView(getActivity());
            int colornum = 4;
            int resID=getResources().getIdentifier("menucolor" + String.valueOf(colornum), "color", getActivity().getPackageName());
            text.setBackgroundColor(getActivity().getResources().getColor(resID));
            text.setTextColor(Color.WHITE);
            text.setText(Bimp.userdata.qyname);
            text.setTag(Integer.valueOf(199999));
            text.setTextSize(15);
            text.setGravity(Gravity.CENTER);
            text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent intent = new Intent(getActivity(), GroupModels.class);
                    // The Integer tag becomes the "key" extra. GroupModels falls back to -2 when
                    // the extra is absent.
                    intent.putExtra("key", (Integer) view.getTag());
                    getActivity().startActivity(intent);
                }
            });
            menucontent.addView(text, param);
        }
        for(int i=0;i<Bimp.mymenu.size();i++) {
            Menuclass onemenu = Bimp.mymenu.get(i);
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                    elseclass.dip2px(getActivity(),100),elseclass.dip2px(getActivity(),45));
            TextView text=new TextView(getActivity());
            // Yields 1, 2, 3, 4, 1, … so i = 5 takes menucolor2.
            int colornum = i % 4+1;
            int resID=getResources().getIdentifier("menucolor" + String.valueOf(colornum), "color", getActivity().getPackageName());
            text.setBackgroundColor(getActivity().getResources().getColor(resID));
            text.setTextColor(Color.WHITE);
            text.setText(onemenu.name);
            text.setTag(Integer.valueOf(onemenu.id));
            text.setTextSize(15);
            text.setGravity(Gravity.CENTER);
            text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent intent = new Intent(getActivity(), GroupModels.class);
                    intent.putExtra("key", (Integer) view.getTag());
                    getActivity().startActivity(intent);
                }
            });
            menucontent.addView(text, param);
        }
    }

    /**
     * Draws the same buttons into the overlay row menus, for the first-install help. They get no
     * click listeners, so tapping them opens nothing.
     */
    private void loaddatas(){
        if(Bimp.mymenu.size()<1) {
            Bimp.mymenu=new SqliteHelper(getActivity()).getmenus();
        }
        menus.removeAllViews();
        if( Bimp.userdata!= null && Bimp.userdata.qyid>0){/*存在可用*/
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                    elseclass.dip2px(getActivity(),100),elseclass.dip2px(getActivity(),45));
            TextView text=new TextView(getActivity());
            int colornum = 4;
            int resID=getResources().getIdentifier("menucolor" + String.valueOf(colornum), "color", getActivity().getPackageName());
            text.setBackgroundColor(getActivity().getResources().getColor(resID));
            text.setTextColor(Color.WHITE);
            text.setText(Bimp.userdata.qyname);
            text.setTag(Integer.valueOf(199999));
            text.setTextSize(15);
            text.setGravity(Gravity.CENTER);
            menus.addView(text, param);
        }
        for(int i=0;i<Bimp.mymenu.size();i++) {
            Menuclass onemenu = Bimp.mymenu.get(i);
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                    elseclass.dip2px(getActivity(),100),elseclass.dip2px(getActivity(),45));
            TextView text=new TextView(getActivity());
            int colornum = i % 4+1;
            int resID=getResources().getIdentifier("menucolor" + String.valueOf(colornum), "color", getActivity().getPackageName());
            text.setBackgroundColor(getActivity().getResources().getColor(resID));
            text.setTextColor(Color.WHITE);
            text.setText(onemenu.name);
            text.setTag(Integer.valueOf(onemenu.id));
            text.setTextSize(15);
            text.setGravity(Gravity.CENTER);
            menus.addView(text, param);
        }
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {

    	// The scroll view is cleared before super.onResume and made visible again by
    	// checkVisibility afterwards.
    	homeScrollView.clearall();


        if (MyInfo.getInstance().isFirstInstall()) {
            // The listener is added on each resume while the first-install flag is set, and it is
            // never removed. Returning true lets each frame draw normally.
            ViewTreeObserver observer = menucontent.getViewTreeObserver();
            observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {

                    if (location[0] == 0 && location[1] == 0) {
                        MyInfo.getInstance();
                        // These sizes of the advertisement strip are read at pre-draw, when layout
                        // has measured it, so the overlay can be placed right under it.
                        int w = myscol.getWidth();
                        int h = myscol.getHeight();
                        firstHelp.setVisibility(View.VISIBLE);

                        viewss.setVisibility(View.VISIBLE);

                        // The real row is hidden and emptied, then rebuilt inside menus at y = h,
                        // directly below the advertisement.
                        menucontent.setVisibility(View.GONE);
                        menucontent.removeAllViews();
                        loaddatas();

                        menus.setY(h);

                        menucontent.getLocationOnScreen(location);
                        // Integer division happens before the float conversion. For example, w =
                        // 1080 gives x = 990, and h = 400 with 45dp = 135px gives y = 400 + 81 =
                        // 481.
                        float x = w * 11 / 12;
                        float y = (float) (h + elseclass.dip2px(getActivity(), 45) * 0.6);
                        gesture.setY(y);
                        gesture.setX(x);
                        // The hint text sits 5dp below the gesture image.
                        tv1.setY(y + gesture.getHeight() + elseclass.dip2px(getActivity(), 5));
                        // The gesture slides left by 30% of the strip width every 1.5 s,
                        // restarting each time (324px when w = 1080).
                        TranslateAnimation animation = new TranslateAnimation(0, -0.3f * w, 0, 0);
                        animation.setDuration(1500);
                        animation.setRepeatCount(Integer.MAX_VALUE);
                        animation.setRepeatMode(Animation.RESTART);
                        gesture.startAnimation(animation);
                        // Clearing the flag stops later resumes from adding another pre-draw
                        // listener.
                        MyInfo.getInstance().setIsFirstInstall(false);
                    }
                    return true;
                }
            });
        }

        super.onResume();
        homeScrollView.checkVisibility();
    }

    @Override
    public void onPause() {
        // The advertisement timer is stopped so it does not run while the fragment is paused.
        homeScrollView.clearall();
        ad.stoptimer();
        super.onPause();
    }

    class ClickEvent implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            switch (v.getId()) {

                // Both the overlay and viewss dismiss the help. loadgroupdata is needed because
                // the pre-draw setup emptied menucontent. The flag is cleared again here as well.
                case R.id.fisrthelp:
                case R.id.viewss:
                    firstHelp.setVisibility(View.GONE);
                    menus.removeAllViews();
                    menucontent.setVisibility(View.VISIBLE);

                    viewss.setVisibility(View.GONE);

                    loadgroupdata();
                    MyInfo.getInstance().setIsFirstInstall(false);
                    break;

                default:
                    break;
            }
        }
    }
}
