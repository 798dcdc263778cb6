/*
 * Robolectric tests of the colours screen, ColorsActivity with its ColorsActivityView, driven as a
 * user would drive it: opened through Croper's Skip, then touches, menu items, dialog buttons and
 * screen buttons. Results are read from the view's scale and matrix, private fields read by
 * reflection, toasts, files written to primary or card storage, and started intents. Each test
 * starts after Host.reset() with the SECONDARY_STORAGE directory removed and a 640 by 480 a.jpg
 * under DCIM. A test must call open() before any helper that uses colors or view. How strongly the
 * effect shows is judged by the grey spread of one pixel row and by Host.noise.
 */
package com.evremex.PhotoFixer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ShareActionProvider;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ColorsActivityTest {
	private File photo;
	/**
	 * Both are set by open() and stay null until a test calls it.
	 */
	private ColorsActivity colors;
	private ColorsActivityView view;

	@Before
	public void setUp() throws Exception {
		// card(false) removes the SECONDARY_STORAGE directory, so StorageRoots offers no
		// externalSdCard unless a test calls card(true) before open().
		Host.reset();
		card(false);
		photo = Host.photo("DCIM", "a.jpg", 640, 480);
	}

	/** Opens the colours screen as Croper's Skip does. */
	private void open() {
		// Skip on the crop screen starts ColorsActivity; the intent it started is taken from
		// Croper's shadow and used to build and set up the real activity, so the screen receives
		// the intent Croper made.
		Croper croper = Host.openCroper(photo);
		croper.findViewById(R.id.skip_crop).performClick();
		colors = Robolectric.buildActivity(ColorsActivity.class, shadowOf(croper).getNextStartedActivity()).setup().get();
		view = colors.imageView;
	}

	private static void card(boolean present) {
		// new File(String) throws NullPointerException on null, so these tests need
		// SECONDARY_STORAGE set in their environment. StorageRoots treats the card as present only
		// while this path is a directory, which mkdirs creates.
		File card = new File(System.getenv("SECONDARY_STORAGE"));
		delete(card);
		if (present)
			card.mkdirs();
	}

	private static void delete(File file) {
		// listFiles returns null for a plain file or a missing path, which ends the recursion
		// there; children are deleted first because File.delete fails on a non-empty directory.
		File[] files = file.listFiles();
		if (files != null)
			for (File f : files)
				delete(f);
		file.delete();
	}

	private Menu menu() {
		// Each call builds a new menu, as the window does, by running onCreateOptionsMenu on a
		// MenuBuilder; keep the returned menu when later checks read the item states that
		// selections set on it.
		Menu menu = new MenuBuilder(colors);
		colors.onCreateOptionsMenu(menu);
		return menu;
	}

	/** Grey levels spanned by the shown photo's middle row. */
	private int shownSpread() {
		// The photo's 640 by 480 rectangle is mapped through the view's matrix to find where it is
		// drawn, and the scan stays two pixels inside its left and right edges: if it maps to left
		// 40 and right 680, x runs from 42 to 677. Green stands in for grey.
		int min = 255, max = 0, y = view.getHeight() / 2;
		RectF shown = new RectF(0, 0, 640, 480);
		view.imageMatrix.mapRect(shown);
		for (int x = (int) shown.left + 2; x < (int) shown.right - 2; x++) {
			int grey = Color.green(view.bitmap.getPixel(x, y));
			min = Math.min(min, grey);
			max = Math.max(max, grey);
		}
		return max - min;
	}

	private static void touch(View target, int action, float... xy) {
		// Each x, y pair becomes one pointer whose id is its index, so touch(v, a, 1, 2, 3, 4)
		// puts pointer 0 at (1, 2) and pointer 1 at (3, 4).
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		// The down time is set one second before the event time; metaState, buttonState, deviceId,
		// edgeFlags, source and flags are 0 and both precisions are 1.
		target.dispatchTouchEvent(MotionEvent.obtain(now - 1000, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	private static String toastText() {
		// Throws NullPointerException when no toast has been shown since the last reset.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message)).getText().toString();
	}

	private AlertDialog saveDialog() {
		// A fresh menu is made for each call, so each call opens a new save dialog.
		colors.onOptionsItemSelected(menu().findItem(R.id.menu_save));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static CheckBox box(AlertDialog dialog, int text) {
		ViewGroup layout = (ViewGroup) shadowOf(dialog).getView();
		for (int i = 0; i < layout.getChildCount(); i++) {
			View child = layout.getChildAt(i);
			// Matches the box's text against the string resource; a null result means the dialog
			// does not offer that box.
			if (child instanceof CheckBox && ((CheckBox) child).getText().toString().equals(dialog.getContext().getString(text)))
				return (CheckBox) child;
		}
		return null;
	}

	private void ok(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work the click posted, so files and toasts exist before
		// the test checks them.
		shadowOf(colors.getMainLooper()).idle();
	}

	private static int spread(File jpeg) {
		// Unlike shownSpread, this reads the saved file's bottom row across its whole width.
		Bitmap saved = BitmapFactory.decodeFile(jpeg.getPath());
		int min = 255, max = 0;
		for (int x = 0; x < saved.getWidth(); x++) {
			int grey = Color.green(saved.getPixel(x, saved.getHeight() - 1));
			min = Math.min(min, grey);
			max = Math.max(max, grey);
		}
		return max - min;
	}

	/** The selected colour, read above the word on the button's shape. */
	private static boolean orange(ImageButton button) {
		return ((BitmapDrawable) button.getDrawable()).getBitmap().getPixel(24, 8) == 0xFFFF9800;
	}

	@Test
	public void openingShowsThePhotoWithTheEffectFitted() {
		open();
		// The fitted scale never enlarges the photo: a 320 by 480 view gives min(1, min(0.5, 1)) =
		// 0.5, and any view of at least 640 by 480 gives 1.
		assertEquals(Math.min(1f, Math.min(view.getWidth() / 640f, view.getHeight() / 480f)), view.scale, 0.001);
		// A spread above 150 shows the effect applied; the unprocessed photo stays below 90, as
		// holdingUndoShowsThePhotoUnprocessed checks.
		assertTrue(shownSpread() > 150);
		// The help overlay is main_view's second child and its WebView is the overlay's first
		// child, so this checks that the screen's help shows on opening.
		WebView help = (WebView) ((ViewGroup) ((ViewGroup) colors.findViewById(R.id.main_view)).getChildAt(1)).getChildAt(0);
		assertEquals("file:///android_asset/screen_colors.html", shadowOf(help).getLastLoadedUrl());
	}

	@Test
	public void pinchZoomsAndADragPansWithinBounds() {
		open();
		float fit = view.scale;
		// The fingers start 141.4 pixels apart, at (100, 100) and (200, 200), and end 353.6 apart,
		// at (50, 50) and (300, 300): a ratio of 2.5.
		touch(view, MotionEvent.ACTION_DOWN, 100, 100);
		// ACTION_POINTER_DOWN with index 1 shifted into the action says pointer 1 went down.
		touch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 200);
		touch(view, MotionEvent.ACTION_MOVE, 50, 50, 300, 300);
		touch(view, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50, 50, 300, 300);
		touch(view, MotionEvent.ACTION_UP, 50, 50);
		assertEquals(fit * 2.5f, view.scale, 0.01);
		touch(view, MotionEvent.ACTION_DOWN, 100, 100);
		touch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 200);
		touch(view, MotionEvent.ACTION_MOVE, 50, 50, 300, 300);
		// The same pinch again would reach fit times 6.25; the scale stops at 2.
		assertEquals(2f, view.scale, 0.001);
		touch(view, MotionEvent.ACTION_UP, 50, 50);
		touch(view, MotionEvent.ACTION_DOWN, 100, 100);
		// Dragging 1900 pixels right and down is clamped, so the photo's top-left corner rests at
		// the view's top-left.
		touch(view, MotionEvent.ACTION_MOVE, 2000, 2000);
		touch(view, MotionEvent.ACTION_UP, 2000, 2000);
		RectF shown = new RectF(0, 0, 640, 480);
		view.imageMatrix.mapRect(shown);
		assertEquals(0, shown.left, 0.5);
		assertEquals(0, shown.top, 0.5);

		// a slow pinch is no click, even when the first finger lifts where it went down; a tap is
		int[] clicks = {0};
		view.setOnClickListener(v -> clicks[0]++);
		touch(view, MotionEvent.ACTION_DOWN, 100, 100);
		// Moving the view's recorded down time back a second makes the gesture slower than a tap;
		// the pointer-up without a shifted index lifts pointer 0 at (100, 100).
		view.touchDownTime -= 1000;
		touch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 200);
		touch(view, MotionEvent.ACTION_POINTER_UP, 100, 100, 200, 200);
		touch(view, MotionEvent.ACTION_UP, 200, 200);
		assertEquals(0, clicks[0]);
		touch(view, MotionEvent.ACTION_DOWN, 100, 100);
		touch(view, MotionEvent.ACTION_UP, 100, 100);
		assertEquals(1, clicks[0]);
	}

	@Test
	public void settingsDragsSetSensitivityOrLevelAndRedraw() {
		open();
		colors.findViewById(R.id.settings).performClick();
		assertTrue(orange(colors.settingsButton));
		assertFalse(orange(colors.moveButton));
		Bitmap before = view.bitmap.copy(Bitmap.Config.ARGB_8888, false);
		// With settings on, drag 150 pixels straight up.
		touch(view, MotionEvent.ACTION_DOWN, 100, 200);
		touch(view, MotionEvent.ACTION_MOVE, 100, 50);
		// The vertical drag raises sensitivity above its start of 50 and leaves level at its start
		// of 5, and the picture is redrawn while the finger moves.
		assertTrue((Integer) ReflectionHelpers.getField(colors, "sensitivity") > 50);
		assertEquals(5, (int) ReflectionHelpers.getField(colors, "level"));
		assertFalse(before.sameAs(view.bitmap));
		touch(view, MotionEvent.ACTION_UP, 100, 50);
		touch(view, MotionEvent.ACTION_DOWN, 50, 100);
		// A drag of 250 pixels right and 10 down raises level.
		touch(view, MotionEvent.ACTION_MOVE, 300, 110);
		assertTrue((Integer) ReflectionHelpers.getField(colors, "level") > 5);
	}

	@Test
	public void settingsAgainOrALongClickResetsAndMoveLeaves() {
		open();
		colors.findViewById(R.id.settings).performClick();
		colors.adjustValue(true, 0.2f);
		colors.adjustValue(false, 0.2f);
		// Pressing settings a second time resets level to 5 and sensitivity to 50.
		colors.findViewById(R.id.settings).performClick();
		assertEquals(5, (int) ReflectionHelpers.getField(colors, "level"));
		assertEquals(50, (int) ReflectionHelpers.getField(colors, "sensitivity"));
		colors.adjustValue(true, -0.5f);
		// The long click is handled, as its true result shows, and sets sensitivity back to 50.
		assertTrue(view.performLongClick());
		assertEquals(50, (int) ReflectionHelpers.getField(colors, "sensitivity"));
		colors.findViewById(R.id.move).performClick();
		// Move leaves settings mode and takes the highlight.
		assertFalse(view.settingsMode);
		assertTrue(orange(colors.moveButton));
	}

	@Test
	public void theSettingsTipShowsOnTheFirstTenEntries() {
		open();
		// With nine entries counted, this entry is the tenth: the tip shows and the counter
		// reaches 10, and at 10 the next entry shows no tip.
		SettingsActivity.setSettingsCounter(colors, 9);
		colors.findViewById(R.id.settings).performClick();
		assertEquals(colors.getString(R.string.tip_settings), toastText());
		assertEquals(10, SettingsActivity.getSettingsCounter(colors));
		colors.findViewById(R.id.move).performClick();
		// Clears the recorded toasts, so a null latest toast means none was shown after this
		// point.
		ShadowToast.reset();
		colors.findViewById(R.id.settings).performClick();
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void holdingUndoShowsThePhotoUnprocessed() {
		open();
		View undo = colors.findViewById(R.id.undo);
		// While undo is held the screen shows the photo without the effect; releasing it shows the
		// effect again.
		touch(undo, MotionEvent.ACTION_DOWN, 5, 5);
		assertTrue(shownSpread() < 90);
		touch(undo, MotionEvent.ACTION_UP, 5, 5);
		assertTrue(shownSpread() > 150);
	}

	@Test
	public void softTogglesTheModeAndItsCheck() {
		open();
		int full = shownSpread();
		// One menu is kept, so the check set by the first selection can be read from it.
		Menu menu = menu();
		colors.onOptionsItemSelected(menu.findItem(R.id.menu_soft));
		assertEquals(1, colors.softMode);
		assertTrue(menu.findItem(R.id.menu_soft).isChecked());
		int soft = shownSpread();
		// Soft mode lowers the spread but keeps it above the unprocessed level.
		assertTrue(soft < full && soft > 90);
		colors.onOptionsItemSelected(menu.findItem(R.id.menu_soft));
		assertEquals(0, colors.softMode);
		assertFalse(menu.findItem(R.id.menu_soft).isChecked());
	}

	@Test
	public void saveWritesTheEffectIntoFixedPhotosOrBesideThePhoto() {
		open();
		AlertDialog dialog = saveDialog();
		// The name field is the dialog view's first child and defaults to the photo's name with
		// _Fixed; with no card directory, the external-card box is not offered.
		assertEquals("a_Fixed", ((EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).getText().toString());
		assertNull(box(dialog, R.string.extern_sd));
		ok(dialog);
		File saved = new File(Environment.getExternalStorageDirectory(), "Fixed Photos/a_Fixed.jpg");
		assertTrue(spread(saved) > 150);
		assertEquals(colors.getString(R.string.filesaved) + saved.getPath(), toastText());
		// A second save under the same name gets a _1 suffix instead of overwriting.
		ok(saveDialog());
		assertTrue(new File(saved.getParentFile(), "a_Fixed_1.jpg").exists());

		dialog = saveDialog();
		// Ticking same-location saves beside the original photo and stores that choice in the
		// settings.
		box(dialog, R.string.same_location).setChecked(true);
		ok(dialog);
		assertTrue(SettingsActivity.getUseSameLocation(colors));
		assertTrue(new File(photo.getParentFile(), "a_Fixed.jpg").exists());
	}

	@Test
	public void aRemovableCardOffersItsBoxAndTakesTheSave() {
		// The card directory must exist before open() so that the dialog offers its box; the test
		// removes it again at its end.
		card(true);
		open();
		assertTrue(StorageRoots.getRoots().containsKey("externalSdCard"));
		AlertDialog dialog = saveDialog();
		box(dialog, R.string.extern_sd).setChecked(true);
		ok(dialog);
		assertTrue(new File(System.getenv("SECONDARY_STORAGE"), "Fixed Photos/a_Fixed.jpg").exists());
		card(false);
	}

	@Test
	public void aFailedWriteShowsCantWrite() throws Exception {
		// A plain file named Fixed Photos stands where the folder must go, so the save cannot
		// write.
		new File(Environment.getExternalStorageDirectory(), "Fixed Photos").createNewFile();
		open();
		ok(saveDialog());
		assertEquals(colors.getString(R.string.cantwrite), toastText());
	}

	@Test
	public void shareWritesTheFileForAChooserAndTheMenuProviderCarriesIt() {
		open();
		Menu menu = menu();
		// Making the menu fills shareIntent with a file-provider content URI for
		// a_Fixed_Fixed.jpg, the file that goes in the app's external files dir.
		Uri carried = colors.shareIntent.getParcelableExtra(Intent.EXTRA_STREAM);
		assertTrue(carried.toString().startsWith("content://com.evremex.PhotoFixer.fileprovider/"));
		assertTrue(carried.toString().endsWith("/a_Fixed_Fixed.jpg"));
		File shared = new File(colors.getExternalFilesDir(null), "a_Fixed_Fixed.jpg");
		ShareActionProvider provider = (ShareActionProvider) menu.findItem(R.id.menu_share).getActionProvider();
		// The provider's private listener field is read by reflection so that picking a share
		// target can be simulated; picking writes the shared file.
		ShareActionProvider.OnShareTargetSelectedListener listener = ReflectionHelpers.getField(provider,
				"mOnShareTargetSelectedListener");
		listener.onShareTargetSelected(provider, colors.shareIntent);
		assertTrue(spread(shared) > 150);

		shared.delete();
		// With that file deleted, the menu's share item opens a dialog whose OK starts a chooser
		// around an ACTION_SEND with the same URI, and writes the file again.
		colors.onOptionsItemSelected(menu.findItem(R.id.menu_share));
		ok(ShadowAlertDialog.getLatestAlertDialog());
		Intent chooser = shadowOf(colors).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(carried, send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(shared.exists());
	}

	@Test
	public void withNoFilesDirTheMenuStillOpens() {
		open();
		// With external storage in an unknown state, getExternalFilesDir returns null; building
		// the menu must still work, leaving the share intent without a stream.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
		assertNull(colors.getExternalFilesDir(null));
		menu();
		assertNull(colors.shareIntent.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	private boolean croperStarted() {
		// getNextStartedActivity takes the intent off Robolectric's list, so each call sees a
		// later start or null.
		Intent next = shadowOf(colors).getNextStartedActivity();
		return next != null && next.getComponent().getClassName().equals(Croper.class.getName());
	}

	@Test
	public void nextAndPreviousAskToSaveUnlessSaved() throws Exception {
		// A second photo in DCIM gives Next and Previous somewhere to go; with two photos, both
		// lead from a to b.
		Host.photo("DCIM", "b.jpg", 64, 48);
		open();
		colors.findViewById(R.id.next).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(colors.getString(R.string.asksave), shadowOf(ask).getMessage().toString());
		// Declining the question moves on without saving; waitUntil returns once b is loaded and
		// the crop screen has started.
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Host.waitUntil(() -> PhotoEditor.getInstance().getFixedName().equals("b_Fixed") && croperStarted());

		open();
		colors.findViewById(R.id.prev).performClick();
		// Accepting opens the save dialog once the looper idles, and its OK saves a_Fixed before
		// moving on.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(colors.getMainLooper()).idle();
		ok(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(new File(Environment.getExternalStorageDirectory(), "Fixed Photos/a_Fixed.jpg").exists());
		Host.waitUntil(() -> PhotoEditor.getInstance().getFixedName().equals("b_Fixed") && croperStarted());
		// Having just saved, Next skips the question and shows a ProgressDialog while it loads.
		colors.findViewById(R.id.next).performClick();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
		Host.waitUntil(this::croperStarted);
	}

	@Test
	public void homeReturnsToStart() {
		open();
		colors.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		Intent home = shadowOf(colors).getNextStartedActivity();
		assertEquals(StartActivity.class.getName(), home.getComponent().getClassName());
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	@Test
	public void theNoiseButtonFlipsToTheDenoisedPhotoAndBack() {
		open();
		// Host.noise measures the shown bitmap: the denoised one must come in under half of it,
		// and flipping back restores it within 0.1.
		double edited = Host.noise(PhotoEditor.getInstance().getBitmap(colors));
		colors.findViewById(R.id.noiseafx).performClick();
		// PhotoEditor records that its bitmap is now the denoised version that BitmapStore keeps.
		assertTrue(PhotoEditor.getInstance().isSwapped());
		assertTrue(orange(colors.noiseButton));
		assertTrue(Host.noise(PhotoEditor.getInstance().getBitmap(colors)) < edited / 2);
		colors.findViewById(R.id.noiseafx).performClick();
		assertFalse(orange(colors.noiseButton));
		assertEquals(edited, Host.noise(PhotoEditor.getInstance().getBitmap(colors)), 0.1);
	}

	@Test
	public void aPhotoSavedWhileDenoisedIsTheDenoisedOne() {
		open();
		// The first save writes the edited photo as a_Fixed; after switching to the denoised
		// version, the second save writes a_Fixed_1.
		ok(saveDialog());
		colors.findViewById(R.id.noiseafx).performClick();
		ok(saveDialog());
		File folder = new File(Environment.getExternalStorageDirectory(), "Fixed Photos");
		double edited = Host.noise(BitmapFactory.decodeFile(new File(folder, "a_Fixed.jpg").getPath()));
		assertTrue(Host.noise(BitmapFactory.decodeFile(new File(folder, "a_Fixed_1.jpg").getPath())) < edited / 2);
	}

	@Test
	public void withNoKeptVersionTheNoiseButtonShowsNoNoise() {
		open();
		// Deleting the kept file makes BitmapStore.isFxAvailable false, so the button shows the
		// nonoise toast and leaves PhotoEditor unswapped.
		BitmapStore.clear();
		colors.findViewById(R.id.noiseafx).performClick();
		assertEquals(colors.getString(R.string.nonoise), toastText());
		assertFalse(PhotoEditor.getInstance().isSwapped());
	}
}
