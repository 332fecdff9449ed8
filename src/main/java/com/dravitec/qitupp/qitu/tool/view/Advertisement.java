/*
 * Inflates a layout holding a pager and a dot row, then fetches the ad list from the backend. Each
 * ad becomes an image page that opens its link in the in-app browser, plus a dot. Once the list
 * arrives, the adapter is set over the page list and a main-thread timer advances one page every
 * four seconds, wrapping to the first. The page-change listener keeps only the selected dot
 * highlighted.
 */
package com.dravitec.qitupp.qitu.tool.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.dravitec.qitupp.qitu.R;
import com.dravitec.qitupp.qitu.app.home.qtwebbrowser;
import com.dravitec.qitupp.qitu.tool.elseclass;
import com.dravitec.qitupp.qitu.tool.http.QT_RestClient;
import com.dravitec.qitupp.qitu.tool.http.QT_network;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The home banner: the backend's ads in a pager with a dot for each, turned every few seconds.
 */
public class Advertisement extends LinearLayout {
    private ViewPager pager;
    private LinearLayout dots;
    /**
     * Pages and dot views are added together, so index i in pages matches child i of dots.
     */
    private List<ImageView> pages = new ArrayList<ImageView>();
    /**
     * Bound to the looper of the thread that builds the view, which is where the timer runs.
     */
    private Handler handler = new Handler();
    private Runnable timer = new Runnable() {
        @Override
        public void run() {
            // Modulo wraps from the last page to the first; the timer is started only with two or
            // more pages, so the size is never 0 here.
            pager.setCurrentItem((pager.getCurrentItem() + 1) % pages.size());
            handler.postDelayed(this, 4000);
        }
    };

    public Advertisement(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.activity_advertisement, this);
        pager = (ViewPager) findViewById(R.id.adv_pager);
        dots = (LinearLayout) findViewById(R.id.viewGroup);
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                for (int i = 0; i < dots.getChildCount(); i++) {
                    ((ImageView) dots.getChildAt(i)).setImageResource(
                            i == position ? R.drawable.banner_dian_focus : R.drawable.banner_dian_blur);
                }
            }
        });
        // Loading starts as soon as the view is built; pages appear when the reply arrives.
        loadads();
    }

    private void loadads() {
        QT_RestClient.get("ads.php", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // If the reply is malformed part way, the ads read so far are kept and the
                    // pager still shows them.
                    JSONArray arr = response.getJSONArray("ads");
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject jb = arr.getJSONObject(i);
                        addad(jb.getString("image"), jb.getString("link"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The adapter is set after the list is filled so it sees the final count; a reply
                // without ads gives an empty pager and no timer.
                pager.setAdapter(new PagerAdapter() {
                    @Override
                    public int getCount() {
                        return pages.size();
                    }

                    @Override
                    public boolean isViewFromObject(View view, Object object) {
                        return view == object;
                    }

                    @Override
                    public Object instantiateItem(ViewGroup container, int position) {
                        container.addView(pages.get(position));
                        return pages.get(position);
                    }

                    @Override
                    public void destroyItem(ViewGroup container, int position, Object object) {
                        container.removeView((View) object);
                    }
                });
                starttimer();
            }
        });
    }

    private void addad(String image, final String link) {
        final ImageView page = new ImageView(getContext());
        page.setScaleType(ImageView.ScaleType.CENTER_CROP);
        page.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), qtwebbrowser.class);
                intent.putExtra("title", getContext().getString(R.string.app_name));
                intent.putExtra("web_url", link);
                getContext().startActivity(intent);
            }
        });
        // A fresh QT_network is used for each ad, so caching is on, its default.
        Drawable cached = new QT_network().loadDrawable(image, new QT_network.ImageCallback() {
            @Override
            public void imageLoaded(Drawable imageDrawable) {
                page.setImageDrawable(imageDrawable);
            }
        });
        // A cached picture is set at once; otherwise the callback sets it later on the main
        // thread.
        if (cached != null) {
            page.setImageDrawable(cached);
        }
        pages.add(page);
        ImageView dot = new ImageView(getContext());
        dot.setImageResource(pages.size() == 1 ? R.drawable.banner_dian_focus : R.drawable.banner_dian_blur);
        dot.setPadding(elseclass.dip2px(getContext(), 3), 0, elseclass.dip2px(getContext(), 3), 0);
        dots.addView(dot);
    }

    private void starttimer() {
        // Removing first keeps repeated starts, such as a visibility change after loading, from
        // running two timers.
        handler.removeCallbacks(timer);
        // A single ad never turns.
        if (pages.size() > 1) {
            handler.postDelayed(timer, 4000);
        }
    }

    public void stoptimer() {
        handler.removeCallbacks(timer);
    }

    /** The timer stopped by stoptimer turns again when the screen shows. */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Starting here is harmless before the ads arrive, since starttimer does nothing with
        // fewer than two pages.
        if (visibility == VISIBLE) {
            starttimer();
        }
    }
}
