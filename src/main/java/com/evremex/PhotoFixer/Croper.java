/*
 * Shows the photo currently held by the PhotoEditor singleton in a CropView, lets the user pick a
 * crop mode and aspect ratio from the options menu or rotate the image, and then either applies or
 * skips the crop before opening ColorsActivity. The cropMode and cropRatio fields are the shared
 * state: each menu choice, rotation and resume after a crop pushes them into the view through
 * setCropMode after the bitmap is set. The corners array must hold Point objects before
 * resetCorners runs, because resetCorners only writes into existing points, so onCreate allocates
 * them first.
 */
package com.evremex.PhotoFixer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.evremex.PhotoFixer.callback.CropStateListener;

public class Croper extends Activity implements View.OnClickListener {

	private CropStateListener cropStateListener;

	enum CropMode {
		CROP_NORM,
		CROP_LOCK,
		CROP_ANY,
		CROP_PERSP,
		CROP_NONE
	}

	CropView cropView;

	/**
	 * Starts in the locked mode with a 1:1 ratio; getCurrentPropId maps this pair back to the lock
	 * menu item, so that item is checked when the menu is first built.
	 */
	CropMode cropMode = CropMode.CROP_LOCK;
	PointF cropRatio = new PointF(1,1);

	Menu optionsMenu=null;

	/**
	 * Holds the four default corner points handed to the view; the entries stay null until
	 * onCreate allocates them.
	 */
	Point corners[] = new Point[4];

