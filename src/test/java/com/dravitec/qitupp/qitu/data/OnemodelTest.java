/*
 * Builds Onemodel through its two-argument constructor with an empty attribute set, gives it a
 * Modeldata, and reads the name and the like count back from its child TextViews.
 */
package com.dravitec.qitupp.qitu.data;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.dravitec.qitupp.qitu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Onemodel built as a layout builds it (with an attribute set) shows its model. */
@RunWith(RobolectricTestRunner.class)
public class OnemodelTest {

    @Test
    public void aCellBuiltFromALayoutShowsItsModel() {
        Onemodel cell = new Onemodel(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build());
        Modeldata model = new Modeldata();
        model.setName("清新传单");
        // The like count is set as an int, and the cell must show it as the text "12".
        model.setLikenum(12);
        cell.setmodelmydata(model);
        assertEquals("清新传单", ((TextView) cell.findViewById(R.id.wyfx)).getText().toString());
        assertEquals("12", ((TextView) cell.findViewById(R.id.textView3)).getText().toString());
    }
}
