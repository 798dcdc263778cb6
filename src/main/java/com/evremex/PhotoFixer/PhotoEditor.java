/*
 * Holds the one image being edited and applies each step to it: loading from a file or content URI
 * with EXIF rotation, rotating, rectangular or perspective cropping, processing and saving as
 * JPEG, and toggling against a stored alternative. The instance from getInstance keeps the bitmap,
 * its source path and flags for cropping, temp origin and the toggled view, while the static
 * errorCode reports how the last operation ended. A full-quality cache file backs the working
 * image: saveJpeg writes it before processing and reloads it afterwards, and toggleView returns to
 * it. loadFile also lists the sibling .jpg files that nextPhoto and previousPhoto cycle through.
 */
package com.evremex.PhotoFixer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.calroren.EditImage.ImageSDK;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;

public class PhotoEditor {
	enum EditError {ERROR_NO, ERROR_READ, ERROR_WRITE, ERROR_MEMORY};
	private Bitmap bitmap = null;
	private static PhotoEditor instance = null;
	/**
	 * Static and overwritten by most operations, so it is read right after the call it reports on,
	 * as the loadInBackground handler does.
	 */
	public static EditError errorCode;
	/**
	 * Path last decoded by loadFile; it gives the fixed name, the same-folder output location, the
	 * reload source in getBitmap and the position within photoList.
	 */
	private String currentPath = null;
	private boolean cropped = false;
	/**
	 * Set by loadFromUri once its temp copy is loaded; buildOutputPath then ignores the source
	 * folder, which is only the temp folder.
	 */
	public boolean savedToTemp = false;
	public static TempFileManager tempFiles = new TempFileManager(StartActivity.appName);
	private boolean swapped = false;
	public ArrayList<String> photoList;

	public static PhotoEditor getInstance(){
		if (instance == null){
			instance = new PhotoEditor();
		}
		return instance;
	}
	
	/**
	 * Copies the whole stream in 16 KB chunks to a new unique temp .jpg and returns its path, or
	 * an empty string on any failure, including unmounted storage, where the null name makes the
	 * File constructor throw.
	 */
	private String copyStreamToTemp(InputStream source){
		try
		{
			String targetfile;
			targetfile = tempFiles.nextAvailableFile("My photo", "", ".jpg");
			File newfile = new File(targetfile);
			FileOutputStream destination = new FileOutputStream(newfile);
			byte[] buf = new byte[16384];
			int cnt;
			while ((cnt = source.read(buf, 0, buf.length)) != -1) 
			{
				destination.write(buf, 0, cnt);
			}
			destination.close();
			return targetfile;
		} catch (Exception err){
			return "";
		}
	}


	/**
	 * Recycling frees the pixel memory at once, and the gc and finalization calls ask the VM to
	 * reclaim it before the next large bitmap is allocated.
	 */
	private void clearBitmap(Activity activity, boolean deleteCache){
		if (bitmap!=null){
			bitmap.recycle();
			bitmap = null;
			System.gc();
			System.runFinalization();
			System.gc();
		}
		if (deleteCache){
			File cacheFile = new File(getCachePath(activity));
			if (cacheFile.exists())
				cacheFile.delete();
			BitmapStore.clear();
		}
	}

	static boolean hasExternalStorage(){
		Map<String, File> mounts = StorageRoots.getRoots();
		return mounts.size() > 1;
	}
	/**
	 * Null when the external cache directory is unavailable, such as when shared storage is not
	 * mounted.
	 */
	private String getCachePath(Activity activity){
		String cachePath;
		File cacheDir = activity.getExternalCacheDir();
		if (cacheDir==null) return null;
		cachePath = cacheDir.toString();
		cachePath += "/cache.png";
		return cachePath;
	}

	/**
	 * Replaces the working bitmap with the decoded cache and keeps the cache file. BitmapFactory
	 * returns null rather than throwing for a missing or undecodable file, and that case still
	 * returns true with bitmap null.
	 */
	private boolean loadCache(Activity activity){
		String cachePath = getCachePath(activity);
		if (cachePath==null) {
			return false;
		}
		if (bitmap!=null)
			clearBitmap(activity, false);
		try {
			bitmap = BitmapFactory.decodeFile(cachePath);
		} catch (Exception err){
			bitmap = null;
			errorCode = EditError.ERROR_READ;
			return false;
		} catch (OutOfMemoryError err){
			bitmap = null;
			errorCode = EditError.ERROR_MEMORY;
			return false;
		}
		return true;
	}
	
