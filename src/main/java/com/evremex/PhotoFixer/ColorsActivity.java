/*
 * Shows the current photo with a tone-curves effect and lets the user tune it, save it as a JPEG,
 * share it, or step to the next or previous photo. The photo, its file paths and the saving all go
 * through the PhotoEditor singleton. The activity holds the effect state: level, sensitivity and
 * softMode. applyEffect re-runs the curves on the display bitmap whenever level or sensitivity
 * change, and drawCropped paints the visible part into a target bitmap. The modified flag decides
 * whether moving to another photo first asks to save. onResume applies the effect and reloads the
 * view, and onPause recycles the view's bitmap.
 */
package com.evremex.PhotoFixer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ShareActionProvider;
import android.widget.Toast;

import com.calroren.EditImage.ImageSDK;
import com.evremex.PhotoFixer.callback.CropStateListener;

import java.io.File;

/**
 * Listens for clicks on the toolbar icons and for a long click on the image view.
 */
public class ColorsActivity extends Activity implements View.OnClickListener,
	View.OnLongClickListener {

ColorsActivityView imageView;
ImageButton settingsButton;
ImageButton moveButton;
ImageButton noiseButton;
private ShareActionProvider shareProvider;
private CropStateListener processor;
Menu menu;
/**
 * Effect level: starts at 5, adjustValue keeps it within 1..100, and a reset sets it back to 5.
 */
private int level = 5;
/**
 * Toning sensitivity: starts at 50, adjustValue keeps it within 1..1000, and a reset sets it back
 * to 50.
 */
private int sensitivity = 50;
/**
 * Processing mode, either 0 or 1; the soft menu item toggles it, and it is passed to both
 * processRect and saveJpeg.
 */
int softMode = 0;
private boolean settingsMode = false;
Intent shareIntent;
/**
 * Set true after a successful save or share; while true, next and prev open the other photo
 * without asking to save.
 */
boolean modified = false;
View adView = null;

/**
 * What to do once the save dialog or the save question is done.
 */
private enum PendingAction {
	NONE, NEXT, PREV
};

/**
 * Returns false so the touch is not consumed and the button's click listener still fires.
 */
View.OnTouchListener noTouchListener = new View.OnTouchListener() {

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}
};

Handler handler = new Handler();
Runnable updateRunnable = new Runnable() {

	@Override
	public void run() {
		processor.onStateChanged();
	}
};

/**
 * From API 23 the file is wrapped in a content URI, using the authority package name plus
 * ".fileprovider"; older versions get a plain file URI.
 */
public static Uri getShareUri(Activity activity, File file){
	if (Build.VERSION.SDK_INT>=23){
		return FileProvider.getUriForFile(activity, 
				activity.getPackageName() + ".fileprovider", file);
	}
	return Uri.fromFile(file);
}


/**
 * Apply image FX to bitmap that holds downscaled image for displaying
 */
private void applyEffect(boolean copy){
	// Passes copy as 1 or 0 to the curves call along with the current level and sensitivity;
	// onResume passes true and the adjustments pass false.
	Bitmap b = PhotoEditor.getInstance().getBitmap(this);
	ImageSDK.applyCurves(b, copy?1:0, level, sensitivity);
}

/**
 * Run pending action
 */
private boolean handleAction(PendingAction a) {
	// NONE does nothing; NEXT and PREV open the other photo; all three return true.
	switch (a) {
	case NONE:
		//nothing to do
		break;
	case NEXT:
		goNext();
		break;
	case PREV:
		goPrev();
		return true;
	default:
		return false;
	}
	return true;
}

/**
 * Show dialog to choose filename and location for newly saved image
 */
