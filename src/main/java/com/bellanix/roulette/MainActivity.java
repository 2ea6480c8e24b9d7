/*
 * Runs the game's activity and, after the Unity base class has handled them, hands both activity
 * results and permission answers to NativeImagePicker; the picker's flows in NativeImagePickerTest
 * reach it only through these two calls.
 */
package com.bellanix.roulette;

import android.content.Intent;

import com.unity3d.player.UnityPlayerActivity;

/**
 * The game's activity. Forwards the results that NativeImagePicker waits for.
 */
public class MainActivity extends UnityPlayerActivity {

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        NativeImagePicker.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        NativeImagePicker.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
