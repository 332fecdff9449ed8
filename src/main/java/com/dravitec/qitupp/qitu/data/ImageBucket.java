/*
 * Holds one image folder's id, name, count, image list and a SlideView.
 */
package com.dravitec.qitupp.qitu.data;

import com.dravitec.qitupp.qitu.tool.view.SlideView;

import java.util.List;

/**
 * 封装图片文件夹
 * 
 */
public class ImageBucket {
	public int id;
	public int count = 0;//图片总数量
	public String bucketName;//文件夹名称
	public List<ImageItem> imageList;
	public SlideView slideView;
}
