/*
 * Serializable template page: its Clips list starts empty, plus mask and text sizes, a
 * MyBackground and two ids.
 */
package com.dravitec.qitupp.qitu.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/*模版数据*/
public class ModelsData implements Serializable {
    public List<Clips> clips = new ArrayList<>();
    public int maskSize;
    public MyBackground myBackgrounds;
    public String $$hashKey;
    public int id;
    public int textSize;
    public int myId;
}
