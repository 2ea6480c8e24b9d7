// Stand-in for ML Kit's code scanner entry point (Google Play services, on the device).
package com.google.mlkit.vision.codescanner;

import android.content.Context;

public class GmsBarcodeScanning {

    /**
     * Both arguments are ignored here, unlike ML Kit, which applies the options.
     */
    public static GmsBarcodeScanner getClient(Context context, GmsBarcodeScannerOptions options) {
        return new GmsBarcodeScanner();
    }
}
