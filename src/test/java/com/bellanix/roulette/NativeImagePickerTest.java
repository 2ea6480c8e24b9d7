/*
 * Drives NativeImagePicker through MainActivity the way the system would. pickImage either asks
 * for READ_MEDIA_IMAGES or, when that is already granted, starts a chooser for a result. The test
 * then feeds the permission answer and the chooser's result back through the activity. The game
 * gets Profile.OnImage with one of three messages: the path of a copied file, an empty message on
 * cancel, or PERMISSION_DENIED.
 */
package com.bellanix.roulette;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.core.content.FileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class NativeImagePickerTest {

    private static final String[] PERMS = {Manifest.permission.READ_MEDIA_IMAGES};

    private final MainActivity activity = Game.start();
    private final ShadowActivity shadow = shadowOf(activity);

    @Test
    public void grantedPickRepliesThePathOfACopy() throws Exception {
        NativeImagePicker.pickImage("Profile", "OnImage");
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        assertArrayEquals(PERMS, asked.requestedPermissions);

        shadowOf(activity.getApplication()).grantPermissions(PERMS);
        activity.onRequestPermissionsResult(asked.requestCode, PERMS, new int[] {PackageManager.PERMISSION_GRANTED});
        Intent chooser = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());

        // The picked image is a real file served through the app's own FileProvider. The picker
        // therefore gets only a content URI, as it would from a gallery app.
        File picked = new File(activity.getExternalFilesDir(null), "face.png");
        byte[] bytes = {1, 2, 3, 4, 5};
        Files.write(picked.toPath(), bytes);
        Uri uri = FileProvider.getUriForFile(activity, "com.bellanix.roulette.fileprovider", picked);
        shadow.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));

        // The message after the prefix is a path. Reading that file back and finding the same five
        // bytes shows the picker wrote a copy of the picked content.
        String path = Game.reply().substring("Profile.OnImage: ".length());
        assertArrayEquals(bytes, Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void canceledPickRepliesEmpty() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(PERMS);
        NativeImagePicker.pickImage("Profile", "OnImage");
        // Permission is granted before pickImage, so no request is made and the chooser starts at
        // once. A canceled result with null data must give an empty reply.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("Profile.OnImage: ", Game.reply());
    }

    @Test
    public void deniedPermissionRepliesPermissionDenied() throws Exception {
        NativeImagePicker.pickImage("Profile", "OnImage");
        activity.onRequestPermissionsResult(shadow.getLastRequestedPermission().requestCode, PERMS,
            new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Profile.OnImage: PERMISSION_DENIED", Game.reply());
    }
}
