/*
 * Preference screen that also gives static access to a few values in the app's default
 * SharedPreferences: two display counters, per-type help-dismissed flags, and the choices to use
 * the external SD card and to save beside the source file. Each setter writes one key and each
 * getter reads it back, giving false or 0 for a key never written.
 */
package com.evremex.PhotoFixer;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class SettingsActivity extends PreferenceActivity 
	implements SharedPreferences.OnSharedPreferenceChangeListener{
	public static boolean enabled = true;

	@Override
	public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
	}
	
	/**
	 * Setters use commit, which writes synchronously and blocks the calling thread until the value
	 * is stored.
	 */
	public static void setSettingsCounter(Context context, int value){
		SharedPreferences preferences = PreferenceManager
			    .getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("settingsshowcounter", value);
		editor.commit();
	}

	/**
	 * One key per help type, so type crop gives dontshowhelp_crop; isHelpDismissed reads the same
	 * key.
	 */
	public static void setHelpDismissed(Context context, String type, boolean value){
		SharedPreferences preferences = PreferenceManager
		    .getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("dontshowhelp_"+type, value);
		editor.commit();
	}
	
	public static void setUseExternalSd(Context context, boolean value){
		SharedPreferences preferences = PreferenceManager
		    .getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("useexternsd", value);
		editor.commit();
	}

	public static boolean getUseExternalSd(Context context){
		SharedPreferences preferences = PreferenceManager
		    .getDefaultSharedPreferences(context);
		return preferences.getBoolean("useexternsd", false);
	}

	public static boolean isHelpDismissed(Context context, String type){
		SharedPreferences preferences = PreferenceManager
		    .getDefaultSharedPreferences(context);
		return preferences.getBoolean("dontshowhelp_"+type, false);	
	}
	
	public static void setColorsCounter(Context context, int value){
		SharedPreferences preferences = PreferenceManager
		    .getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("colorsshowcounter", value);
		editor.commit();	
	}

	/**
	 * Key usesamelocation, read by getUseSameLocation with false until first set.
	 */
	public static void setUseSameLocation(Context context, boolean value){
		SharedPreferences preferences = PreferenceManager
			    .getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("usesamelocation", value);
		editor.commit();
	}
	
	public static boolean getUseSameLocation(Context context){
		SharedPreferences preferences = PreferenceManager
			    .getDefaultSharedPreferences(context);
		return preferences.getBoolean("usesamelocation", false);
	}

	/**
	 * Counters read 0 until first set; nothing here increments them, so callers read, change and
	 * write back.
	 */
	public static int getSettingsCounter(Context context){
		SharedPreferences preferences = PreferenceManager
			    .getDefaultSharedPreferences(context);
		return preferences.getInt("settingsshowcounter", 0);
	}

	public static int getColorsCounter(Context context){
		SharedPreferences preferences = PreferenceManager
			    .getDefaultSharedPreferences(context);
		return preferences.getInt("colorsshowcounter", 0);	
	}
}
