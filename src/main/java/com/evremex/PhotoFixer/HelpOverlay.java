package com.evremex.PhotoFixer;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

/**
 * Shows a help page from the app's assets over a screen's main view (a ViewGroup), with a "Don't
 * show again" check box kept per help type and a Close button. One overlay shows at a time.
 */
public class HelpOverlay {
	private static View overlay = null;

	/**
	 * With firstTime the page shows only while its type is not dismissed; from the menu it always
	 * shows.
	 */
	public HelpOverlay(final Activity activity, View mainView, boolean firstTime, String page, final String type){
		dismiss();
		if (firstTime && SettingsActivity.isHelpDismissed(activity, type)) return;
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundResource(R.color.main_background);
		// Touches stop here, so the screen beneath does not take them.
		layout.setClickable(true);
		WebView pageView = new WebView(activity);
		pageView.loadUrl("file:///android_asset/" + page);
		layout.addView(pageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		CheckBox dontShow = new CheckBox(activity);
		dontShow.setText(R.string.dont_show_again);
		dontShow.setChecked(SettingsActivity.isHelpDismissed(activity, type));
		dontShow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				SettingsActivity.setHelpDismissed(activity, type, checked);
			}
		});
		layout.addView(dontShow);
		Button close = new Button(activity);
		close.setText(R.string.close);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		layout.addView(close);
		((ViewGroup) mainView).addView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		overlay = layout;
	}

	public static void dismiss(){
		if (overlay==null) return;
		((ViewGroup) overlay.getParent()).removeView(overlay);
		overlay = null;
	}

	/**
	 * Closes a shown overlay and returns true; otherwise false, so Back then leaves the screen.
	 */
	public static boolean handleBackPressed(){
		if (overlay==null) return false;
		dismiss();
		return true;
	}
}