	/**
	 * Deletes every file already in the app's external files directory, then returns a path there
	 * such as .../IMG_1_Fixed.jpg for name IMG_1; null when that directory is unavailable.
	 */
	public String getFixedPath(Activity activity, String name){
		File filesDir = activity.getExternalFilesDir(null);
		if (filesDir==null) return null;
		File[] toDelete = filesDir.listFiles();
		if (toDelete!=null){
			for (int i=0; i<toDelete.length; i++){
				toDelete[i].delete();
			}
		}
		String targetPath = filesDir.toString();
		targetPath+="/";
		targetPath+=name;
		targetPath+="_Fixed.jpg";
		return targetPath;
	}

	/**
	 * With fromFileLocation and a non-temp source, the source file's folder is used; otherwise a
	 * Fixed Photos folder, created if needed, goes on the SD card root when mayBeSdCard holds and
	 * an existing externalSdCard root is reported, else on primary external storage.
	 */
	public String buildOutputPath(String name, boolean fromFileLocation, boolean mayBeSdCard) {
		String folderPath;
		if (fromFileLocation && !savedToTemp) {
			int slashPosition;
			slashPosition = currentPath.lastIndexOf('/');
			if (slashPosition == -1) return null;
			// A source directly under the root gives an empty prefix, so the result is a bare file
			// name.
			if (slashPosition == 0)
				folderPath = "";
			else
				folderPath = currentPath.substring(0, slashPosition + 1);
		} else {
			File folder = null;
			if (mayBeSdCard){
				Map<String, File> mounts = StorageRoots.getRoots();
				if (mounts.size()>1) {
					folder = mounts.get("externalSdCard");
					if (!folder.exists())
						folder = null;
				}
			}
			if (folder==null)
				folder = Environment.getExternalStorageDirectory();
			folderPath = folder.toString() + "/Fixed Photos/";
			new File(folderPath).mkdirs();
		}
		String proposedName = folderPath + name + ".jpg";
		File existingFile = new File(proposedName);
		int i = 1;
		// Appends _1, _2 and so on until the name is free: if a.jpg and a_1.jpg exist, a_2.jpg is
		// returned.
		while (existingFile.exists()){
			proposedName = folderPath + name + "_" + Integer.toString(i) + ".jpg";
			existingFile = new File(proposedName);
			i++;
		}
		return proposedName;
	}

