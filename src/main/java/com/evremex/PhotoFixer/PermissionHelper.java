/*
 * Runs Android runtime permission requests for an activity or a support fragment and acts on the
 * outcome. A PermissionRequest subclass is created and kept in the static currentRequest. Its
 * constructor either calls the granted callback at once or asks the system, first showing a
 * Snackbar rationale when the system advises one. Permission results are expected to reach
 * onRequestPermissionsResult, which matches the request code and then calls onGranted, opens the
 * overlay settings screen or shows a denial dialog. The factory methods build the camera request
 * (code 1) and the storage request (code 2).
 */
package com.evremex.PhotoFixer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.View;

import java.util.ArrayList;

public class PermissionHelper {

    /**
     * Base for a single permission request: the constructor does all the work, and a subclass
     * supplies what runs once every permission is held, with one callback for activity hosts and
     * one for fragment hosts.
     */
    public static abstract class PermissionRequest {
        public int requestCode;

        public PermissionRequest(Object context, String[] requiredPermissions, int request, View view, int stringId) {
            //context can be an instance of Activity or of Fragment
            final boolean runningOnMarshmallowOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
            Activity activity = null;
            if (context instanceof Activity) {
                activity = (Activity) context;
            }
            Fragment fragment = null;
            if (context instanceof Fragment) {
                fragment = (Fragment) context;
            }
            // A fragment's host activity is still needed for the permission checks below, even
            // when the request itself goes through the fragment.
            if (fragment!=null)
                activity = fragment.getActivity();
            requestCode = request;
            // Before Android 6.0 permissions are granted at install time, so the granted callback
            // runs at once without any prompt.
            if (!runningOnMarshmallowOrLater){
                if (fragment==null) onGranted(activity);
                else onGrantedFragment(fragment);
                return;
            }
            // Only permissions not yet granted are asked for; with CAMERA already granted, the
            // camera request asks just for the two storage permissions.
            final ArrayList<String> permissionsToRequest = new ArrayList<String>();
            for (int i=0; i<requiredPermissions.length; i++){
                if (ActivityCompat.checkSelfPermission(activity, requiredPermissions[i]) != PackageManager.PERMISSION_GRANTED)
                    permissionsToRequest.add(requiredPermissions[i]);
            }
            // Everything is already held, so the granted callback runs without a system dialog.
            if (permissionsToRequest.size()==0) {
                if (fragment==null) onGranted(activity);
                else onGrantedFragment(fragment);
                return;
            }
            // One permission with an advised rationale is enough to put the explanation before the
            // request for all of them.
            boolean wouldNeedShowRationale = false;
            final String[] permissionsToRequestArray = new String[permissionsToRequest.size()];
            for (int i=0; i<permissionsToRequest.size(); i++){
                permissionsToRequestArray[i] = permissionsToRequest.get(i);
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permissionsToRequestArray[i]))
                    wouldNeedShowRationale = true;
            }
            if (!wouldNeedShowRationale) {
                // Requesting through the fragment sends the result to the fragment's
                // onRequestPermissionsResult instead of the activity's.
                if (fragment != null && runningOnMarshmallowOrLater)
                    fragment.requestPermissions(permissionsToRequestArray, requestCode);
                else
                    ActivityCompat.requestPermissions(activity, permissionsToRequestArray, requestCode);
                return;
            }
            final Fragment requestingFragment = fragment;
            final Activity requestingActivity = activity;
            // The Snackbar stays until dismissed; tapping its OK action makes the same request the
            // branch above would have made.
            Snackbar.make(view, stringId, Snackbar.LENGTH_INDEFINITE).setAction(android.R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (requestingFragment != null && runningOnMarshmallowOrLater)
                        requestingFragment.requestPermissions(permissionsToRequestArray, requestCode);
                    else
                        ActivityCompat.requestPermissions(requestingActivity, permissionsToRequestArray, requestCode);
                }
            }).show();
        }

        /**
         * Runs with the host activity when every permission is held and the request came from an
         * activity; fragment hosts get onGrantedFragment instead.
         */
        public abstract void onGranted(Activity activity);
        public abstract void onGrantedFragment(Fragment srcFragment);
    }

    /**
     * Only the latest request is tracked; creating a new one replaces it, and results carrying any
     * other code are ignored.
     */
    public static PermissionRequest currentRequest = null;

    /**
     * Opens the system screen where the user lets this package draw over other apps, started for a
     * result with request code 4.
     */
    static void requestOverlayPermission(Activity activity){
        String packageName = activity.getPackageName();
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + packageName));
        activity.startActivityForResult(intent, 4);
    }

    /**
     * Code 1 asks for the camera and both storage permissions; once all are held, the host, which
     * must be a StartActivity, takes a photo, while fragment hosts get no action.
     */
    static void requestCameraPermission(Activity activity, View view){
        currentRequest =
                new PermissionRequest (activity, new String[] {
                        Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                }, 1, view, R.string.permission_camera) {
                    @Override
                    public void onGranted(Activity activity) {
                        ((StartActivity)activity).takePhoto();
                    }

                    @Override
                    public void onGrantedFragment(Fragment srcFragment) {

                    }
                };
    }

    /**
     * Returns false when the result does not match the current request, leaving it to the caller,
     * and true once it has been handled here.
     */
    public static boolean onRequestPermissionsResult(final Activity activity, int requestCode, String[] permissions, int[] grantResults){
        if (currentRequest == null || currentRequest.requestCode != requestCode) return false;
        // Code 4 is the overlay case: the granted callback runs only when drawing over other apps
        // is allowed, or on platforms before 6.0.
        if (requestCode == 4){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(activity))
                showPermissionDenied(activity);
            else
                currentRequest.onGranted(activity);
        }
        boolean permissionsGranted = true;
        boolean overlayNeedded = false;
        // Any denied permission other than SYSTEM_ALERT_WINDOW fails the whole request; a denied
        // SYSTEM_ALERT_WINDOW only marks that the overlay settings screen is still needed. For
        // example, results GRANTED and DENIED for CAMERA and WRITE_EXTERNAL_STORAGE end in the
        // denial dialog.
        for (int i=0; i<permissions.length; i++){
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED){
                if (permissions[i].compareTo(Manifest.permission.SYSTEM_ALERT_WINDOW) != 0) {
                    permissionsGranted = false;
                    break;
                }
                // the overlay permission is requested separately through the system settings
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && !Settings.canDrawOverlays(activity)) {
                    overlayNeedded = true;
                }
            }
        }
        if (permissionsGranted) {
            if (overlayNeedded){
                requestOverlayPermission(activity);
                return true;
            }
            else {
                currentRequest.onGranted(activity);
                return true;
            }
        } else {
            showPermissionDenied(activity);
            return true;
        }
    }

    /**
     * A message-only dialog titled with the activity title; its OK button just closes it.
     */
    private static void showPermissionDenied(Activity activity) {
        DialogInterface.OnClickListener doNothingListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        };
        new AlertDialog.Builder(activity)
                .setTitle(activity.getTitle())
                .setMessage(R.string.no_permission)
                .setPositiveButton(android.R.string.ok, doNothingListener)
                .show();
    }

    /**
     * Code 2 asks for both storage permissions; once they are held, the host opens a picker for a
     * single image with request code 1.
     */
    static void requestStoragePermission(final Activity host, View view){
        currentRequest =
                new PermissionRequest (host, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE}, 2, view, R.string.permission_storage) {
                    @Override
                    public void onGranted(Activity activity) {
                        // From Android 4.4 the document picker limited to openable images is used;
                        // older versions fall back to GET_CONTENT inside a chooser. Both paths use
                        // the captured host, not the activity argument.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                            intent.setType("image/*");
                            host.startActivityForResult(intent, 1);
                        } else {
                            Intent intent = new Intent();
                            intent.setType("image/*");
                            intent.setAction(Intent.ACTION_GET_CONTENT);
                            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                            Intent chooser = Intent.createChooser(intent, host.getString(R.string.selpicture));
                            host.startActivityForResult(chooser, 1);
                        }
                    }

                    @Override
                    public void onGrantedFragment(Fragment srcFragment) {

                    }
            };
    }

}
