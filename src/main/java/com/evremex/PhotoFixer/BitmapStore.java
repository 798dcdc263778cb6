package com.evremex.PhotoFixer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.calroren.EditImage.ImageSDK;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Keeps the noise-reduced version of the photo that the colours screen's noise button shows. It is
 * kept as a file in the activity's external cache dir, because PhotoEditor recycles each bitmap it
 * replaces, so getStoredBitmap decodes a fresh one each time.
 */
public class BitmapStore {
	private static File storeFile = null;
	private static int iso = -1;

	public static void prepare(Activity activity){
		File cacheDir = activity.getExternalCacheDir();
		storeFile = cacheDir==null ? null : new File(cacheDir, "denoised.jpg");
	}

	/**
	 * -1 means the ISO is unknown.
	 */
	public static void setIso(int value){
		iso = value;
	}

	public static void setIso(String value){
		setIso(Integer.parseInt(value.trim()));
	}

	/**
	 * Rises by one for each doubling of ISO: 100 gives 1, 200 gives 2, and 1600 and above give 5.
	 * An unknown ISO gets the middle strength, 3.
	 */
	static int getStrength(){
		if (iso<0) return 3;
		int strength = 1;
		for (int limit=200; limit<=iso && strength<5; limit*=2)
			strength++;
		return strength;
	}

	/**
	 * Denoises a copy of bitmap and keeps it. Any failure leaves nothing kept.
	 */
	public static void save(Bitmap bitmap, Activity activity){
		prepare(activity);
		clear();
		if (storeFile==null) return;
		Bitmap denoised = null;
		try {
			denoised = bitmap.copy(Bitmap.Config.ARGB_8888, true);
			if (ImageSDK.denoise(denoised, getStrength(), null)==0){
				OutputStream destination = new FileOutputStream(storeFile);
				denoised.compress(Bitmap.CompressFormat.JPEG, 100, destination);
				destination.close();
			}
		} catch (Exception | OutOfMemoryError err){
			storeFile.delete();
		}
		if (denoised!=null)
			denoised.recycle();
	}

	public static Bitmap getStoredBitmap(){
		if (!isFxAvailable()) return null;
		try {
			return BitmapFactory.decodeFile(storeFile.getPath());
		} catch (OutOfMemoryError err){
			return null;
		}
	}

	public static boolean isFxAvailable(){
		return storeFile!=null && storeFile.exists();
	}

	public static void clear(){
		if (storeFile!=null)
			storeFile.delete();
	}
}