    /**
     * Rotates about the origin; createBitmap moves the rotated bounds back to the origin, so a 90
     * degree turn swaps width and height. On failure the bitmap is unchanged and errorCode is
     * ERROR_MEMORY.
     */
    public void rotate(int angle){
    	Matrix rotator = new Matrix();
    	rotator.postRotate(angle, 0, 0);
    	try {
    		bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), rotator, true);
    	} catch (Exception err){
			errorCode = EditError.ERROR_MEMORY;
    		return;
    	} catch (OutOfMemoryError err){
			errorCode = EditError.ERROR_MEMORY;
    		return;
    	}
		errorCode = EditError.ERROR_NO;
    }

    void resetState(Activity activity){
    	clearBitmap(activity, true);
    	cropped = false;
    }
    
    /**
     * The content is copied to a temp file first so that loadFile can read EXIF data and the
     * folder from a real path. Any failure returns quietly and leaves errorCode as it was.
     */
    public void loadFromUri(Activity activity, Uri source){
    	ContentResolver contentResolver = activity.getContentResolver();
    	String tempfile;
    	try {
    		InputStream inputStream = contentResolver.openInputStream(source);
    		tempfile = copyStreamToTemp(inputStream);
    		inputStream.close();
    		if (tempfile==null) return;
    		if (tempfile.equals("")) return;
    		loadFile(tempfile, activity);
    		savedToTemp = true;
    	} catch (Exception e) {
    		return;
    	}
    }
    
    /**
     * Perspective mode hands the four points to PerspectiveCrop; other modes cut an axis-aligned
     * rectangle. A successful crop deletes the cache, which held the uncropped image.
     */
    public void crop(Croper.CropMode mode, Point[] points, Activity activity){
    	swapped = false;
    	
    	if (mode==Croper.CropMode.CROP_PERSP){
    		PerspectiveCrop perspectiveCrop;
    		try {
    			perspectiveCrop = new PerspectiveCrop(bitmap, points);
    			Bitmap result = perspectiveCrop.apply();
    			if (result!=null){
    				clearBitmap(activity, true);
    				bitmap = result;
    			} else {
    				errorCode = EditError.ERROR_MEMORY;
    				return;
    			}
    		} catch (Exception e){
    			errorCode = EditError.ERROR_MEMORY;
    			return;
    		} catch (OutOfMemoryError err){
				errorCode = EditError.ERROR_MEMORY;
    			return;
    		}
    	} else {	
    		int bmpX, bmpY, bmpWidth, bmpHeight;
    		try{
    			// crop points are given in 1/10000 of the image size
    			bmpX = bitmap.getWidth()*points[0].x/10000;
    			bmpY = bitmap.getHeight()*points[0].y/10000;
    			// points[0] is the top-left corner, points[2].x the right edge and points[3].y the
    			// bottom edge; for width 4000 with x values 2500 and 7500, bmpX is 1000 and
    			// bmpWidth 2000.
    			bmpWidth = bitmap.getWidth()*(points[2].x-points[0].x)/10000;
    			bmpHeight = bitmap.getHeight()*(points[3].y-points[0].y)/10000;
    			Bitmap result = Bitmap.createBitmap(bitmap, bmpX, bmpY, bmpWidth, bmpHeight);
    			if (result!=null){
    				// A crop of a whole immutable bitmap is that bitmap itself, so it is not recycled.
    				if (result!=bitmap)
    					clearBitmap(activity, true);
    				bitmap = result;
    			} else
    				errorCode = EditError.ERROR_MEMORY;
    		} catch (Exception err){
    			errorCode = EditError.ERROR_MEMORY;
    			return;
    		} catch (OutOfMemoryError err){
				errorCode = EditError.ERROR_MEMORY;
    			return;
    		}
    	}
    	cropped = true;
    }
  
    /**
     * Reads EXIF orientation and ISO, decodes the file, turns it upright, then lists the .jpg
     * files of its folder. A file whose EXIF cannot be read is still decoded, without rotation.
     */
    public void loadFile(String path, Activity activity){
    	float angle = 0;
    	BitmapStore.prepare(activity);
    	swapped = false;
    	boolean outOfMemory = false;
    	try {
    		ExifInterface exif = new ExifInterface(path);
        	int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        	switch(orientation) {
        		case ExifInterface.ORIENTATION_ROTATE_90: 
        			angle = 90;
        			break;
        		case ExifInterface.ORIENTATION_ROTATE_180:
        			angle = 180;
        			break;
        		case ExifInterface.ORIENTATION_ROTATE_270:
        			angle = 270;
        			break;
        	}
	        try {
				String isoSpeedRatings;
				isoSpeedRatings = exif.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS);
				// ISO is reset to -1 first so that a value from the previous photo does not carry
				// over to one without the tag.
				BitmapStore.setIso(-1);
				if (isoSpeedRatings!=null && isoSpeedRatings.length()>0)
					BitmapStore.setIso(isoSpeedRatings);
	        } catch (Exception err){}
    	} catch (Exception err){
    		
    	} catch (OutOfMemoryError err){
			bitmap = null;
			errorCode = EditError.ERROR_MEMORY;
			outOfMemory = true;
    	}
    	if (!outOfMemory) {
    		boolean decoded = true;
			try {
				bitmap = BitmapFactory.decodeFile(path);
				currentPath = path;
				// decodeFile returns null rather than throwing for undecodable data, which is
				// reported as ERROR_READ; currentPath is updated either way.
				errorCode = bitmap==null ? EditError.ERROR_READ : EditError.ERROR_NO;
				cropped = false;
			} catch (Exception err){
				bitmap = null;
				errorCode = EditError.ERROR_READ;
				decoded = false;
			} catch (OutOfMemoryError err){
				bitmap = null;
				errorCode = EditError.ERROR_MEMORY;
				decoded = false;
			}
			if (decoded && angle!=0 && bitmap!=null) {
				try {
					Matrix rotator = new Matrix();
					rotator.postRotate(angle, 0, 0);
					int width = bitmap.getWidth();
					int height = bitmap.getHeight();
					Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, width, height, rotator, true);
					// Clearing with the cache flag recycles the unrotated original and also
					// removes the cache and BitmapStore content. If rotating fails, the unrotated
					// image is kept.
					clearBitmap(activity, true);
					bitmap = rotated;
					savedToTemp = false;
				} catch (OutOfMemoryError err) {
				} catch (Exception err){
				}
			}
    	}
		
		// The listing runs even when decoding failed; the filter keeps any name containing .jpg in
		// any case, so a.JPG and b.jpg.bak both count.
		File currentFile = new File(path);
		File currentFolder = currentFile.getParentFile();
		if (currentFolder==null || !currentFolder.isDirectory()) return;
		String[] allJpgFiles = currentFolder.list(new FilenameFilter(){
			public boolean accept(File dir, String filename)
            { return filename.toLowerCase().contains(".jpg"); }
		} );
		photoList = new ArrayList<String>();
		if (allJpgFiles==null) return;
		for (int i=0; i<allJpgFiles.length; i++){
			String file = allJpgFiles[i];
			photoList.add(currentFolder.getPath()+"/"+file);
		}
	}
    
    /**
     * The cache is written first, before ImageSDK.processRect runs. Every exit then reloads it, so
     * the editor ends up holding the unprocessed image whether the save succeeds or fails.
     */
    public synchronized boolean saveJpeg(Activity activity, String path, int mode){
    	Rect imageRect;
    	int imageWidth, imageHeight;
    	// Without a cache to restore from, nothing is processed and false is returned.
    	if (!saveCache(activity)) return false;
    	try {
        	imageWidth = bitmap.getWidth();
        	imageHeight = bitmap.getHeight();
        	if (bitmap==null) {
        		errorCode = EditError.ERROR_MEMORY;
        		loadCache(activity);
        		return false;
        	}
        	imageRect = new Rect(0, 0, imageWidth, imageHeight);
        	ImageSDK.processRect(bitmap, imageRect, mode);
    	} catch (Exception err){
			errorCode = EditError.ERROR_MEMORY;
			loadCache(activity);
    		return false;
    	} catch (OutOfMemoryError err){
			errorCode = EditError.ERROR_MEMORY;
			loadCache(activity);
    		return false;
    	}
    	OutputStream destination;
    	try{
    		File dstfile = new File(path);
    		destination = new FileOutputStream(dstfile);
    		// JPEG quality is fixed at 80 here; mode only reaches ImageSDK.processRect.
    		bitmap.compress(Bitmap.CompressFormat.JPEG, 80, destination);
    		destination.flush();
    		destination.close();
    	}catch(Exception err){
    		errorCode = EditError.ERROR_WRITE;
			loadCache(activity);
    		return false;
    	}
		errorCode = EditError.ERROR_NO;
		loadCache(activity);
    	return true;
    }
    
    /**
     * When the bitmap has been dropped, it is decoded again from currentPath, which reruns all of
     * loadFile, including the folder listing.
     */
    public Bitmap getBitmap(Activity activity){
    	if (bitmap==null && currentPath!=null){
    		loadFile(currentPath, activity);
    	}
    	return bitmap;
    }
    
    /**
     * Decodes on a new thread behind a progress dialog. The Handler binds to the calling thread's
     * looper, so this runs on the UI thread. The Handler dismisses the dialog and acts on
     * errorCode: on success it opens Croper, clearing the activities above it, or refreshes Croper
     * when already there, and read or memory failures show a toast.
     */
    void loadInBackground(final String toOpenFile, final Activity activity){
    	final ProgressDialog loadingDialog = ProgressDialog.show(activity, "", activity.getString(R.string.loading), true);
    	final Handler handler = new Handler(){
    		@Override
        	public void handleMessage(Message msg) {
    			try{
            		loadingDialog.dismiss();
            	} catch(Exception err){}
            	switch (errorCode){
            		case ERROR_NO: 
            			if (activity.getClass()!=Croper.class){
        					Intent intent = new Intent(activity, Croper.class);
        					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        		            activity.startActivity(intent);
        		            return;
        				} else {
        					((Croper)activity).refreshCropView(); 
        				}
            			break;
            		case ERROR_MEMORY:
            			Toast.makeText(activity, activity.getString(R.string.nomemory), Toast.LENGTH_LONG).show();
            			break;
            		case ERROR_READ:
            			Toast.makeText(activity, activity.getString(R.string.cantread), Toast.LENGTH_LONG).show();
            			break;
            	}
            	
            }
    	};
    	Thread thread =  new Thread(){
            @Override
            public void run() {
            	PhotoEditor.getInstance().loadFile(toOpenFile, activity);
            	handler.sendEmptyMessage(0);
            }
    	};
		thread.start();
    }

    boolean isCropped(){
    	return cropped;
    }

    void markCropped(){
    	cropped = true;
    }

	/**
	 * Writes the working bitmap as JPEG at quality 100 although the name ends in .png; decodeFile
	 * detects the format from the content, so loadCache still reads it. Any failure, including a
	 * null path or bitmap, returns false.
	 */
	public boolean saveCache(Activity activity) {
		String path = getCachePath(activity);
		try{
    		File dstfile = new File(path);
    		OutputStream destination = new FileOutputStream(dstfile);
    		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, destination);
    		destination.flush();
    		destination.close();
    	}catch(Exception err){
    		return false;
    	}
    	return true;
	}

	/**
	 * Strips the extension and adds _Fixed: IMG_1.jpg gives IMG_1_Fixed, a name without a dot is
	 * returned unchanged, and a name whose last dot is its first character gives an empty string.
	 */
	public String getFixedName() {
		File currentFile = new File(currentPath);
		String currentFileName = currentFile.getName();
		int dotPosition = currentFileName.lastIndexOf('.');
		if (dotPosition == -1) return currentFileName;
		if (dotPosition == 0)
			return "";
		else
			return currentFileName.substring(0, dotPosition) + "_Fixed";
	}
	
	public void saveResult(Activity activity){
		BitmapStore.save(bitmap, activity);
	}
	
	/**
	 * Unswapped, the working bitmap is dropped, keeping the cache, and replaced by BitmapStore's
	 * bitmap; with none stored, the cache is reloaded and false is returned. Swapped, the cache is
	 * reloaded. The flag flips only when the switch succeeds.
	 */
	public boolean toggleView(Activity activity){
		boolean ok = false;
		if (swapped){
			ok = loadCache(activity);
		} else {
    		clearBitmap(activity, false);
			bitmap = BitmapStore.getStoredBitmap();
    		if (bitmap!=null){
    			ok = true;
    		}
			else {
				loadCache(activity);
			}
    	}
    	if (ok)
    		swapped = !swapped;
    	return ok;
	}

	public boolean isSwapped(){
		return swapped;
	}

	/**
	 * Moves to the next file in photoList, wrapping from the last to the first: with three photos,
	 * index 2 goes to 0. Returns false when currentPath is not in the list.
	 */
	boolean nextPhoto(Activity activity) {
		int currentFileIndex = photoList.indexOf(currentPath);
		if (currentFileIndex==-1) return false;
		currentFileIndex++;
		if (currentFileIndex>=photoList.size()) currentFileIndex = 0;
		loadInBackground(photoList.get(currentFileIndex), activity);
		return true;
	}

	boolean hasMultiplePhotos() {
		return photoList.size() > 1;
	}

	/**
	 * Same as nextPhoto in the other direction; index 0 wraps to the last entry.
	 */
	boolean previousPhoto(Activity activity) {
		int currentFileIndex = photoList.indexOf(currentPath);
		if (currentFileIndex==-1) return false;
		currentFileIndex--;
		if (currentFileIndex<0) currentFileIndex = photoList.size()-1;
		loadInBackground(photoList.get(currentFileIndex), activity);
		return true;
	}
}