private void showSaveDialog(final PendingAction action) {
	// The dialog shows a name field filled with the suggested name and two checkboxes. The
	// same-location box is offered only when the editor has not saved to temp, and the external-SD
	// box only when external storage exists. Ticking a box stores the setting at once, and OK
	// reads the settings back.
	AlertDialog.Builder alert = new AlertDialog.Builder(this);

	alert.setTitle(getString(R.string.saveas));

	// Set an EditText view to get user input 
	LinearLayout l = new LinearLayout(this);
	l.setOrientation(LinearLayout.VERTICAL);
	// Converts 8 dp to pixels; at density 2.0 this gives 16 px side padding and 8 px bottom
	// padding.
	int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
			8, getResources().getDisplayMetrics());
	l.setPadding(padding, 0, padding, padding / 2);
	final EditText edit = new EditText(this);
	edit.setText(PhotoEditor.getInstance().getFixedName());
	l.addView(edit);

	final boolean hasExternal = PhotoEditor.hasExternalStorage();
	final CheckBox externalBox = new CheckBox(this);
	final CheckBox useSameBox = new CheckBox(this);
	useSameBox.setText(R.string.same_location);
	final boolean useSame = SettingsActivity.getUseSameLocation(this);
	useSameBox.setChecked(useSame);

	useSameBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton button, boolean flag) {
			if(hasExternal){
				// INVISIBLE rather than GONE, so the dialog layout keeps its size while the
				// external choice is hidden.
				externalBox.setVisibility(flag?View.INVISIBLE:View.VISIBLE);	
			}

			SettingsActivity.setUseSameLocation(ColorsActivity.this, flag);	
		}
	});

	if(!PhotoEditor.getInstance().savedToTemp){
		l.addView(useSameBox);
	}
	if(hasExternal){

		externalBox.setText(R.string.extern_sd);
		externalBox.setChecked(SettingsActivity.getUseExternalSd(this));
		if(useSame){
			externalBox.setVisibility(View.INVISIBLE);
		}
		externalBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton v, boolean flag) {
				SettingsActivity.setUseExternalSd(ColorsActivity.this, flag);
			}
		});
		l.addView(externalBox);
	}
	alert.setView(l);

	alert.setPositiveButton(getString(android.R.string.ok),
			new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			String name = edit.getText().toString();

			String fullPath = PhotoEditor.getInstance().buildOutputPath(name, 
					SettingsActivity.getUseSameLocation(ColorsActivity.this),  
					SettingsActivity.getUseExternalSd(ColorsActivity.this));
			// A null path means no writable output location, so the dialog stops before saving.
			if(fullPath == null){
				ToastHelper.show(ColorsActivity.this, 
						getString(R.string.cantwrite), 
						Toast.LENGTH_LONG, true);
				return;
			} 

			if(!PhotoEditor.getInstance().saveJpeg(ColorsActivity.this, 
					fullPath, softMode)){
				// A write error shows the cannot-write message; any other failure is reported as
				// out of memory.
				ToastHelper.show(ColorsActivity.this, 

						PhotoEditor.errorCode == PhotoEditor.EditError.ERROR_WRITE?
								getString(R.string.cantwrite):
									getString(R.string.nomemory), 
									Toast.LENGTH_LONG, true);
				return;
			}
			// Marks the photo as saved so next and prev no longer ask.
			modified = true;
			//notify mediascanner about new image
			File file = new File(fullPath); 
			new MediaScanNotifier(ColorsActivity.this, file);

			String msg = getString(R.string.filesaved) + fullPath;
			ToastHelper.show(ColorsActivity.this, msg, Toast.LENGTH_LONG, 
					false);

			// The pending navigation runs only after a successful save, because each failure
			// returns early.
			handleAction(action); 

		}
	});

	alert.setNegativeButton(getString(android.R.string.cancel),
			new DialogInterface.OnClickListener() {
		// Cancel drops the pending action, so no navigation happens.
		public void onClick(DialogInterface dialog, int whichButton) {

		}
	});

	alert.show();

}

/**
 * Ask user if changes should be saved
 */
private boolean confirmSave(final PendingAction a){ 
	// The question cannot be dismissed by tapping outside. Yes opens the save dialog carrying the
	// action; No runs the action without saving. The method returns true at once, before the user
	// answers.
	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	String message = getString(R.string.asksave);
	String yes = getString(R.string.yes);
	String no = getString(R.string.no);

	builder.setMessage(message)
	.setCancelable(false)
	.setPositiveButton(yes, 
			new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) 
		{
			ColorsActivity.this.showSaveDialog(a);
		}
	})
	.setNegativeButton(no, new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
			ColorsActivity.this.handleAction(a);
		}
	});

	AlertDialog alert = builder.create();
	alert.show();
	return true;
}

