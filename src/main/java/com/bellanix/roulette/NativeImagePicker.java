package com.bellanix.roulette;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Opens the system image chooser and returns the selected image.
 *
 * Flow:
 *   pickImage(goName, method)  – entry point
 *   onActivityResult(…)        – to be forwarded by the host activity
 *   onRequestPermissionsResult – to be forwarded by the host activity
 *
 * On success: sends the path of a copy in the cache dir to goName.method(String path)
 * On failure or cancel: sends ""
 * When the image read permission is denied: sends "PERMISSION_DENIED"
 */
public class NativeImagePicker {

    /**
     * The host activity forwards every result, so these codes must not clash with other request
     * codes it uses.
     */
    static final int PICK_REQUEST = 9001;
    static final int PERM_REQUEST = 9002;

    /**
     * There is only one callback target. A second pickImage before the first finishes sends both
     * results to the newest target.
     */
    private static String sGameObjectName;
    private static String sCallbackMethod;

    // -------------------------------------------------------------------------
    // Public entry-point
    // -------------------------------------------------------------------------
    public static void pickImage(String gameObjectName, String callbackMethod) {
        sGameObjectName = gameObjectName;
        sCallbackMethod = callbackMethod;

        Activity activity = UnityPlayer.currentActivity;
        // From Android 13 (TIRAMISU), image reads need READ_MEDIA_IMAGES instead of
        // READ_EXTERNAL_STORAGE.
        String perm = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ? Manifest.permission.READ_MEDIA_IMAGES
            : Manifest.permission.READ_EXTERNAL_STORAGE;

        if (ContextCompat.checkSelfPermission(activity, perm) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{perm}, PERM_REQUEST);
        } else {
            launchPicker(activity);
        }
    }

    // -------------------------------------------------------------------------
    // Forwarded by the host activity after the picker returns a result
    // -------------------------------------------------------------------------
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes are ignored, so the host can forward all of its results here.
        if (requestCode != PICK_REQUEST) return;
        if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            Activity activity = UnityPlayer.currentActivity;
            // The picked content URI is copied so that Unity gets a plain file path. A failed copy
            // is reported as "", the same as a cancel.
            String path = copyToCacheDir(activity, data.getData());
            sendCallback(path != null ? path : "");
        } else {
            sendCallback(""); // user cancelled
        }
    }

    // -------------------------------------------------------------------------
    // Forwarded by the host activity after the permission dialog is answered
    // -------------------------------------------------------------------------
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != PERM_REQUEST) return;
        // An empty grantResults, as when the dialog is interrupted, counts as denied.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            launchPicker(UnityPlayer.currentActivity);
        } else {
            sendCallback("PERMISSION_DENIED");
        }
    }

    // -------------------------------------------------------------------------
    // Internal helpers
    // -------------------------------------------------------------------------
    private static void launchPicker(Activity activity) {
        // Chooser over every provider that can open an image
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        activity.startActivityForResult(
            Intent.createChooser(intent, "Select Profile Picture"),
            PICK_REQUEST
        );
    }

    /**
     * Returns the copy's absolute path, or null on any failure. Each call writes a new timestamped
     * file and does not remove earlier copies.
     */
    private static String copyToCacheDir(Activity activity, Uri uri) {
        File dir = new File(activity.getCacheDir(), "image_picker");
        if (!dir.exists()) dir.mkdirs();
        File outFile = new File(dir, "picked_" + System.currentTimeMillis() + ".jpg");
        try (InputStream in = activity.getContentResolver().openInputStream(uri);
             FileOutputStream out = new FileOutputStream(outFile)) {
            if (in == null) return null;
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
            out.flush();
            return outFile.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static void sendCallback(String value) {
        // Results that arrive before any pickImage call are dropped.
        if (sGameObjectName != null && sCallbackMethod != null) {
            UnityPlayer.UnitySendMessage(sGameObjectName, sCallbackMethod, value);
        }
    }
}
