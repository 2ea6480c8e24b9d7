// Stand-in for ML Kit's code scanner options (Google Play services, on the device). The stand-in
// scanner reads QR codes only, so the options hold nothing.
package com.google.mlkit.vision.codescanner;

public class GmsBarcodeScannerOptions {

    public static class Builder {
        /**
         * ML Kit limits the scan to these formats; they are ignored here.
         */
        public Builder setBarcodeFormats(int... formats) {
            return this;
        }

        public Builder enableAutoZoom() {
            return this;
        }

        public GmsBarcodeScannerOptions build() {
            return new GmsBarcodeScannerOptions();
        }
    }
}