/**
 * Update FX icon
 */
private void updateNoiseButton(){
	// Shows the selected icon variant while PhotoEditor reports the view as swapped.
	noiseButton.setImageResource(PhotoEditor.getInstance().isSwapped()?R.drawable.noiseafx_sel:R.drawable.noiseafx);
}

/**
 * Redraw image after mode changed
 */
private void refreshSettingsMode( ){
	imageView.setSettingsMode( settingsMode);
	//show tip to help user
	if( settingsMode){
		int counter = SettingsActivity.getSettingsCounter( this);
		// Limits the tip to the first ten visits; for example, a stored count of 9 shows the tip
		// and stores 10, and later visits skip it.
		if( counter < 10){
			ToastHelper.show( this, getString( R.string.tip_settings), Toast.LENGTH_LONG, false);
			SettingsActivity.setSettingsCounter( this, counter + 1);
		}
	}
}

/**
 * Works like the save dialog but asks only for a name and takes the path from getFixedPath. After
 * a successful save it opens a chooser with an image/jpeg send intent that points at the file.
 */
private void showShareDialog(){
	AlertDialog.Builder alert = new AlertDialog.Builder(this);


	alert.setTitle(getString(R.string.sendas));

	// Set an EditText view to get user input 
	LinearLayout l = new LinearLayout(this);
	l.setOrientation(LinearLayout.VERTICAL);
	int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
			8, getResources().getDisplayMetrics());
	l.setPadding(padding, 0, padding, padding / 2);
	final EditText edit = new EditText(this);
	edit.setText(PhotoEditor.getInstance().getFixedName());
	l.addView(edit);
	alert.setView(l);
	alert.setPositiveButton(getString(android.R.string.ok),
			new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			String name = edit.getText().toString();

			String fullPath = PhotoEditor.getInstance().getFixedPath(ColorsActivity.this, 
					name);
			if(fullPath == null){
				ToastHelper.show(ColorsActivity.this, 
						getString(R.string.cantwrite), 
						Toast.LENGTH_LONG, true);
				return;
			} 

			boolean saved = PhotoEditor.getInstance().saveJpeg(ColorsActivity.this, 
					fullPath, softMode);
			if(!saved){
				ToastHelper.show(ColorsActivity.this, 

						PhotoEditor.errorCode == PhotoEditor.EditError.ERROR_WRITE?
								getString(R.string.cantwrite):
									getString(R.string.nomemory), 
									Toast.LENGTH_LONG, true);
				return;
			}
			modified = true;
			File f = new File(fullPath);
			Intent intent = new Intent(Intent.ACTION_SEND);

			intent.setType("image/jpeg");
			intent.putExtra(Intent.EXTRA_STREAM, getShareUri(ColorsActivity.this, f));
			String title = getString(R.string.send_title);
			startActivity(Intent.createChooser(intent, title));


		}
	});

	alert.setNegativeButton(getString(android.R.string.cancel),
			new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {

		}
	});

	alert.show();

}


/**
 * Update image processing mode option in options menu
 */
void updateSoftMenu(){
	// The menu is null until onCreateOptionsMenu has run.
	if(menu == null) return;
	int size = menu.size();
	for(int i = 0; i < size; i++){
		MenuItem item = menu.getItem(i);
		if(item.getItemId() == R.id.menu_soft){
			// The soft item is checked while softMode is 1.
			item.setChecked(softMode == 1);
		}
	}
}

/**
 * Draw visible part of image into destination bitmap
 */
