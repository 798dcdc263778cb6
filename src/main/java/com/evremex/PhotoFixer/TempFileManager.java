/*
 * Manages the temp folder <external storage>/<appName>/temp/: when storage is mounted, the
 * constructor creates it and deletes entries older than six hours, and nextAvailableFile hands out
 * unused paths in it.
 */
package com.evremex.PhotoFixer;

import android.os.Environment;

import java.io.File;

public class TempFileManager {
	String tempPath = null;
	String appName;
	
	public TempFileManager(String appName_){
		appName = appName_;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
			initTempDir();
			File tmpDir = new File(tempPath);
			File[] fileList = tmpDir.listFiles();
			if (fileList==null) return;
			int filesCount = fileList.length;
			long currentTime = System.currentTimeMillis();
			for (int i=0; i<filesCount; i++){
				// 1000*60*60*6 ms is six hours, measured from each entry's last modification.
				if (currentTime - fileList[i].lastModified()>1000*60*60*6){
					fileList[i].delete();
				}
			}
		}
	}
	
	private void initTempDir(){
		tempPath = Environment.getExternalStorageDirectory() + "/" + appName + "/temp";
		(new File(tempPath)).mkdirs();
		tempPath += "/";
	}
	
	/**
	 * Returns null when storage is not mounted; otherwise prefix+middle+postfix, then numbered
	 * from 1 before postfix, as in My photo.jpg and then My photo1.jpg. The file is not created,
	 * so two calls before a write can return the same path.
	 */
	String nextAvailableFile(String prefix, String middle, String postfix){
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
			return null;
		}
		if (tempPath==null){
			initTempDir();
		}
		String nextFile = tempPath+prefix+middle+postfix;
		if (!(new File(nextFile)).exists()) return nextFile;
		int fileNumber = 1;
		while (true){
			nextFile = tempPath+prefix+middle+Integer.toString(fileNumber)+postfix;
			if (!(new File(nextFile)).exists()) return nextFile;
			fileNumber++;
		}
	}
}
