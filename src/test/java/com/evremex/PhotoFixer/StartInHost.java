package com.evremex.PhotoFixer;

import android.os.Environment;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts the app in its host: Robolectric launches StartActivity with external storage mounted,
 * and this prints what the start screen shows. Not part of the suite; run it with
 * mvn -q test -Dtest=StartInHost
 */
@RunWith(RobolectricTestRunner.class)
public class StartInHost {
	@Test
	public void start() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		System.out.println(start.getTitle() + " is running; its start screen shows:");
		for (int id : new int[] {R.id.loadphoto_button, R.id.shotphoto_button, R.id.moresoft_button, R.id.noads_button}) {
			Button button = (Button) start.findViewById(id);
			if (button.getVisibility() == View.VISIBLE)
				System.out.println("  [" + button.getText() + "]");
		}
	}
}
