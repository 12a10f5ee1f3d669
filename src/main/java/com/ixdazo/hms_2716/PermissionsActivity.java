package com.ixdazo.hms_2716;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import app.audio.PermissionHelper;
import app.audio.QuitClickListener;
import app.audio.SettingsClickListener;

/**
 * An activity used to request certain permissions for the calling activity. To trigger
 * a permission request, use the static method {@link #startPermissionRequest(Activity, int,
 * String...)}.
 */
public class PermissionsActivity extends Activity {

    public PermissionHelper permissionHelper;

    // Cleared while the help dialog is shown, so that onResume skips one check.
    public boolean permissionsChecked;

    /**
     * Launches this activity for a permissions request. This method configures and calls
     * {@code startActivityForResult}.
     *
     * @param activity the currently active {@code Activity}
     * @param requestCode the request code passed to {@code startActivityForResult}
     * @param permissions one or more {@code permission} constants that we must check for
     */
    public static void startPermissionRequest(Activity activity,
                                       int requestCode,
                                       String... permissions) {
        // The intent for this activity
        Intent myIntent = new Intent(activity, PermissionsActivity.class);
        // The package name is the extra key; onCreate refuses any launch without it.
        myIntent.putExtra("com.ixdazo.hms_2716", permissions);
        ActivityCompat.startActivityForResult(activity, myIntent, requestCode, null);
    }

    @TargetApi(23)
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (Settings.canDrawOverlays(this)) {
                // SYSTEM_ALERT_WINDOW 权限申请成功
            } else {
                // SYSTEM_ALERT_WINDOW 等同于没有权限
            }
        }
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Throws unless the activity was started through startPermissionRequest.
        if (intent == null || !intent.hasExtra("com.ixdazo.hms_2716")) {
            throw new RuntimeException(
                    "PermissionsActivity需要使用静态startActivityForResult方法启动!");
        }
        setContentView(R.layout.activity_permissions);
        // Create the permission helper
        permissionHelper = new PermissionHelper(this);
        // Set so the first onResume makes the request.
        permissionsChecked = true;
    }

    /**
     * Finishes when all permissions were granted, otherwise shows a dialog that offers to quit
     * or to open the app settings.
     *
     * @param requestCode Request code from the permission dialog.
     * @param permissions Permission string array.
     * @param grantResults Results from the permission request.
     */
    @Override public void onRequestPermissionsResult(int requestCode,
                                                     String[] permissions,
                                                     int[] grantResults) {
        // Only request code 0 can finish successfully. An empty grantResults, which the platform
        // delivers when the request is interrupted, counts as all granted.
        if (requestCode == 0) {
            boolean sendResultAndFinish = true;
            // If and only if all requested permissions have been accepted, set the result and finish
            for (int grantResult : grantResults) {
                if (grantResult == PackageManager.PERMISSION_DENIED) {
                    sendResultAndFinish = false;
                    break;
                }
            }
            if (sendResultAndFinish) {
                permissionsChecked = true;
                // RESULT_CANCELED marks success here. ConnectActivity finishes only on result 1,
                // so it stays open and continues in onResume.
                setResult(RESULT_CANCELED);
                finish();
                return;
            }
        }
        // At least one required permission was rejected, let's show the message to them explaining
        // the permissions or go to the settings
        permissionsChecked = false;
        // Every denial shows this dialog. Returning from settings triggers onResume, which checks
        // again.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.help);
        builder.setMessage(R.string.string_help_text);
        builder.setNegativeButton(R.string.quit, new QuitClickListener(this));

        builder.setPositiveButton(R.string.settings, new SettingsClickListener(this));
        // Not cancelable, so the user must choose quit or settings.
        builder.setCancelable(false);
        builder.show();
    }


    /** Requests the missing permissions, or finishes when none are missing.
     */
    @Override public void onResume() {
        super.onResume();
        // Asks for whatever is still missing, or finishes once nothing is.
        if (permissionsChecked) {
            String[] permissions =
                    getIntent().getStringArrayExtra("com.ixdazo.hms_2716");
            if (permissionHelper.hasMissingPermissions(permissions)) {
                // Request permissions
                ActivityCompat.requestPermissions(this, permissions, 0);
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
        } else {
            permissionsChecked = true;
        }
    }

    /**
     * Opens this app's details page so denied permissions can be granted by hand; onResume checks
     * again when the user comes back.
     */
    public final void openAppDetailsSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivity(intent);
    }
}
