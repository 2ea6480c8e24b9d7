/*
 * Lets Unity code check whether this app may install packages, open the system settings page that
 * grants that right, and hand an APK file to the system installer, all through
 * UnityPlayer.currentActivity; install does not check the permission itself.
 */
package com.bellanix.roulette;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayer;

import java.io.File;

/**
 * Static helpers, callable from Unity, for installing a downloaded APK.
 */
public class ApkInstaller {

    public static boolean canInstall() {
        Activity activity = UnityPlayer.currentActivity;
        // Before Android 8.0 there is no per-app install permission to query, so this reports
        // true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true;
        return activity.getPackageManager().canRequestPackageInstalls();
    }

    public static void requestInstallPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        Activity activity = UnityPlayer.currentActivity;
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
        // The package: URI opens the settings entry for this app alone.
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        activity.startActivity(intent);
    }

    public static void install(String absolutePath) {
        Activity activity = UnityPlayer.currentActivity;
        File file = new File(absolutePath);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // FileProvider must be declared in AndroidManifest.xml.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
        // The read grant lets the installer open the content URI built above.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // NEW_TASK starts the installer in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }
}
