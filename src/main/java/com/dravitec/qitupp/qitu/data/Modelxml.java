/*
 * Plain template record: id, background image, and lists of Mmap, Lvjing and Mtext entries.
 */
package com.dravitec.qitupp.qitu.data;

import java.util.List;

public class Modelxml {
    public int myid;
    public String Backgroundimage;
    public List<Mmap> Mmaps;
    public List<Lvjing> Lvjings;
    public List<Mtext> Mtexts;
}
