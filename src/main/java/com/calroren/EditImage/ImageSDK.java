/*
 * Forwards Android bitmaps to native routines in the pf library, which is loaded once when the
 * class initializes. The public methods pass their arguments straight through; applyCurves and
 * processRect drop the native int result.
 */
package com.calroren.EditImage;

import android.graphics.Bitmap;
import android.graphics.Rect;

public class ImageSDK {
    static {
        System.loadLibrary("pf");
    }
    static native int nativeDocumentCorrectionBm(Bitmap srcBm, Bitmap dstBm, int[] points);
    static native int nativeDenoiseBm(Bitmap bm, int strength,int mode, int workScale, int[] points);
    static native int calcCurves(Bitmap bm, int copy, int level, int sensitivity);
    static native int process(Bitmap bm, int left,int top,int right,int bottom,int mode);
    public static int correctDocument(Bitmap srcBm, Bitmap dstBm, int points[])
    {
        return nativeDocumentCorrectionBm(srcBm,dstBm,points);
    }
    public static int denoise(Bitmap srcBm, int strength, int points[])
    {
        // Fixed values 10 and 0 fill the second and third native arguments, and strength goes in
        // the fourth.
        return nativeDenoiseBm(srcBm,10, 0,strength,points);
    }
    public static void applyCurves(Bitmap bm,int copy, int level, int sensitivity)
    {
      calcCurves( bm,  copy,  level,  sensitivity);
    }

    public static void processRect(Bitmap bm, Rect bounds,int mode){
        // A null bounds throws NullPointerException here, before any native code runs.
        process(bm, bounds.left, bounds.top,bounds.right,bounds.bottom,mode);
    }
}
