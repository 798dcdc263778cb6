/*
 * Shows a toast with a custom layout, reusing one Toast and inflated view while calls come from
 * the same activity and rebuilding them for a different one. The error flag picks the error frame
 * with red text or the normal frame with white text.
 */
package com.evremex.PhotoFixer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

public class ToastHelper {
	private static Toast toast = null;
	private static Context toastContext = null;
	private static View toastView = null;
	private static TextView messageView = null;

	public static void show(Activity activity, String text, int duration, boolean error){
		// The cached view belongs to the activity that inflated it, hence the rebuild when the
		// activity changes.
		if ((activity  != toastContext) || (toast == null)){
			toast = new Toast(activity);
			LayoutInflater inflater = activity.getLayoutInflater();
			ViewGroup container = activity.findViewById(R.id.tt_layout_root);
			toastView = inflater.inflate(R.layout.tt, container);
			messageView = toastView.findViewById(R.id.message);
			toast.setView(toastView);
			toastContext = activity;
		}
		if (error){
			toastView.setBackgroundResource(R.drawable.tt_frame_error);
			messageView.setTextColor(Color.rgb(255, 0, 0));
		} else {
			toastView.setBackgroundResource(R.drawable.tt_frame);
			messageView.setTextColor(Color.rgb(255, 255, 255));
		}
		messageView.setText(text);
		toast.setDuration(duration);
		toast.show();
	}
}
