package com.evremex.PhotoFixer;

import android.graphics.Bitmap;
import android.graphics.Point;

import com.calroren.EditImage.ImageSDK;

/**
 * Straightens the quadrilateral of CropView's four corners, given in 1/10000 of the image and
 * ordered top-left, top-right, bottom-right, bottom-left. The output is as wide as the longer of
 * the top and bottom edges and as high as the longer of the left and right edges, in pixels.
 */
public class PerspectiveCrop {
	private Bitmap source;
	private int[] points = new int[8];

	public PerspectiveCrop(Bitmap source, Point[] corners){
		this.source = source;
		for (int i=0; i<4; i++){
			points[2*i] = source.getWidth()*corners[i].x/10000;
			points[2*i+1] = source.getHeight()*corners[i].y/10000;
		}
	}

	private double edge(int from, int to){
		return Math.hypot(points[2*to]-points[2*from], points[2*to+1]-points[2*from+1]);
	}

	/**
	 * Returns null when ImageSDK.correctDocument fails.
	 */
	public Bitmap apply(){
		int width = (int) Math.max(edge(0, 1), edge(3, 2));
		int height = (int) Math.max(edge(0, 3), edge(1, 2));
		Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		if (ImageSDK.correctDocument(source, result, points)!=0){
			result.recycle();
			return null;
		}
		return result;
	}
}
