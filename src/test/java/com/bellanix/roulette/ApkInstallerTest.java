/*
 * Checks ApkInstaller against Robolectric's shadows. Whether installs are allowed follows the
 * package manager's flag. Asking for permission opens the unknown-sources settings screen for this
 * package. Installing starts a view intent with a FileProvider content URI. Each test gets a fresh
 * activity from Game.start and reads the intent that activity was asked to start.
 */
package com.bellanix.roulette;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ApkInstallerTest {

    private final MainActivity activity = Game.start();

    @Test
    public void canInstallFollowsThePackageManager() {
        // The shadow package manager starts with installs from this app not allowed, so canInstall
        // is false until the flag below is set.
        assertFalse(ApkInstaller.canInstall());
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        assertTrue(ApkInstaller.canInstall());
    }

    @Test
    public void requestInstallPermissionOpensUnknownSourcesForThisPackage() {
        ApkInstaller.requestInstallPermission();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started.getAction());
        assertEquals("package:com.bellanix.roulette", started.getDataString());
    }

    @Test
    public void installViewsTheApkThroughTheFileProvider() {
        File apk = new File(activity.getExternalFilesDir(null), "update.apk");
        ApkInstaller.install(apk.getAbsolutePath());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // The absolute path under the external files folder maps to the provider's external_files
        // root, keeping the relative name update.apk.
        assertEquals("content://com.bellanix.roulette.fileprovider/external_files/update.apk", started.getDataString());
        assertEquals("application/vnd.android.package-archive", started.getType());
        assertTrue((started.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
