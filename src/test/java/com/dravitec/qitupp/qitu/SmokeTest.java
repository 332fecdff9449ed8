package com.dravitec.qitupp.qitu;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.dravitec.qitupp.qitu.tool.localdata.MySharedPreference;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void saves() {
        MySharedPreference.saveInfo(RuntimeEnvironment.getApplication(), 3, 4);
        assertEquals(3, MySharedPreference.getWidth(RuntimeEnvironment.getApplication()));
        assertEquals("齐图", RuntimeEnvironment.getApplication().getString(R.string.app_name));
    }
}