	/**
	 * Returning false leaves the event unconsumed, so each button still runs its normal click
	 * handling and reaches onClick.
	 */
	View.OnTouchListener noopTouchListener=new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return false;
		}
	};

	/**
	 * Walks around a square from (1000,1000) through (9000,1000) and (9000,9000) to (1000,9000),
	 * then hands the points to the view.
	 */
	private void resetCorners() {
		corners[0].x=1000;
		corners[0].y=1000;

		corners[1].x=9000;
		corners[1].y=1000;

		corners[2].x=9000;
		corners[2].y=9000;

		corners[3].x=1000;
		corners[3].y=9000;

		cropView.setCorners(corners);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_croper);

		View mainLayout=findViewById(R.id.main_view);

		cropView=findViewById(R.id.image_view);

		// Allocate the points first; resetCorners dereferences every entry and would throw on a
		// null one.
		for (int i=0; i<4; i++) corners[i]=new Point();

		resetCorners();

		// When the editor reports a finished crop, its state is reset before the bitmap is
		// fetched, so the view gets the bitmap produced after that reset.
		if(PhotoEditor.getInstance().isCropped()) PhotoEditor.getInstance().resetState(this);

		cropView.setImageBitmap(PhotoEditor.getInstance().getBitmap(this));

		cropView.setCropMode(cropMode, cropRatio.x, cropRatio.y);

		findViewById(R.id.apply_crop).setOnTouchListener(noopTouchListener);
		findViewById(R.id.skip_crop).setOnTouchListener(noopTouchListener);
		findViewById(R.id.rotate_left).setOnTouchListener(noopTouchListener);
		findViewById(R.id.rotate_right).setOnTouchListener(noopTouchListener);

		findViewById(R.id.apply_crop).setOnClickListener(this);
		findViewById(R.id.skip_crop).setOnClickListener(this);
		findViewById(R.id.rotate_left).setOnClickListener(this);
		findViewById(R.id.rotate_right).setOnClickListener(this);

		// The paging buttons are wired only when there is more than one photo; otherwise GONE
		// removes them from the layout and they never reach onClick.
		if(PhotoEditor.getInstance().hasMultiplePhotos()) {
			findViewById(R.id.next).setOnClickListener(this);
			findViewById(R.id.prev).setOnClickListener(this);
		}
		else {
			findViewById(R.id.next).setVisibility(View.GONE);
			findViewById(R.id.prev).setVisibility(View.GONE);
		}

		// The only guard here is against NoSuchMethodError, which is thrown where the platform
		// lacks this method.
		try {
			getActionBar().setHomeButtonEnabled(true);
		}
		catch(NoSuchMethodError ex){}

		new HelpOverlay(this, mainLayout, true, "screen_crop.html", "croper");
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}
	
			@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
				return super.dispatchTouchEvent(ev);
			}

	@Override
	public void onBackPressed() {
		if(HelpOverlay.handleBackPressed()) return;

		super.onBackPressed();
	}

	/**
	 * Returns the selected or plain drawable for each ratio item, and 0 for any other id.
	 */
	int getPropIcon(int id, boolean selected) {

		switch(id) {

		case R.id.menu_prop_16_9: return selected?R.drawable.prop_16_9_sel:R.drawable.prop_16_9;
		case R.id.menu_prop_1_1: return selected?R.drawable.prop_1_1_sel:R.drawable.prop_1_1;
		case R.id.menu_prop_2_3: return selected?R.drawable.prop_2_3_sel:R.drawable.prop_2_3;
		case R.id.menu_prop_3_2: return selected?R.drawable.prop_3_2_sel:R.drawable.prop_3_2;
		case R.id.menu_prop_3_4: return selected?R.drawable.prop_3_4_sel:R.drawable.prop_3_4;
		case R.id.menu_prop_4_3: return selected?R.drawable.prop_4_3_sel:R.drawable.prop_4_3;
		case R.id.menu_prop_any: return selected?R.drawable.prop_any_sel:R.drawable.prop_any;
		case R.id.menu_prop_lock: return selected?R.drawable.prop_lock_sel:R.drawable.prop_lock;
		case R.id.menu_prop_persp: return selected?R.drawable.prop_persp_sel:R.drawable.prop_persp;

		}
		return 0;
	}

	/**
	 * All six fixed ratios share CROP_NORM and take their ratio from ratioForItem; an unknown id
	 * gives CROP_NONE.
	 */
	CropMode cropModeForItem(int id) {
		switch(id) {

		case R.id.menu_prop_16_9:
		case R.id.menu_prop_1_1:
		case R.id.menu_prop_2_3:
		case R.id.menu_prop_3_2:
		case R.id.menu_prop_3_4:
		case R.id.menu_prop_4_3:
			return CropMode.CROP_NORM;

		case R.id.menu_prop_any:
			return CropMode.CROP_ANY;


		case R.id.menu_prop_lock:
			return CropMode.CROP_LOCK;

		case R.id.menu_prop_persp:
			return CropMode.CROP_PERSP;
		}
		return CropMode.CROP_NONE;
	}

	/**
	 * Builds a new point on each call, so cropRatio is replaced rather than shared; the any, lock
	 * and perspective items give (0,0).
	 */
	PointF ratioForItem(int id) {
		PointF ret=new PointF(0,0);
		switch(id) {

		case R.id.menu_prop_16_9: ret.x=16; ret.y=9; return ret;
		case R.id.menu_prop_1_1: ret.x=1; ret.y=1; return ret;
		case R.id.menu_prop_2_3: ret.x=2; ret.y=3; return ret;
		case R.id.menu_prop_3_2: ret.x=3; ret.y=2; return ret;
		case R.id.menu_prop_3_4: ret.x=3; ret.y=4; return ret;
		case R.id.menu_prop_4_3: ret.x=4; ret.y=3; return ret;
		}
		return ret;
	}

	/**
	 * Reverses cropModeForItem and ratioForItem to find the item to check, or returns -1, which
	 * matches no item. Checking only x for 1:1 is enough because ratioForItem sets x to 1 for that
	 * item alone; for example CROP_NORM with ratio (4,3) yields the 4:3 item.
	 */
	int getCurrentPropId() {
		switch(cropMode) {
		case CROP_LOCK: return R.id.menu_prop_lock;
		case CROP_PERSP: return R.id.menu_prop_persp;
		case CROP_ANY: return R.id.menu_prop_any;

		default:
			if(cropMode!=CropMode.CROP_NORM) return -1;
		}

		if(cropRatio.x==1) return R.id.menu_prop_1_1;
		if(cropRatio.x==3 && cropRatio.y==4) return R.id.menu_prop_3_4;
		if(cropRatio.x==4 && cropRatio.y==3) return R.id.menu_prop_4_3;
		if(cropRatio.x==2 && cropRatio.y==3) return R.id.menu_prop_2_3;
		if(cropRatio.x==3 && cropRatio.y==2) return R.id.menu_prop_3_2;
		if(cropRatio.x==16 && cropRatio.y==9) return R.id.menu_prop_16_9;

		return -1;
	}

	/**
	 * Does nothing until onCreateOptionsMenu has stored the menu; after that, the current item
	 * gets the selected icon and checked state and every other item gets the plain ones.
	 */
	void updateMenuChecks() {
		if(optionsMenu==null) return;

		int size=optionsMenu.size();

		int pid=getCurrentPropId();

		for(int i=0; i<size; i++) {
			MenuItem item=optionsMenu.getItem(i);

			if(item.getItemId()==pid){
				item.setIcon(getPropIcon(item.getItemId(), true));
				item.setChecked(true);
			}
			else {
				item.setIcon(getPropIcon(item.getItemId(), false));
				item.setChecked(false);
			}
		}


	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		optionsMenu=menu;
		getMenuInflater().inflate(R.menu.croper, menu);
		updateMenuChecks();
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){

		case android.R.id.home:
			Intent i=new Intent(this, StartActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			return true;
			
		case R.id.menu_help:
			new HelpOverlay(this, findViewById(R.id.main_view), false, "screen_crop.html", "croper");
			return true;
	}

		// Any item not handled above counts as a crop choice; the mode and ratio are updated
		// together, so getCurrentPropId and the view stay in step.
		cropMode=cropModeForItem(item.getItemId());
		cropRatio=ratioForItem(item.getItemId());

		updateMenuChecks();

		cropView.setCropMode(cropMode, cropRatio.x, cropRatio.y);
		cropView.invalidate();

		return false;
	}

	@Override
	public void onPause() {
		HelpOverlay.dismiss();
		super.onPause();
	}

	Handler handler=new Handler();

	Runnable menuRefresher=new Runnable() {

		@Override
		public void run() {
			cropStateListener.onStateChanged();
		}
	};

	@Override
	public void onResume() {
		super.onResume();

		// Repeats the reset from onCreate when returning to this screen after a crop; the view
		// drops its old bitmap before the editor state is reset and a new bitmap is fetched.
		if(PhotoEditor.getInstance().isCropped()) {

			cropView.setImageBitmap(null);
			
			PhotoEditor.getInstance().resetState(this);

			cropView.setImageBitmap(PhotoEditor.getInstance().getBitmap(this));
			cropView.setCropMode(cropMode, cropRatio.x, cropRatio.y);
		}

	}

	/**
	 * Rebuilds the view from the editor: corners back to their defaults, a fresh bitmap, the
	 * current mode, then fitImageToView.
	 */
	void refreshCropView() {
		resetCorners();

		cropView.setImageBitmap(PhotoEditor.getInstance().getBitmap(this));

		cropView.setCropMode(cropMode, cropRatio.x, cropRatio.y);
		cropView.fitImageToView();
	}

	void nextImage() {
		PhotoEditor.getInstance().nextPhoto(this);
	}

	void prevImage() {
		PhotoEditor.getInstance().previousPhoto(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {

		case R.id.apply_crop: {
			// A new four-slot array goes to getCorners, and that same array is then passed to crop
			// along with cropMode.
			Point points[]=new Point[4];

			cropView.getCorners(points);

			PhotoEditor.getInstance().crop(cropMode, points, this);

			openColorsActivity();

			return;
		}

		case R.id.skip_crop:
			openColorsActivity();
			return;

		case R.id.rotate_right:
		case R.id.rotate_left:

			// Right turns 90 degrees and left turns 270, which is a quarter turn the other way.
			// The corners are reset because their old positions were set on the unrotated image;
			// the view then refits to its own width and height and gets the mode again before it
			// redraws.
			PhotoEditor.getInstance().rotate(v.getId()==R.id.rotate_right?90:270);

			resetCorners();

			cropView.setImageBitmap(PhotoEditor.getInstance().getBitmap(this));
			cropView.fitImageMatrix(cropView.getWidth(), cropView.getHeight());
			cropView.setCropMode(cropMode, cropRatio.x, cropRatio.y);
			cropView.invalidate();

			return;


		case R.id.next:
			nextImage();
			return;

		case R.id.prev:
			prevImage();
			return;
		}

	}

	/**
	 * Saves the cache and then the result before starting ColorsActivity; this activity is not
	 * finished and stays behind it.
	 */
	private void openColorsActivity() {
		PhotoEditor.getInstance().saveCache(this);
		PhotoEditor.getInstance().saveResult(this);

		startActivity(new Intent(this, ColorsActivity.class));
	}

}
