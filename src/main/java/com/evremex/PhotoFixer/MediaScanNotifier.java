/*
 * Gets one file indexed by the system media scanner: the constructor connects, the connection
 * callback scans that file, and the completion callback disconnects.
 */
package com.evremex.PhotoFixer;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

public class MediaScanNotifier implements MediaScannerConnection.MediaScannerConnectionClient
{
	private MediaScannerConnection connection;
	private File file;
	
	public MediaScanNotifier(Context context, File file)
	{
		  this.file = file;
		  connection = new MediaScannerConnection(context, this);
		  connection.connect();
	}
	// Overrided Methods of MediaScannerConnectionClient
	public void onMediaScannerConnected() 
	{
		 // With a null MIME type the scanner infers the type from the file extension.
		 connection.scanFile(file.getAbsolutePath(), null);
	}
	public void onScanCompleted(String path, Uri uri)
	{
		connection.disconnect();
	}
}
