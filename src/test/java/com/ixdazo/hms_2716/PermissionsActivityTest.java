package com.ixdazo.hms_2716;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PermissionsActivityTest {

    Application application = RuntimeEnvironment.getApplication();
    String[] permissions = {Manifest.permission.RECORD_AUDIO, Manifest.permission.INTERNET};

    ActivityController<PermissionsActivity> request() {
        Intent intent = new Intent(application, PermissionsActivity.class).putExtra("com.ixdazo.hms_2716", permissions);
        return Robolectric.buildActivity(PermissionsActivity.class, intent).setup();
    }

    AlertDialog denied(PermissionsActivity activity) {
        activity.onRequestPermissionsResult(0, permissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void aDeniedPermissionOffersHelpWhoseQuitEndsTheRequest() {
        PermissionsActivity activity = request().get();
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        AlertDialog dialog = denied(activity);
        assertEquals(application.getString(R.string.string_help_text), shadowOf(dialog).getMessage());
        assertEquals(application.getString(R.string.quit), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsOpensTheAppsDetailsPage() {
        PermissionsActivity activity = request().get();
        AlertDialog dialog = denied(activity);
        shadowOf(application).clearNextStartedActivities();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(application).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + application.getPackageName(), settings.getDataString());
    }

    @Test
    public void allGrantedClosesTheRequest() {
        shadowOf(application).grantPermissions(permissions);
        assertTrue(request().get().isFinishing());
    }
}