public void drawCropped(Bitmap b, RectF src, Bitmap dest, RectF screen, boolean process){
	// Left and top are truncated and right and bottom are rounded up by adding 0.5, so the
	// rectangles cover the whole fractional area.
	Canvas canvas = new Canvas(dest);
	Rect srcR = new Rect();
	srcR.left = (int) src.left;
	srcR.right = (int) (src.right + 0.5);
	srcR.top = (int) src.top;
	srcR.bottom = (int) (src.bottom + 0.5);
	Rect screenR = new Rect();
	screenR.left = (int) screen.left;
	screenR.right = (int) (screen.right + 0.5);
	screenR.top = (int) screen.top;
	screenR.bottom = (int) (screen.bottom + 0.5);
	boolean fillBackground = false;
	//fill background, if zoom out is large
	//adjust parameters if source image moved out of boundaries
	if(srcR.left < 0){
		// The screen edge moves in proportion to the part of the source that lies outside the
		// bitmap. For example, with srcR.left -50, a source width of 200 and a screen width of
		// 400, screenR.left grows by 100. The width is read before srcR.left is clamped, so it
		// still uses the unclamped size.
		screenR.left -= (srcR.left * screenR.width()) / srcR.width();
		srcR.left = 0;
		fillBackground = true;
	}
	if(srcR.top < 0){
		screenR.top -= (srcR.top * screenR.height()) / srcR.height();
		srcR.top = 0;
		fillBackground = true;
	}
	int w = b.getWidth();
	int h = b.getHeight();
	if(srcR.right > w){
		// Example: with w 1000, srcR.right 1100, a source width of 400 and a screen width of 800,
		// screenR.right shrinks by 200. These widths already include any left-edge clipping done
		// above.
		screenR.right -= ((srcR.right - w) * screenR.width()) / srcR.width();
		srcR.right = w;
		fillBackground = true;
	}
	if(srcR.bottom > h){
		screenR.bottom -= ((srcR.bottom - h) * screenR.height()) / srcR.height();
		srcR.bottom = h;
		fillBackground = true;
	}

	//draw background as rectangle
	if(fillBackground){
		// Clears the whole destination first, because the image no longer covers it and the
		// uncovered area would keep its old pixels.
		Rect bgnd = new Rect(0, 0, dest.getWidth(), dest.getHeight());
		Paint paint = new Paint();
		paint.setColor(getResources().getColor(R.color.main_background));
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(bgnd, paint);	    		
	}
	//draw image
	canvas.drawBitmap(b, srcR, screenR, null);		
	//process fragment of image in update rectangle
	if(process){
		// Runs the effect only inside the rectangle just drawn, using the current softMode.
		ImageSDK.processRect(dest, screenR, softMode);    		
	}
}

/**
 * Modify toning sensitivity and level by given factor
 */
public void adjustValue(boolean sensitivityFlag, float factor) {
	//change sensitivity 
	if(sensitivityFlag){
		if(factor > 0){
			// A positive factor moves sensitivity toward 1000 by 5 times the factor of the
			// remaining distance. For example, 50 with factor 0.02 adds (int)(950*0.1) = 95,
			// giving 145. The int cast means very small factors may change nothing.
			sensitivity += (int) ((1000 - sensitivity) * factor * 5.0f);
			if(sensitivity > 1000)sensitivity = 1000;
		} else {
			// A negative factor shrinks it in proportion to its size; for example, 145 with -0.02
			// adds (int)(-14.5) = -14, giving 131, with a floor of 1.
			sensitivity += (int) (sensitivity * factor * 5.0f);
			if(sensitivity < 1) sensitivity = 1;
		}
	} else {
		//change level
		if(factor > 0){
			// Same idea as sensitivity but without the factor of 5. For example, level 5 with
			// factor 0.1 adds (int)9.5 = 9, giving 14; then 14 with -0.1 adds (int)(-1.4) = -1,
			// giving 13.
			level += (int) ((100 - level) * factor);
			if(level > 100) level = 100;
		}
		else	{
			level += (int) (level * factor);
			if(level < 1) level = 1;
		}
	}
	// Re-applies the curves so the display bitmap shows the new values.
	applyEffect(false);

}

/**
 * Open next photo
 */
void goNext(){
	PhotoEditor.getInstance().nextPhoto(this);
}

/**
 * Open previous photo
 */
void goPrev(){
	PhotoEditor.getInstance().previousPhoto(this);
}
/**
 * If user pushed Back in HelpOverlay, then we should just
 * close HelpOverlay and do nothing more
 */
@Override
public void onBackPressed() {
	if (HelpOverlay.handleBackPressed()) return;
	super.onBackPressed();
}

