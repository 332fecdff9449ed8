package com.dravitec.qitupp.qitu;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TabWidget;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.dravitec.qitupp.qitu.app.Qitu_Main;
import com.dravitec.qitupp.qitu.data.Onemodel;
import com.dravitec.qitupp.qitu.tool.localdata.SqliteHelper;

/**
 * The start (README): Qitu_Main under Robolectric against the backend stand-in; prints what the
 * screen shows and saves it as target/qitu-start.png. Run only by `mvn -q test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        Backend.start();
        // a start after the first: the first one's guide animates without end, which keeps the
        // native renderer drawing
        new SqliteHelper(RuntimeEnvironment.getApplication()).exeonece("firstinstall");
        final Qitu_Main main = Robolectric.buildActivity(Qitu_Main.class).setup().get();
        final long end = System.currentTimeMillis() + 3000;
        // lets the menus, models, ads and thumbnails arrive
        Backend.waitfor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return System.currentTimeMillis() > end;
            }
        });
        // Robolectric's TabHost keeps the tab indicators on itself: into the tab bar, as on a device
        TabWidget bar = main.mTabHost.getTabWidget();
        for (String tag : new String[]{"home", "works", "mine"}) {
            View indicator = shadowOf(shadowOf(main.mTabHost).getSpecByTag(tag)).getIndicatorAsView();
            main.mTabHost.removeView(indicator);
            indicator.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
            bar.addView(indicator);
        }
        bar.setCurrentTab(main.mTabHost.getCurrentTab());
        shadowOf(main.getMainLooper()).idle();
        View screen = main.getWindow().getDecorView();
        print(screen);
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/qitu-start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved as target/qitu-start.png");
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof Onemodel) {
            System.out.println("model: " + ((Onemodel) view).mydata.getName());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println((view.getId() == R.id.tabText ? "tab: " : "") + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
