/*
 * Entry screen that loads a photo into the PhotoEditor singleton, either from a picker result or
 * from a camera shot, and then opens Croper. The load and shot buttons go through
 * PermissionHelper, and results come back to onActivityResult under request code 1 for picked
 * images and 2 for the camera, where pendingShotPath names the file the camera was asked to write.
 * Each load runs on a worker thread while a progress dialog is shown, and a Handler on the calling
 * thread reads the editor's errorCode to start Croper or show a toast. A separate path checks
 * activation codes, stores accepted ones as files in the app's files directory, and looks for such
 * files at start to clear the static showAds flag, which gates the ad slot and the AdManager
 * setup.
 */
package com.evremex.PhotoFixer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class StartActivity extends Activity implements View.OnClickListener {

    public static boolean isFirstRun=true;

    public static String appName = "Photo Fixer";

    /**
     * Static, so both outlive this instance; pendingShotPath is also saved in onSaveInstanceState
     * and restored in onCreate, so the camera result can still find its file after the activity is
     * recreated.
     */
    private static Uri		cameraOutputUri;
    private static String	pendingShotPath;

    /**
     * Compares two fixed strings that differ, so showAds starts false and MARKET_URL takes its
     * second value; this class only ever sets showAds to false afterwards.
     */
    public static boolean showAds = "pro".equals("free");

    public static final String MARKET_URL = "pro".equals("free") ? "market://details?id=com.example.imagetoolfree"
            : "market://details?id=com.example.imagetool";

    private boolean hasCamera;

    /**
     * Writes a file named after the code with a .key suffix into the files directory, and skips
     * the save when that directory is null. hasActivationKey checks only file names, so the four
     * bytes written here do not affect its test. Write failures are ignored.
     */
    static void saveActivationKey(String key, Activity ctx) {

        File dir= ctx.getFilesDir();
        if(dir==null) {
            return;
        }

        String path=dir.toString()+"/"+key+".key";

        File f=new File(path);

        try {
            File file = new File(path);
            FileOutputStream fout = new FileOutputStream(file);
            FileChannel fc = fout.getChannel();

            ByteBuffer buffer = ByteBuffer.allocateDirect(4);

            buffer.putInt(128072+2888);

            // putInt leaves the position at 4, so without this reset no bytes would remain and
            // write would send nothing.
            buffer.position(0);

            fc.position(0);

            fc.write(buffer);

            fc.force(false);
            fc.close();

            fout.flush();
            fout.close();

        } catch (IOException e) {
            // dosnt metter
        }

    }

    /**
     * Accepts a code when the sum of its bytes in the platform's default charset equals one fixed
     * total. Bytes are signed, so characters outside ASCII add negative values; for example "AB"
     * sums to 65 + 66 = 131. An empty string sums to 0 and fails.
     */
    static boolean isValidActivationCode(String inp) {
        byte [] buf=inp.getBytes();

        int s=0;

        for(byte b:buf)
            s+=b;

        if(s==1173)
            return true;

        return false;
    }

    static void showActivationError(Activity ctx) {
        AlertDialog.Builder alert = new AlertDialog.Builder(ctx);

        alert.setTitle(ctx.getString(R.string.activation_code_wrong));

        alert.setPositiveButton(ctx.getString(android.R.string.ok), new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        alert.show();
    }

    /**
     * Scans every entry in the files directory and returns true for the first one whose name
     * before the last dot passes isValidActivationCode, whatever its suffix, so "abc.key" is
     * tested as "abc". Names with no dot or a leading dot are skipped, and a null directory or
     * null listing gives false.
     */
    static boolean hasActivationKey(Activity ctx) {

        File dir= ctx.getFilesDir();
        if(dir==null) {
            return false;
        }

        File[] list=dir.listFiles();

        if(list==null) {
            return false;
        }

        for(File file:list) {
            String name= file.getName();

            int dot=name.lastIndexOf('.');

            if(dot==-1 || dot==0) {
                continue;
            }

            String keyfile=name.substring(0, dot);

            if(isValidActivationCode(keyfile)) {

                return true;
            }
        }

        return false;
    }

    /**
     * Returns a path for a new camera shot, or shows a toast and returns null when external
     * storage is not mounted. The folder is created if needed. The name is shoot.jpg or, if that
     * exists, the first free shoot_N.jpg counting from 1, so with shoot.jpg and shoot_1.jpg
     * present it returns shoot_2.jpg. Only the path is chosen; no file is created here.
     */
    private String createShootFile() {

        if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast toast=Toast.makeText(this, getString(R.string.cantsdcard), Toast.LENGTH_LONG);
            toast.show();

            return null;
        }

        String dstpath=Environment.getExternalStorageDirectory().toString() + "/" + appName + "/PhotoFixer Shoots/";

        new File(dstpath).mkdirs();

        String newFileName="shoot";

        String dstpathWithFile=dstpath+newFileName+".jpg";

        if(new File(dstpathWithFile).exists()) {

            int counter=1;
            while(true) {
                newFileName="shoot_"+Integer.toString(counter);

                dstpathWithFile=dstpath+newFileName+".jpg";

                if(!new File(dstpathWithFile).exists())
                    break;

                counter++;
            }
        }

        return dstpath+newFileName+".jpg";
    }

    /**
     * Returns the orientation the display has at rotation 0, not the current one: a landscape
     * configuration at rotation 0 or 180, or a portrait one at 90 or 270, means landscape. A phone
     * held sideways at rotation 90 still returns portrait.
     */
    public int getScreenOrientation(){
        WindowManager windowManager =  (WindowManager)getSystemService(WINDOW_SERVICE);
        Configuration configuration = getResources().getConfiguration();
        int rotation = windowManager.getDefaultDisplay().getRotation();

        // natural orientation of the device
        if( ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) &&
                configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) ||
                ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) &&
                        configuration.orientation == Configuration.ORIENTATION_PORTRAIT ))
        {
            return Configuration.ORIENTATION_LANDSCAPE;
        }

        return Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Reads the file path of a media uri from its DATA column; returns null when there is no
     * cursor, no row or no such column, and closes any cursor it gets.
     */
    public String getPathFromUri(Uri uri) {
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
        if (cursor == null) {
            return null;
        }

        String path = null;

        if (cursor.moveToFirst()) {
            int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            if (column_index != -1) path = cursor.getString(column_index);
        }

        cursor.close();

        return path;
    }

    @SuppressLint("NewApi")
    private boolean handleClipData(Intent data, Activity ctx, ClipData cd) {

        //обрабатываю массовый выбор
        final int length = cd.getItemCount();

        for (int i = 0; i < length; ++i) {
            ClipData.Item item = cd.getItemAt(i);
            Uri uri = item.getUri();

            // The persistable grant asked for is limited to the read and write flags the picker
            // put on the result intent, and it is only requested on KitKat and later.
            int takeFlags = data.getFlags()&(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                ctx.getContentResolver().takePersistableUriPermission(uri, takeFlags);
            }

            // the editor holds one photo, so only the first one picked is opened
            if (i == 0) loadImageFromUri(uri);
        }

        return true;
    }

    /**
     * Opens the store page in a new task; any exception, such as no app being able to handle it,
     * is swallowed and the click does nothing.
     */
    public void openMarketPage() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=com.example.imagetool"));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        try {
            startActivity(intent);
        }
        catch(Exception e){}
    }

    /**
     * The progress dialog is shown on the calling thread and the load runs on a new thread. The
     * empty message goes to a Handler bound to the calling thread's looper, so handleMessage runs
     * back on that thread to dismiss the dialog and act on errorCode. ERROR_NO opens Croper, read
     * and memory errors show toasts, and any other value ends silently.
     */
    void loadImageFromUri(final Uri uri){

        final ProgressDialog pd=ProgressDialog.show(this, "", this.getString(R.string.loading), true);

        final Handler handler=new Handler(){

            @Override
            public void handleMessage(Message msg) {

                try {
                    pd.dismiss();
                }
                catch(Exception ex){}

                switch(PhotoEditor.getInstance().errorCode) {
                    case ERROR_NO:
                        Intent i=new Intent(StartActivity.this, Croper.class);
                        startActivity(i);
                        return;

                    case ERROR_READ:
                        Toast.makeText(StartActivity.this, StartActivity.this.getString(R.string.cantread), Toast.LENGTH_LONG).show();
                        return;

                    case ERROR_MEMORY:
                        Toast.makeText(StartActivity.this, StartActivity.this.getString(R.string.nomemory), Toast.LENGTH_LONG).show();
                        return;
                }

                return;
            }

        };

        new Thread(){

            public void run() {

                PhotoEditor.getInstance().loadFromUri(StartActivity.this, uri);

                handler.sendEmptyMessage(0);
            }
        }.start();

    }

    /**
     * Same flow as loadImageFromUri, except that the worker thread clears savedToTemp before
     * loadFile reads the path.
     */
    void loadImageFromPath(final String path){

        final ProgressDialog pd=ProgressDialog.show(this, "", this.getString(R.string.loading), true);

        final Handler handler=new Handler(){

            @Override
            public void handleMessage(Message msg) {

                try {
                    pd.dismiss();
                }
                catch(Exception ex){}

                switch(PhotoEditor.getInstance().errorCode) {
                    case ERROR_NO:
                        Intent i=new Intent(StartActivity.this, Croper.class);
                        startActivity(i);
                        return;

                    case ERROR_READ:
                        Toast.makeText(StartActivity.this, StartActivity.this.getString(R.string.cantread), Toast.LENGTH_LONG).show();
                        return;

                    case ERROR_MEMORY:
                        Toast.makeText(StartActivity.this, StartActivity.this.getString(R.string.nomemory), Toast.LENGTH_LONG).show();
                        return;
                }

                return;
            }

        };

        new Thread(){

            public void run() {

                PhotoEditor.getInstance().savedToTemp = false;
                PhotoEditor.getInstance().loadFile(path, StartActivity.this);

                handler.sendEmptyMessage(0);
            }
        }.start();

    }

    /**
     * Hides the ad slot only once showAds is false. INVISIBLE keeps the slot's space in the
     * layout, and a layout without the slot is left alone.
     */
    void hideAdsView() {
        if(!showAds) {
            View adsplace = findViewById(R.id.adsplace);
            if(adsplace != null) {
                adsplace.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Without a camera feature this shows a toast and starts nothing. Otherwise it stores the shot
     * path in pendingShotPath, deletes any file already there, and passes the camera a share uri
     * for that file as EXTRA_OUTPUT under request code 2. A null path from createShootFile makes
     * new File throw, and the catch then shows the storage toast and returns.
     */
    public void takePhoto() {

        if(!hasCamera) {
            Toast toast=Toast.makeText(this, getString(R.string.cantcamera), Toast.LENGTH_LONG);
            toast.show();
            return;
        }

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        File file;

        try {
            pendingShotPath=createShootFile();

            file=new File(pendingShotPath);

            file.delete();
        }
        catch(Exception ex) {
            Toast toast=Toast.makeText(this, getString(R.string.cantsdcard), Toast.LENGTH_LONG);
            toast.show();
            return;
        }

        cameraOutputUri=ColorsActivity.getShareUri(this, file);

        intent.putExtra( MediaStore.EXTRA_OUTPUT, cameraOutputUri);

        startActivityForResult(intent, 2);
    }

    /**
     * Only RESULT_OK is handled. Code 1 is the picker: on API 18 and later a ClipData result goes
     * to handleClipData; otherwise the single uri gets its persistable grant, then the media path
     * is tried before the uri's own path, and if both are null nothing loads. Code 2 is the
     * camera: the media scanner is told about the new file, which is then loaded through
     * pendingShotPath.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == RESULT_OK) {

            if (requestCode == 1){

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ) {
                    ClipData cd = data.getClipData();
                    if(cd != null) {
                        handleClipData(data, StartActivity.this, cd);
                        return;
                    }
                }

                Uri selectedImageUri = data.getData();

                int takeFlags = data.getFlags()&(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    getContentResolver().takePersistableUriPermission(selectedImageUri, takeFlags);
                }

                //MEDIA GALLERY
                String filemanagerstring=selectedImageUri.getPath();

                String selectedImagePath=getPathFromUri(selectedImageUri);

                // a path that does not exist falls back to loading through the uri
                if (selectedImagePath != null) {
                    if (new File(selectedImagePath).exists()) loadImageFromPath(selectedImagePath);
                    else {
                        try {
                            loadImageFromUri(selectedImageUri);
                        } catch (Exception e) {}
                    }
                }
                else if (filemanagerstring != null) {
                    if (new File(filemanagerstring).exists()) loadImageFromPath(filemanagerstring);
                    else {
                        try {
                            loadImageFromUri(selectedImageUri);
                        } catch (Exception e) {}
                    }
                }

                // Only prints a diagnostic line to standard output; no state depends on it.
                if (selectedImagePath != null) System.out.println("selectedImagePath is the right one for you!");
                else System.out.println("filemanagerstring is the right one for you!");

            }
            else if(requestCode == 2) {

                File file=new File(pendingShotPath);

                new MediaScanNotifier(StartActivity.this, file);

                loadImageFromPath(pendingShotPath);
            }

        }
    }

    @Override
    public void onClick(View v) {

        // The load and shot buttons hand the clicked view to PermissionHelper instead of acting
        // directly; the other two buttons open store pages.
        switch(v.getId()){

            case R.id.loadphoto_button:
                PermissionHelper.requestStoragePermission(this, v);
                return;


            case R.id.shotphoto_button:
                PermissionHelper.requestCameraPermission(this, v);
                return;
        }

        if(v.getId() == R.id.moresoft_button){
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://search?q=pub:Example Studio"));
            try {
                startActivity(intent);
            }
            catch(Exception e){}

            return;
        }

        if(v.getId() == R.id.noads_button){
            openMarketPage();
            return;
        }
    }

    /**
     * Returns true for every item, listed or not.
     */
    @Override public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.buy:
                openMarketPage();
                return true;

            case R.id.activation_code:
                showActivationDialog(this);
                return true;
        }
        return true;
    }

    /**
     * The dialog cannot be dismissed with back or an outside tap. A valid code is saved as a key
     * file, clears showAds and hides the ad slot, and hasActivationKey finds the saved file on
     * later starts; an invalid code opens the error dialog.
     */
    void showActivationDialog(final Activity ctx) {
        AlertDialog.Builder alert = new AlertDialog.Builder(ctx);

        alert.setTitle(ctx.getString(R.string.activation_code_title));

        final EditText input = new EditText(ctx);
        input.setText("");
        alert.setView(input);

        alert.setCancelable(false);

        alert.setPositiveButton(ctx.getString(android.R.string.ok), new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                String code=input.getText().toString();

                if(isValidActivationCode(code)) {
                    dialog.cancel();

                    saveActivationKey(code, ctx);

                    showAds = false;

                    hideAdsView();
                }
                else {
                    showActivationError(ctx);
                }
            }
        });
        alert.setNegativeButton(ctx.getString(android.R.string.cancel), new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        alert.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Restore the camera target so that a code 2 result can still open the shot if the
        // activity was recreated while the camera app was running.
        if (savedInstanceState != null) pendingShotPath = savedInstanceState.getString("pendingShotPath");

        int orientation = getScreenOrientation();

        // Devices whose display is portrait at rotation 0 ignore the orientation sensor; landscape
        // devices keep rotating.
        if (orientation == Configuration.ORIENTATION_PORTRAIT)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

        setContentView(R.layout.activity_start);

        findViewById(R.id.loadphoto_button).setOnClickListener(this);

        View moresoftbtn = findViewById(R.id.moresoft_button);
        moresoftbtn.setOnClickListener(this);

        findViewById(R.id.shotphoto_button).setOnClickListener(this);

        View noadsbtn = findViewById(R.id.noads_button);
        noadsbtn.setOnClickListener(this);
        // A long press on the no-ads button opens the menu that onCreateContextMenu builds for
        // that button.
        registerForContextMenu(noadsbtn);

        // A key stored by an earlier activation turns ads off before the visibility checks below.
        if(hasActivationKey(this)) {
            showAds=false;

            hideAdsView();
        }

        String url = "market://search?q=pub:Example Studio";
        if (url == null) {
            moresoftbtn.setVisibility(View.INVISIBLE);
        }

        if (!showAds) {
            noadsbtn.setVisibility(View.INVISIBLE);
        }


        // Each feature query is guarded on its own against exceptions and NoSuchMethodError; a
        // camera on either side enables takePhoto.
        boolean rearCamera = false;
        try {
            rearCamera = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
        } catch (Exception | NoSuchMethodError e) {

        }

        boolean frontCamera = false;
        try {
            frontCamera = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
        } catch (Exception | NoSuchMethodError e) {

        }

        hasCamera = frontCamera || rearCamera;

        // Ad setup runs only while showAds is still true after the key check.
        if(showAds) {
            AdManager.init(this);
            AdManager.load(this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("pendingShotPath", pendingShotPath);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {

        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        if (v.getId() == R.id.noads_button) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.noads, menu);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // PermissionHelper sees the result first; only results it reports as unhandled reach the
        // default implementation.
        if (PermissionHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults)) {
            return;
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
