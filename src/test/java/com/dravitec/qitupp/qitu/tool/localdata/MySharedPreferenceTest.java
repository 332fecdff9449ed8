package com.dravitec.qitupp.qitu.tool.localdata;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** MySharedPreference: the screen size saved at start and each model's free/paid type. */
@RunWith(RobolectricTestRunner.class)
public class MySharedPreferenceTest {

    @Test
    public void keepsScreenSizeAndModelTypes() {
        Context c = RuntimeEnvironment.getApplication();
        assertEquals(0, MySharedPreference.getWidth(c));
        MySharedPreference.saveInfo(c, 1080, 1920);
        MySharedPreference.saveModelsData(c, 5, 2);
        assertEquals(1080, MySharedPreference.getWidth(c));
        assertEquals(1920, MySharedPreference.getHeight(c));
        assertEquals(2, MySharedPreference.getType(c, 5));
        assertEquals(0, MySharedPreference.getType(c, 6));
    }
}
