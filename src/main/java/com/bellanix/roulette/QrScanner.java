/*
 * Opens the Google Play services code scanner, limited to QR codes. The outcome of each scan is
 * sent to a Unity object by UnitySendMessage. The scan runs asynchronously, so scan returns before
 * any callback arrives. The callbacks capture the object and method names given to this call.
 */
package com.bellanix.roulette;

import android.app.Activity;

import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner;
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;
import com.unity3d.player.UnityPlayer;

/**
 * Opens the Google ML Kit barcode scanner and returns the first QR_CODE result.
 *
 * Callback protocol:
 *   UnityPlayer.UnitySendMessage(gameObjectName, callbackMethod, result)
 *
 *   On success  : result = raw barcode string
 *   On cancel   : result = ""
 *   On failure  : result = "ERROR:<message>"
 */
public class QrScanner {

    public static void scan(
            final String gameObjectName,
            final String callbackMethod)
    {
        final Activity activity = UnityPlayer.currentActivity;
        // The scanner client cannot be created without an activity, so the caller is told at once,
        // with the same ERROR: prefix used for task failures.
        if (activity == null) {
            UnityPlayer.UnitySendMessage(gameObjectName, callbackMethod, "ERROR:No activity");
            return;
        }

        GmsBarcodeScannerOptions options =
            new GmsBarcodeScannerOptions.Builder()
                .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                .enableAutoZoom()
                .build();

        GmsBarcodeScanner scanner = GmsBarcodeScanning.getClient(activity, options);
        scanner.startScan()
            .addOnSuccessListener(new OnSuccessListener<Barcode>() {
                @Override public void onSuccess(Barcode barcode) {
                    String raw = barcode.getRawValue();
                    // A null raw value is sent as an empty string, which the receiver cannot tell
                    // apart from a cancel.
                    UnityPlayer.UnitySendMessage(gameObjectName, callbackMethod, raw != null ? raw : "");
                }
            })
            .addOnCanceledListener(new OnCanceledListener() {
                @Override public void onCanceled() {
                    UnityPlayer.UnitySendMessage(gameObjectName, callbackMethod, "");
                }
            })
            .addOnFailureListener(new OnFailureListener() {
                @Override public void onFailure(Exception e) {
                    // When the exception has no message, its class name is used, so the ERROR:
                    // prefix is never followed by nothing.
                    String msg = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
                    UnityPlayer.UnitySendMessage(gameObjectName, callbackMethod, "ERROR:" + msg);
                }
            });
    }
}
