/*
 * Fetches one group's models from models.php and lays them out two per row inside a vertical
 * LinearLayout. Each cell's thumbnail is loaded only when its row enters the visible scroll range.
 * checkVisibility is the single entry point: with no models it starts the request, otherwise it
 * loads thumbnails. Scrolling and a post after layout both call it. clearall raises loadid so that
 * answers to older requests are ignored, and it resets loading so a new request can start. models,
 * weburls and cells are kept in the same index order, and clickmodel relies on that.
 */
package com.dravitec.qitupp.qitu.tool.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dravitec.qitupp.qitu.app.home.qtwebbrowser;
import com.dravitec.qitupp.qitu.app.qitu;
import com.dravitec.qitupp.qitu.data.Bimp;
import com.dravitec.qitupp.qitu.data.Modeldata;
import com.dravitec.qitupp.qitu.data.Onemodel;
import com.dravitec.qitupp.qitu.tool.http.QT_RestClient;
import com.dravitec.qitupp.qitu.tool.http.QT_network;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The models of one group (modelgroup) in two columns of Onemodel cells; thumbnails load as the
 * cells scroll into view.
 */
public class HomeScrollView extends ScrollView {
    /**
     * Sent as groupid. loadmodels reads it when it builds the request, so set it before the first
     * load or before reloaddata.
     */
    public int modelgroup = 0;
    // above 0, only the models that take this many photos
    public int imagenum = 0;
    private qitu qituApp;
    private clickonemodelListener listener;
    private LinearLayout content;
    private ArrayList<Modeldata> models = new ArrayList<Modeldata>();
    private ArrayList<String> weburls = new ArrayList<String>();
    private ArrayList<Onemodel> cells = new ArrayList<Onemodel>();
    private QT_network network = new QT_network();
    // answers of a request made before the last clearall are dropped
    private int loadid = 0;
    // set from the request until the next clearall, so an empty answer is not asked for again
    private boolean loading = false;

    public interface clickonemodelListener {
        void onclickonemodel(ArrayList<Modeldata> array, int id);
    }

    public HomeScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        addView(content);
    }

    public void setApplication(qitu app) {
        qituApp = app;
    }

    public void setlistener(clickonemodelListener listener) {
        this.listener = listener;
    }

    public void clearall() {
        // Raising loadid makes any request still in flight drop its answer, because the myload it
        // captured no longer matches.
        loadid++;
        loading = false;
        content.removeAllViews();
        models.clear();
        weburls.clear();
        cells.clear();
    }

    public void reloaddata() {
        clearall();
        checkVisibility();
    }

    /** Loads the models when there are none yet, else the thumbnails of the cells in view. */
    public void checkVisibility() {
        // With no models yet, only the request is started; thumbnails wait for the check that
        // showmodels posts. loading blocks a second request while one is pending, and also after
        // an empty answer, until clearall.
        if (models.isEmpty()) {
            if (!loading) {
                loadmodels();
            }
            return;
        }
        // Before layout the view has no height, so the check returns and waits for the retry that
        // showmodels posts.
        if (getHeight() == 0) {
            return;
        }
        int top = getScrollY();
        int bottom = top + getHeight();
        for (final Onemodel cell : cells) {
            View row = (View) cell.getParent();
            // A non-null tag marks a cell whose load has already started, so each thumbnail is
            // asked for once. Rows wholly above or below the window are skipped. Example: scrollY
            // 600 and height 800 cover 600..1400, so a row spanning 1450..1700 waits.
            if (cell.getTag() != null || row.getBottom() < top || row.getTop() > bottom) {
                continue;
            }
            cell.setTag(cell.mydata.getMyurl());
            Drawable cached = network.loadDrawable(cell.mydata.getMyurl(), new QT_network.ImageCallback() {
                @Override
                public void imageLoaded(Drawable imageDrawable) {
                    if (imageDrawable != null) {
                        cell.setImageBitmap(((BitmapDrawable) imageDrawable).getBitmap());
                    }
                }
            });
            // A non-null return is shown at once, and the callback sets the bitmap when it is
            // invoked. Both paths cast to BitmapDrawable.
            if (cached != null) {
                cell.setImageBitmap(((BitmapDrawable) cached).getBitmap());
            }
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        checkVisibility();
    }

    private void loadmodels() {
        loading = true;
        // myload captures the current generation for the stale check in onSuccess.
        final int myload = loadid;
        RequestParams params = new RequestParams();
        params.put("groupid", modelgroup);
        // Without a logged-in user, userid and qyid are both sent as 0.
        params.put("userid", Bimp.userdata == null ? 0 : Bimp.userdata.id);
        params.put("qyid", Bimp.userdata == null ? 0 : Bimp.userdata.qyid);
        if (imagenum > 0) {
            params.put("imagenum", imagenum);
        }
        QT_RestClient.get("models.php", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (myload != loadid) {
                    return;
                }
                // A JSONException stops the loop at the bad entry, but entries already added stay
                // and are shown. An answer without models shows nothing.
                try {
                    JSONArray arr = response.getJSONArray("models");
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject jb = arr.getJSONObject(i);
                        Modeldata one = new Modeldata();
                        one.setId(jb.getInt("Id"));
                        one.setName(jb.getString("name"));
                        one.setMyurl(jb.getString("myurl"));
                        one.box = jb.getString("box");
                        one.price = jb.getInt("price");
                        one.setLikenum(jb.getInt("likenum"));
                        one.bigimg = jb.getString("bigimg");
                        one.mimages = jb.getInt("mimages");
                        one.html5num = jb.getInt("html5num");
                        one.setDesc(jb.getString("desc"));
                        models.add(one);
                        weburls.add(jb.getString("weburl"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                showmodels();
            }
        });
    }

    private void showmodels() {
        LinearLayout row = null;
        for (int i = 0; i < models.size(); i++) {
            // Even indices open a new row, so models 0 and 1 share the first row and 2 and 3 the
            // second. Width 0 with weight 1 splits each row equally between its cells.
            if (i % 2 == 0) {
                row = new LinearLayout(getContext());
                content.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            Onemodel cell = new Onemodel(getContext());
            cell.setmodelmydata(models.get(i));
            final int index = i;
            cell.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickmodel(index);
                }
            });
            row.addView(cell, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            cells.add(cell);
        }
        // a lone last cell keeps half the width
        if (models.size() % 2 == 1) {
            // With five models, the third row gets this empty weighted view as its second half.
            row.addView(new View(getContext()), new LinearLayout.LayoutParams(0, 0, 1));
        }
        // the thumbnails in view load once the cells are laid out
        post(new Runnable() {
            @Override
            public void run() {
                checkVisibility();
            }
        });
    }

    private void clickmodel(int index) {
        // A set listener takes over clicks entirely and receives the whole models list plus the
        // index. Without a listener, the model opens in qtwebbrowser with the weburl at the same
        // index.
        if (listener != null) {
            listener.onclickonemodel(models, index);
            return;
        }
        Modeldata one = models.get(index);
        Intent intent = new Intent(getContext(), qtwebbrowser.class);
        intent.putExtra("modeldata", one);
        intent.putExtra("title", one.getName());
        intent.putExtra("web_url", weburls.get(index));
        intent.putExtra("isqymodel", modelgroup == 199999 ? 1 : 0);
        intent.putExtra("iurl", one.getMyurl());
        getContext().startActivity(intent);
    }
}
