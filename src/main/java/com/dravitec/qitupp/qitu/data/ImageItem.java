/*
 * Serializable image entry with id, thumbnail path, full path and a selection flag starting false.
 */
package com.dravitec.qitupp.qitu.data;

import java.io.Serializable;

/**
 * 传递图片数据
 * 
 */
public class ImageItem implements Serializable {
	public String imageId;
	public String thumbnailPath;
	public String imagePath;
	public boolean isSelected = false;
}
