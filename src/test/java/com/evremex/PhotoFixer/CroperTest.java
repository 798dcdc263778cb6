/*
 * Robolectric tests of the crop screen, Croper with its CropView, opened on photos from Host. They
 * check the drawn frame, the crop-mode menu items, corner and inside drags, rotation, plain and
 * perspective apply, Skip, wrap-around folder navigation, Home and the help overlay. Corners live
 * in croper.corners in units of 1/10000 of the photo. onScreen turns them into pixels and maps
 * those through the view's image matrix to screen points, which drag then uses as touch positions.
 */
package com.evremex.PhotoFixer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CroperTest {
	private Croper croper;
	private CropView cropView;
	/**
	 * Built once per open() and reused by select, so item states set by one selection can be read
	 * later.
	 */
	private Menu menu;

	@Before
	public void setUp() throws Exception {
		Host.reset();
	}

	private void open(File photo) {
		croper = Host.openCroper(photo);
		menu = null;
		cropView = croper.cropView;
	}

	private Bitmap photo() {
		// Read again on every call, because rotate and apply put a new bitmap in PhotoEditor.
		return PhotoEditor.getInstance().getBitmap(croper);
	}

	/** Corner i of the frame on the screen. */
	private float[] onScreen(int i) {
		// Corner values are in 1/10000 of the photo: x 1000 on a 200-wide photo is pixel 20, which
		// the view's image matrix then maps to the screen.
		float[] p = {croper.corners[i].x * photo().getWidth() / 10000f, croper.corners[i].y * photo().getHeight() / 10000f};
		cropView.getImageMatrix().mapPoints(p);
		return p;
	}

	private void drag(float[] from, float dx, float dy) {
		long now = SystemClock.uptimeMillis();
		// Down, move and up share one down time; the move comes 50 ms and the up 500 ms after it,
		// both at the moved point.
		cropView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, from[0], from[1], 0));
		cropView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, from[0] + dx, from[1] + dy, 0));
		cropView.dispatchTouchEvent(MotionEvent.obtain(now, now + 500, MotionEvent.ACTION_UP, from[0] + dx, from[1] + dy, 0));
	}

	/** The frame's width over its height, in pixels. */
	private double frameRatio() {
		// Scales the selection sizes by the photo's sides: equal selection sizes on a 200 by 150
		// photo give 200/150 = 1.33, the photo's own ratio.
		return (double) cropView.getSelW() * photo().getWidth() / ((double) cropView.getSelH() * photo().getHeight());
	}

	/** The options menu, made as the window makes it. */
	private Menu menu() {
		if (menu == null) {
			menu = new MenuBuilder(croper);
			croper.onCreateOptionsMenu(menu);
		}
		return menu;
	}

	private void select(int id) {
		croper.onOptionsItemSelected(menu().findItem(id));
	}

	private boolean startedColors() {
		// Takes the next started intent off Robolectric's list, so each call sees a later start or
		// null.
		Intent next = shadowOf(croper).getNextStartedActivity();
		return next != null && next.getComponent().getClassName().equals(ColorsActivity.class.getName());
	}

	private static boolean red(int pixel) {
		// The checks expect red near the photo's top-left: a right turn moves it to the top right,
		// a left turn moves it to the bottom left, and a crop near the top-left keeps it at the
		// start.
		return Color.red(pixel) > Color.green(pixel) + 30;
	}

	@Test
	public void showsThePhotoWithTheCropFrame() throws Exception {
		open(Host.photo("DCIM", "a.jpg", 200, 150));
		// The crop view shows PhotoEditor's bitmap itself, not a copy.
		assertSame(photo(), cropView.getBitmap());
		Bitmap screen = Bitmap.createBitmap(cropView.getWidth(), cropView.getHeight(), Bitmap.Config.ARGB_8888);
		cropView.draw(new Canvas(screen));
		float[] corner = onScreen(0);
		// Three pixels up and left of corner 0 the handle is drawn bluish, while the frame's
		// centre shows a grey whose red and blue lie within 10 of each other.
		int handle = screen.getPixel((int) corner[0] - 3, (int) corner[1] - 3);
		assertTrue(Color.blue(handle) > Color.red(handle) + 40);
		int inside = screen.getPixel(cropView.getWidth() / 2, cropView.getHeight() / 2);
		assertEquals(Color.red(inside), Color.blue(inside), 10);
	}

	@Test
	public void cropModeItemsSetModeRatioIconAndCheck() throws Exception {
		open(Host.photo("DCIM", "a.jpg", 200, 150));
		// 16:9 puts the frame in normal mode with that aspect, resizes it to 1.78 within 0.03,
		// checks the item and draws its icon with 0xFFFF9800 at (6, 24).
		select(R.id.menu_prop_16_9);
		assertEquals(Croper.CropMode.CROP_NORM, cropView.cropMode);
		assertEquals(16f / 9f, cropView.aspectX / cropView.aspectY, 0.001);
		assertEquals(16.0 / 9.0, frameRatio(), 0.03);
		MenuItem chosen = menu().findItem(R.id.menu_prop_16_9);
		assertTrue(chosen.isChecked());
		assertEquals(0xFFFF9800, ((BitmapDrawable) chosen.getIcon()).getBitmap().getPixel(6, 24));

		// Choosing perspective unchecks the previous item and redraws its icon in 0xFFD0D0D0.
		select(R.id.menu_prop_persp);
		assertEquals(Croper.CropMode.CROP_PERSP, cropView.cropMode);
		assertTrue(menu().findItem(R.id.menu_prop_persp).isChecked());
		assertFalse(chosen.isChecked());
		assertEquals(0xFFD0D0D0, ((BitmapDrawable) chosen.getIcon()).getBitmap().getPixel(6, 24));
	}

	@Test
	public void draggingACornerKeepsTheRatioButInAnyAndInsideMoves() throws Exception {
		open(Host.photo("DCIM", "a.jpg", 200, 150));
		// Before any mode is chosen, an uneven drag of corner 2, the bottom right, still keeps the
		// photo's 200/150 ratio.
		drag(onScreen(2), -10, -40);
		assertEquals(200.0 / 150.0, frameRatio(), 0.03);
		select(R.id.menu_prop_3_4);
		drag(onScreen(2), -5, -5);
		assertEquals(3.0 / 4.0, frameRatio(), 0.03);

		select(R.id.menu_prop_any);
		// In free mode a sideways drag changes only the width, so the ratio leaves 3/4.
		int height = cropView.getSelH();
		drag(onScreen(2), -40, 0);
		assertEquals(height, cropView.getSelH());
		assertNotEquals(3.0 / 4.0, frameRatio(), 0.1);

		Point before = new Point(croper.corners[0]);
		int width = cropView.getSelW();
		float[] centre = onScreen(0);
		float[] opposite = onScreen(2);
		// A drag from midway between corners 0 and 2 moves the whole frame: corner 0 moves right
		// and down while the width stays within 1.
		drag(new float[] {(centre[0] + opposite[0]) / 2, (centre[1] + opposite[1]) / 2}, 12, 9);
		assertTrue(croper.corners[0].x > before.x && croper.corners[0].y > before.y);
		assertEquals(width, cropView.getSelW(), 1);
	}

	@Test
	public void rotateTurnsRightAndLeft() throws Exception {
		open(Host.photo("DCIM", "a.jpg", 200, 150));
		// A right turn makes the 200 by 150 photo 150 wide; two left turns then leave it one left
		// turn from the start, 200 high.
		croper.findViewById(R.id.rotate_right).performClick();
		assertEquals(150, photo().getWidth());
		assertTrue(red(photo().getPixel(140, 10)));
		croper.findViewById(R.id.rotate_left).performClick();
		croper.findViewById(R.id.rotate_left).performClick();
		assertEquals(200, photo().getHeight());
		assertTrue(red(photo().getPixel(10, 190)));
		assertSame(photo(), cropView.getBitmap());
	}

	@Test
	public void applyCropsToTheFrameAndOpensColors() throws Exception {
		open(Host.photo("DCIM", "a.jpg", 200, 150));
		croper.findViewById(R.id.apply_crop).performClick();
		// The frame as opened covers 160 by 120 of the 200 by 150 photo, four fifths of each side.
		assertEquals(160, photo().getWidth());
		assertEquals(120, photo().getHeight());
		assertTrue(red(photo().getPixel(5, 5)));
		assertTrue(startedColors());
	}

	@Test
	public void applyOverTheWholePhotoKeepsItUsable() throws Exception {
		open(Host.photo("DCIM", "a.jpg", 200, 150));
		// Corners at 0 and 10000 span the whole photo; apply must leave a bitmap that is not
		// recycled, at the full 200 width.
		int[] corners = {0, 0, 10000, 0, 10000, 10000, 0, 10000};
		for (int i = 0; i < 4; i++)
			croper.corners[i].set(corners[2 * i], corners[2 * i + 1]);
		croper.findViewById(R.id.apply_crop).performClick();
		assertFalse(photo().isRecycled());
		assertEquals(200, photo().getWidth());
		assertTrue(red(photo().getPixel(5, 5)));
		assertTrue(startedColors());
	}

	@Test
	public void applyInPerspectiveStraightensTheQuadrilateral() throws Exception {
		// A white trapezoid on black: the top edge runs from x 60 to 140 at y 30 and the bottom
		// edge from 20 to 180 at y 120.
		Bitmap trapezoid = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(trapezoid);
		canvas.drawColor(Color.BLACK);
		Path path = new Path();
		path.moveTo(60, 30);
		path.lineTo(140, 30);
		path.lineTo(180, 120);
		path.lineTo(20, 120);
		path.close();
		Paint white = new Paint();
		white.setColor(Color.WHITE);
		canvas.drawPath(path, white);
		open(Host.write(trapezoid, "DCIM", "page.jpg"));
		select(R.id.menu_prop_persp);
		// In pixels these corners are (60, 30), (140, 30), (180, 120) and (20, 120), the
		// trapezoid's own corners.
		int[] corners = {3000, 2000, 7000, 2000, 9000, 8000, 1000, 8000};
		for (int i = 0; i < 4; i++)
			croper.corners[i].set(corners[2 * i], corners[2 * i + 1]);
		croper.findViewById(R.id.apply_crop).performClick();
		Bitmap page = photo();
		// The width is the longer of the top edge, 80, and the bottom edge, 160; the height is the
		// longer side edge, hypot(40, 90) = 98.49, truncated to 98, matching PerspectiveCrop's
		// rule.
		assertEquals(160, page.getWidth());
		assertEquals(98, page.getHeight());
		// Points a tenth in from each corner, and the centre, must be white, so the trapezoid
		// fills the whole output.
		for (int[] p : new int[][] {{16, 10}, {144, 10}, {16, 88}, {144, 88}, {80, 49}})
			assertTrue(Color.red(page.getPixel(p[0], p[1])) > 200);
		assertTrue(startedColors());
	}

	@Test
	public void skipOpensColorsUncropped() throws Exception {
		open(Host.photo("DCIM", "a.jpg", 200, 150));
		croper.findViewById(R.id.skip_crop).performClick();
		assertEquals(200, photo().getWidth());
		assertTrue(startedColors());
	}

	@Test
	public void nextAndPreviousWrapAroundTheFolder() throws Exception {
		Host.photo("Trip", "a.jpg", 60, 40);
		Host.photo("Trip", "b.jpg", 60, 40);
		File c = Host.photo("Trip", "c.jpg", 60, 40);
		open(c);
		// The list's order is read, not assumed, so wrap-around is checked by index: Next from
		// index 2 goes to 0, and Previous from 0 goes back to 2.
		List<String> photos = PhotoEditor.getInstance().photoList;
		assertEquals(3, photos.size());
		open(new File(photos.get(2)));
		croper.findViewById(R.id.next).performClick();
		loaded();
		assertEquals(fixedName(photos.get(0)), PhotoEditor.getInstance().getFixedName());
		croper.findViewById(R.id.prev).performClick();
		loaded();
		assertEquals(fixedName(photos.get(2)), PhotoEditor.getInstance().getFixedName());
		assertSame(photo(), cropView.getBitmap());
	}

	/** Waits until the loading dialog is dismissed: the photo is read and the view refreshed. */
	private static void loaded() throws InterruptedException {
		// The latest dialog is the loading one; waitUntil returns once it is no longer showing.
		Host.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	private static String fixedName(String path) {
		// For example, a.jpg gives a_Fixed.
		return new File(path).getName().replace(".jpg", "_Fixed");
	}

	@Test
	public void aSinglePhotoHidesNextAndPrevious() throws Exception {
		open(Host.photo("Single", "only.jpg", 60, 40));
		assertEquals(View.GONE, croper.findViewById(R.id.next).getVisibility());
		assertEquals(View.GONE, croper.findViewById(R.id.prev).getVisibility());
	}

	@Test
	public void homeReturnsToStart() throws Exception {
		open(Host.photo("DCIM", "a.jpg", 60, 40));
		croper.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		Intent home = shadowOf(croper).getNextStartedActivity();
		assertEquals(StartActivity.class.getName(), home.getComponent().getClassName());
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	private ViewGroup help() {
		ViewGroup main = (ViewGroup) croper.findViewById(R.id.main_view);
		// The help overlay is main_view's second child; null means none is shown.
		return main.getChildCount() > 1 ? (ViewGroup) main.getChildAt(1) : null;
	}

	@Test
	public void helpShowsOnOpeningAndBackClosesItThenLeaves() throws Exception {
		open(Host.photo("DCIM", "a.jpg", 60, 40));
		assertEquals("file:///android_asset/screen_crop.html", shadowOf((WebView) help().getChildAt(0)).getLastLoadedUrl());
		// The first Back only closes the help; the second, with no overlay left, finishes the
		// activity.
		croper.onBackPressed();
		assertNull(help());
		assertFalse(croper.isFinishing());
		croper.onBackPressed();
		assertTrue(croper.isFinishing());
	}

	@Test
	public void dontShowAgainHidesTheHelpButTheMenuStillShowsIt() throws Exception {
		File photo = Host.photo("DCIM", "a.jpg", 60, 40);
		open(photo);
		((CheckBox) help().getChildAt(1)).setChecked(true);
		help().getChildAt(2).performClick();
		assertNull(help());
		open(photo);
		// Opening the screen again shows no help, but the menu's help item shows it anyway.
		assertNull(help());
		select(R.id.menu_help);
		assertEquals("file:///android_asset/screen_crop.html", shadowOf((WebView) help().getChildAt(0)).getLastLoadedUrl());
	}
}
