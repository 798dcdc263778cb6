package com.evremex.PhotoFixer;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
	@Test
	public void startShowsItsButtonsAndHidesNoAds() {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		assertEquals(View.VISIBLE, start.findViewById(R.id.loadphoto_button).getVisibility());
		assertEquals(View.VISIBLE, start.findViewById(R.id.shotphoto_button).getVisibility());
		assertEquals(View.VISIBLE, start.findViewById(R.id.moresoft_button).getVisibility());
		assertEquals(View.INVISIBLE, start.findViewById(R.id.noads_button).getVisibility());
	}
}
