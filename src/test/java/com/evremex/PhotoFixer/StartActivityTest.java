/*
 * Tests the start screen under Robolectric: each test resets shared state, launches StartActivity
 * with or without a camera, clicks a button, answers the permission request by hand, then hands
 * the activity a result and checks whether Croper was started and what the PhotoEditor singleton
 * now holds. Storage permission is requested with code 2 and camera permission with code 1. The
 * document picker is started for result with code 1 and the camera with code 2. Started intents
 * are popped from the shadow's queues, so the helpers that search them also use up whatever they
 * skip.
 */
package com.evremex.PhotoFixer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.EditText;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
	/**
	 * Listed in the same order as the grant results passed to onRequestPermissionsResult, which
	 * match them by index.
	 */
	private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
	/**
	 * The camera permission comes first, followed by both storage permissions; the shoot tests
	 * grant all three at once.
	 */
	private static final String[] CAMERA = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_EXTERNAL_STORAGE};

	/**
	 * Kept so a test can save instance state from the very activity it launched.
	 */
	private ActivityController<StartActivity> controller;
	private StartActivity start;

	@Before
	public void setUp() {
		// Clears the PhotoEditor singleton and FileProvider's cached roots, so neither a photo
		// loaded by an earlier test nor its storage folders carry over.
		Host.reset();
	}

	/**
	 * The camera feature flag is set before the activity is built;
	 * shootWithoutACameraShowsCantCamera depends on it being false.
	 */
	private StartActivity launch(boolean camera) {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, camera);
		controller = Robolectric.buildActivity(StartActivity.class).setup();
		return start = controller.get();
	}

	/**
	 * Walks the whole load path and returns the picker intent, which must then be passed to
	 * receiveResult so the shadow can match the result to request code 1.
	 */
	private Intent pickPhoto() {
		start.findViewById(R.id.loadphoto_button).performClick();
		ShadowActivity.PermissionsRequest request = shadowOf(start).getLastRequestedPermission();
		assertEquals(2, request.requestCode);
		// Granting in the shadow as well keeps permission checks in line with the results replayed
		// on the next line.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
		start.onRequestPermissionsResult(2, STORAGE, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
		ShadowActivity.IntentForResult picker = startedForResult(Intent.ACTION_OPEN_DOCUMENT);
		assertEquals(1, picker.requestCode);
		return picker.intent;
	}

	/** The host records the permission controller's intents too: those are passed over. */
	private ShadowActivity.IntentForResult startedForResult(String action) {
		// Each call pops one intent, so those skipped here are gone for later calls; the result is
		// null once the queue runs out without a match.
		ShadowActivity.IntentForResult started = shadowOf(start).getNextStartedActivityForResult();
		while (started != null && !action.equals(started.intent.getAction()))
			started = shadowOf(start).getNextStartedActivityForResult();
		return started;
	}

	/**
	 * Pops started activities until it finds one aimed at Croper and returns false once the queue
	 * is empty, so calling it in a loop counts how many Croper starts were recorded.
	 */
	private boolean croperStarted() {
		for (Intent next; (next = shadowOf(start).getNextStartedActivity()) != null; )
			if (next.getComponent() != null && next.getComponent().getClassName().equals(Croper.class.getName()))
				return true;
		return false;
	}

	private void startedCroper() throws InterruptedException {
		// Polls while idling the main looper, because the photo is loaded off the main thread and
		// Croper is only started afterwards.
		Host.waitUntil(this::croperStarted);
	}

	@Test
	public void startShowsItsButtonsAndHidesNoAds() {
		launch(true);
		assertEquals(View.VISIBLE, start.findViewById(R.id.loadphoto_button).getVisibility());
		assertEquals(View.VISIBLE, start.findViewById(R.id.shotphoto_button).getVisibility());
		assertEquals(View.VISIBLE, start.findViewById(R.id.moresoft_button).getVisibility());
		assertEquals(View.INVISIBLE, start.findViewById(R.id.noads_button).getVisibility());
	}

	@Test
	public void loadPhotoAsksThenPicksAFileAndOpensCroper() throws Exception {
		File photo = Host.photo("DCIM", "picked.jpg", 64, 48);
		launch(false);
		Intent picker = pickPhoto();
		assertEquals("image/*", picker.getType());
		// A file URI result: the expected name is the file's base name plus "_Fixed", so
		// picked.jpg gives picked_Fixed.
		shadowOf(start).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		startedCroper();
		assertEquals(64, PhotoEditor.getInstance().getBitmap(start).getWidth());
		assertEquals("picked_Fixed", PhotoEditor.getInstance().getFixedName());
	}

	@Test
	public void loadPhotoReadsAContentUriThroughATempCopy() throws Exception {
		File photo = Host.photo("DCIM", "gallery.jpg", 40, 30);
		launch(false);
		Intent picker = pickPhoto();
		Uri uri = Uri.parse("content://com.example.gallery/images/7");
		// Gives the resolver the photo's bytes for this content URI. With no name to read for it,
		// the photo is loaded through a temp copy and the expected name is "My photo_Fixed".
		shadowOf(start.getContentResolver()).registerInputStream(uri, new FileInputStream(photo));
		shadowOf(start).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
		startedCroper();
		assertTrue(PhotoEditor.getInstance().savedToTemp);
		assertEquals(40, PhotoEditor.getInstance().getBitmap(start).getWidth());
		assertEquals("My photo_Fixed", PhotoEditor.getInstance().getFixedName());
	}

	/** A gallery whose rows hold a display name but no file path column. */
	public static class Gallery extends ContentProvider {
		/**
		 * Holds the most recent cursor so the test can check that the activity closed it.
		 */
		static Cursor last;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Only a display name column is offered, so the activity has to read the photo through
			// the URI and not through a file path.
			MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
			cursor.addRow(new Object[] {"7.jpg"});
			return last = cursor;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void aGalleryWithoutAPathColumnIsReadThroughTheUri() throws Exception {
		File photo = Host.photo("DCIM", "gallery.jpg", 40, 30);
		// Queries to this authority reach Gallery, while the photo's bytes still come from the
		// stream registered below.
		Robolectric.setupContentProvider(Gallery.class, "com.example.gallery");
		launch(false);
		Intent picker = pickPhoto();
		Uri uri = Uri.parse("content://com.example.gallery/images/7");
		shadowOf(start.getContentResolver()).registerInputStream(uri, new FileInputStream(photo));
		shadowOf(start).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
		// Checked before waiting, so the query and the closing of its cursor have to happen while
		// the result is being handled.
		assertTrue(Gallery.last.isClosed());
		startedCroper();
		assertEquals(40, PhotoEditor.getInstance().getBitmap(start).getWidth());
	}

	@Test
	public void aPickOfSeveralPhotosOpensTheFirstOnce() throws Exception {
		File first = Host.photo("DCIM", "first.jpg", 40, 30);
		File second = Host.photo("DCIM", "second.jpg", 50, 30);
		launch(false);
		Intent picker = pickPhoto();
		ClipData picked = null;
		for (File photo : new File[] {first, second}) {
			// Each photo gets its own content URI named after its file; the first one creates the
			// ClipData and the rest are added to it as items.
			Uri uri = Uri.parse("content://com.example.gallery/images/" + photo.getName());
			shadowOf(start.getContentResolver()).registerInputStream(uri, new FileInputStream(photo));
			if (picked == null)
				picked = ClipData.newRawUri("", uri);
			else
				picked.addItem(new ClipData.Item(uri));
		}
		Intent result = new Intent();
		result.setClipData(picked);
		shadowOf(start).receiveResult(picker, Activity.RESULT_OK, result);
		// Loading is treated as finished once no shown dialog is still showing; only then are the
		// Croper starts counted.
		Host.waitUntil(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
		int croperStarts = 0;
		while (croperStarted())
			croperStarts++;
		assertEquals(1, croperStarts);
		// A width of 40 is first.jpg's, so the first picked item is the one opened.
		assertEquals(40, PhotoEditor.getInstance().getBitmap(start).getWidth());
	}

	@Test
	public void aPhotoThatCantBeDecodedShowsCantReadAndStays() throws Exception {
		// Host.photo only serves to create the DCIM folder; broken.jpg holds text, so decoding it
		// fails.
		File bad = new File(Host.photo("DCIM", "bad.jpg", 8, 8).getParentFile(), "broken.jpg");
		FileOutputStream out = new FileOutputStream(bad);
		out.write("not a photo".getBytes());
		out.close();
		launch(false);
		shadowOf(start).receiveResult(pickPhoto(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(bad)));
		Host.waitUntil(() -> ShadowToast.getLatestToast() != null);
		assertEquals(start.getString(R.string.cantread), ShadowToast.getTextOfLatestToast());
		// Idling once more lets any late Croper start be recorded before the check below.
		shadowOf(start.getMainLooper()).idle();
		assertFalse(croperStarted());
	}

	@Test
	public void deniedPermissionsShowTheNoPermissionDialog() {
		launch(false);
		start.findViewById(R.id.loadphoto_button).performClick();
		// A single denial among the two results is enough to bring up the no-permission dialog.
		start.onRequestPermissionsResult(2, STORAGE, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
		assertEquals(start.getString(R.string.no_permission),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(startedForResult(Intent.ACTION_OPEN_DOCUMENT));
	}

	@Test
	public void aDueRationaleShowsTheSnackbarWhoseOkAsks() {
		launch(false);
		// With a rationale due, the click shows a snackbar instead of requesting; idling the
		// looper lets it appear.
		shadowOf(start.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
		start.findViewById(R.id.loadphoto_button).performClick();
		assertNull(shadowOf(start).getLastRequestedPermission());
		shadowOf(start.getMainLooper()).idle();
		View action = start.findViewById(android.support.design.R.id.snackbar_action);
		assertNotNull(action);
		action.performClick();
		assertEquals(2, shadowOf(start).getLastRequestedPermission().requestCode);
	}

	@Test
	public void shootWithoutACameraShowsCantCamera() {
		// Permissions are granted up front, so the missing camera feature is the only thing that
		// stops the shot.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
		launch(false);
		start.findViewById(R.id.shotphoto_button).performClick();
		assertEquals(start.getString(R.string.cantcamera), ShadowToast.getTextOfLatestToast());
		assertNull(startedForResult(MediaStore.ACTION_IMAGE_CAPTURE));
	}

	@Test
	public void shootSendsNumberedShotsToTheCameraAndOpensCroper() throws Exception {
		launch(true);
		start.findViewById(R.id.shotphoto_button).performClick();
		assertEquals(1, shadowOf(start).getLastRequestedPermission().requestCode);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
		// Zero equals PERMISSION_GRANTED for each of the three permissions.
		start.onRequestPermissionsResult(1, CAMERA, new int[] {0, 0, 0});
		ShadowActivity.IntentForResult capture = startedForResult(MediaStore.ACTION_IMAGE_CAPTURE);
		assertEquals(2, capture.requestCode);
		Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The shot's path is served through FileProvider's external root into the shoots folder,
		// with its spaces percent-encoded.
		assertEquals("content://com.evremex.PhotoFixer.fileprovider/external/Photo%20Fixer/PhotoFixer%20Shoots/shoot.jpg",
				output.toString());
		// the camera writes the shot
		Host.photo("Photo Fixer/PhotoFixer Shoots", "shoot.jpg", 30, 20);
		// The camera returns no data intent, so the activity has to read the shot from the path it
		// sent out.
		shadowOf(start).receiveResult(capture.intent, Activity.RESULT_OK, null);
		startedCroper();
		assertEquals(30, PhotoEditor.getInstance().getBitmap(start).getWidth());

		start.findViewById(R.id.shotphoto_button).performClick();
		Uri second = startedForResult(MediaStore.ACTION_IMAGE_CAPTURE).intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// shoot.jpg already exists, so the next shot is numbered with a _1 suffix.
		assertTrue(second.toString().endsWith("/shoot_1.jpg"));
	}

	@Test
	public void aShotOpensWhenTheAppWasKilledWhileTheCameraWasOpen() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
		launch(true);
		start.findViewById(R.id.shotphoto_button).performClick();
		Bundle state = new Bundle();
		controller.saveInstanceState(state);
		// the process dies: its static fields are gone, and the activity comes back from its state
		ReflectionHelpers.setStaticField(StartActivity.class, "pendingShotPath", null);
		start = Robolectric.buildActivity(StartActivity.class).setup(state).get();
		Host.photo("Photo Fixer/PhotoFixer Shoots", "shoot.jpg", 30, 20);
		// Delivered directly with request code 2, as the camera's result would arrive at the
		// rebuilt activity.
		start.onActivityResult(2, Activity.RESULT_OK, null);
		startedCroper();
		assertEquals(30, PhotoEditor.getInstance().getBitmap(start).getWidth());
	}

	@Test
	public void moreAppsAndNoAdsOpenTheMarket() {
		launch(false);
		start.findViewById(R.id.moresoft_button).performClick();
		assertEquals("market://search?q=pub:Example Studio", shadowOf(start).getNextStartedActivity().getDataString());
		start.findViewById(R.id.noads_button).performClick();
		assertEquals("market://details?id=com.example.imagetool", shadowOf(start).getNextStartedActivity().getDataString());

		// with no app store installed, nothing can open the market
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		start.findViewById(R.id.moresoft_button).performClick();
		start.findViewById(R.id.noads_button).performClick();
		assertNull(shadowOf(start).getNextStartedActivity());
	}

	@Test
	public void noAdsContextMenuBuysOrRefusesAWrongActivationCode() {
		launch(false);
		// Builds the no-ads button's context menu directly, so items can be selected without a
		// long press.
		ContextMenuBuilder menu = new ContextMenuBuilder(start);
		start.findViewById(R.id.noads_button).createContextMenu(menu);
		start.onContextItemSelected(menu.findItem(R.id.buy));
		assertEquals("market://details?id=com.example.imagetool", shadowOf(start).getNextStartedActivity().getDataString());

		start.onContextItemSelected(menu.findItem(R.id.activation_code));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("1234");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling lets the dialog reporting the wrong code show before its title is read.
		shadowOf(start.getMainLooper()).idle();
		assertEquals(start.getString(R.string.activation_code_wrong),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// A refused code leaves the no-ads button hidden.
		assertEquals(View.INVISIBLE, start.findViewById(R.id.noads_button).getVisibility());
	}
}