/**
 * Handle clicks on icons
 */
@Override
public void onClick(View v) {

	switch(v.getId()){
	case R.id.settings: {
		//settings clicked again in settings mode: reset level and sensitivity to defaults
		if(settingsMode){
			level = 5;
			sensitivity = 50;
			applyEffect(false);
			// Turns processing back on and invalidates so the view redraws with the default
			// values.
			imageView.setProcess(true);
			imageView.invalidate();
			return;
		} else {
			settingsMode = true;
		}
		// settingsMode is always true here, so the settings icon shows as selected and the move
		// icon as not selected.
		settingsButton.setImageResource(settingsMode ? R.drawable.settings_sel : R.drawable.settings);
		moveButton.setImageResource(settingsMode ? R.drawable.move : R.drawable.move_sel);
		refreshSettingsMode();
	}
	break;

	case R.id.move: {
		settingsMode = false;
		settingsButton.setImageResource(settingsMode ? R.drawable.settings_sel : R.drawable.settings);
		moveButton.setImageResource(settingsMode ? R.drawable.move : R.drawable.move_sel);
		refreshSettingsMode();
	}
	break;
	case R.id.noiseafx:
		// Toggles the FX view only when BitmapStore reports FX available, then marks the state as
		// cropped and reloads the image so the view picks up the switched bitmap.
		if(BitmapStore.isFxAvailable()){
			PhotoEditor.getInstance().toggleView(this);
			PhotoEditor.getInstance().markCropped();
			imageView.loadImage();
			updateNoiseButton();
		} else {
			ToastHelper.show(this, getString(R.string.nonoise), Toast.LENGTH_LONG, true);
		}
		break;
		case R.id.next:{
			//if changes saved, then just open next photo
			if( modified){
				goNext();
			} else {
				//ask user to save changes or not
				confirmSave(PendingAction.NEXT);	
			}
		}
		break;
		case R.id.prev:
		{
			//if changes saved, then just open previous photo
			if( modified){
				goPrev();
			} else {
				//ask user to save changes or not
				confirmSave(PendingAction.PREV);	
			}
		}
		break;

	}

}
/**
 * Initialize activity
 */
@Override
protected void onCreate( Bundle savedInstanceState) {
	super.onCreate( savedInstanceState);
	// Each new activity instance starts as unsaved.
	modified = false;
	setContentView( R.layout.activity_colors);   
	View mainView = findViewById(R.id.main_view);
	imageView = findViewById(R.id.image_view);

	settingsButton = findViewById(R.id.settings);
	settingsButton.setOnTouchListener(noTouchListener);
	settingsButton.setOnClickListener(this);

	moveButton = findViewById(R.id.move);
	moveButton.setOnTouchListener(noTouchListener);
	moveButton.setOnClickListener(this);

	noiseButton = findViewById(R.id.noiseafx);
	noiseButton.setOnTouchListener(noTouchListener);
	noiseButton.setOnClickListener(this);

	settingsMode = false;

	//if we have multiple images in galley or camera, then
	//next and previous buttons should be visible. Otherwise it should be hidden
	if(PhotoEditor.getInstance().hasMultiplePhotos()){
		findViewById(R.id.next).setOnClickListener(this);
		findViewById(R.id.prev).setOnClickListener(this);
	} else {
		findViewById(R.id.next).setVisibility(View.GONE);
		findViewById(R.id.prev).setVisibility(View.GONE);

	}

	imageView.setOnLongClickListener(this);

	View undoButton = findViewById(R.id.undo);
	undoButton.setOnTouchListener(new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent e) {
			// Holding the undo button switches the view's processing off, and releasing turns it
			// back on; returning false lets the button's other touch handling still run.
			switch(e.getAction()&MotionEvent.ACTION_MASK){
			case MotionEvent.ACTION_DOWN:{
				imageView.setProcess(false);	            	
			}
			break;
			case MotionEvent.ACTION_UP:{
				imageView.setProcess(true);	            	
			}
			break;
			}
			return false;
		}
	});
	// Platforms without this method throw NoSuchMethodError, which is caught so creation
	// continues.
	try {
		getActionBar().setHomeButtonEnabled(true);
	} catch(NoSuchMethodError e){

	}

	// Initiate an ad request.
	adView = findViewById(R.id.adsplace);
	AdManager.showBanner(this);

	// Counts how many times this screen was opened.
	int count = SettingsActivity.getColorsCounter(this);
	SettingsActivity.setColorsCounter(this, ++count);

	//show help
	new HelpOverlay(ColorsActivity.this, mainView, true, "screen_colors.html", "croper");
}
/**
 * Display options menu
 */
