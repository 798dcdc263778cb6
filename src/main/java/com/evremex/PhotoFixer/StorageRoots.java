package com.evremex.PhotoFixer;

import android.os.Environment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Primary storage stands under "sdCard". A mounted removable card stands under "externalSdCard":
 * the first entry of SECONDARY_STORAGE that is a directory.
 */
public class StorageRoots {
	public static Map<String, File> getRoots(){
		Map<String, File> roots = new HashMap<String, File>();
		roots.put("sdCard", Environment.getExternalStorageDirectory());
		String secondary = System.getenv("SECONDARY_STORAGE");
		if (secondary==null) return roots;
		for (String path : secondary.split(":")){
			File card = new File(path);
			if (card.isDirectory()){
				roots.put("externalSdCard", card);
				break;
			}
		}
		return roots;
	}
}
