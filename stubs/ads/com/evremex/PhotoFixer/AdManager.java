package com.evremex.PhotoFixer;

import android.app.Activity;

/**
 * Stand-in for the ad service, which can't be had here: it loads and shows no ad. StartActivity
 * calls init and load while ads are on; ColorsActivity calls showBanner.
 */
public class AdManager {
	public static void init(Activity activity){
	}

	public static void load(Activity activity){
	}

	public static void showBanner(Activity activity){
	}
}