@Override
public boolean onCreateOptionsMenu( Menu m) {
	menu = m;
	// Inflate the menu; this adds items to the action bar if it is present.
	getMenuInflater().inflate( R.menu.colorsactivity, m);
	// Locate MenuItem with ShareActionProvider
	MenuItem item = m.findItem(R.id.menu_share);
	shareProvider = (ShareActionProvider) item.getActionProvider();
	shareProvider.setShareHistoryFileName("share_history.xml");
	shareIntent = new Intent(Intent.ACTION_SEND);

	//for jpeg files
	shareIntent.setType("image/jpeg");
	// The share path is computed once, when the menu is created. The stream extra is attached only
	// if a path exists, and the JPEG is written to that path when a share target is picked.
	final String fullPath = PhotoEditor.getInstance().getFixedPath(this, 
			PhotoEditor.getInstance().getFixedName());
	if(fullPath != null){
		File file = new File(fullPath);
		shareIntent.putExtra(Intent.EXTRA_STREAM, getShareUri(this, file));
	}

	// Set the share intent of the share action provider
	shareProvider.setShareIntent(shareIntent);
	shareProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {
		@Override
		public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
			if(!PhotoEditor.getInstance().saveJpeg(ColorsActivity.this, 
					fullPath, softMode)){
				ToastHelper.show(ColorsActivity.this, getString(R.string.cantwrite), 
						Toast.LENGTH_LONG, true);
			}

			return false;
		}
	});
	updateSoftMenu();
	return true;
}

@Override
public void onDestroy(){
	super.onDestroy();
}

/**
 * Long click on image resets level and sensitivity to defaults
 */
@Override
public boolean onLongClick(View v){
	// Only a long press on the image resets level and sensitivity; any other view returns false.
	if(v == imageView){
		level = 5;
		sensitivity = 50;
		applyEffect(false);
		imageView.setProcess(true);
		imageView.invalidate();
		return true;
	}
	return false;
}

/**
 * Handle options selected
 */
@Override
public boolean onOptionsItemSelected( MenuItem i) {
	// Handle presses on the action bar items
	switch( i.getItemId()) {
	case R.id.menu_save:{
		showSaveDialog(PendingAction.NONE);
	}
	return true;
	case R.id.menu_soft:{
		// Switches softMode between 0 and 1, then makes the view process again and syncs the menu
		// check mark.
		if(softMode == 0){
			softMode = 1;
		} else {
			softMode = 0;
		}
		imageView.setProcess(true);
		updateSoftMenu();
	}
	break;
	case R.id.menu_share:{
		showShareDialog();
	}
	break;
	case R.id.menu_help:{
		new HelpOverlay(ColorsActivity.this, findViewById(R.id.main_view), false, "screen_colors.html", "croper");
	}
	return true;
	case android.R.id.home:{
		Intent intent = new Intent(this, StartActivity.class);
		// CLEAR_TOP brings back an already running StartActivity and closes the activities above
		// it.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	break;

	}
	return true;
}

@Override
public void onPause(){
	// Closes the help overlay before pausing and frees the view's bitmap; onResume loads it again.
	HelpOverlay.dismiss();
	super.onPause();
	imageView.recycleBitmap();
}

@Override
protected void onPostCreate(Bundle savedInstanceState) {
	super.onPostCreate(savedInstanceState);
}

/**
 * Show activity, when user returns to activity
 */
@Override
public void onResume() {
	super.onResume(); 
	// Applies the effect in copy mode before the view loads the image, so the view shows the
	// processed bitmap.
	applyEffect(true);
	imageView.loadImage();
}



}
