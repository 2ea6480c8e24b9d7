// Stand-in for ML Kit's code scanner (Google Play services with the device's camera). The camera
// frame is the image file named by the system property "camera.frame": the scan succeeds with the
// QR code that zxing decodes in it, fails when it holds none, and is canceled when no frame is
// named, as when the user closes the scanner.
package com.google.mlkit.vision.codescanner;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

public class GmsBarcodeScanner {

    /**
     * The task is already complete when it is returned, decoded from the file named by
     * camera.frame. ML Kit's scan instead opens Google's scanner screen and completes later, when
     * the user scans or closes it.
     */
    public Task<Barcode> startScan() {
        CancellationTokenSource cancel = new CancellationTokenSource();
        TaskCompletionSource<Barcode> result = new TaskCompletionSource<>(cancel.getToken());
        String frame = System.getProperty("camera.frame");
        if (frame == null) {
            cancel.cancel();
            return result.getTask();
        }
        try {
            Bitmap image = BitmapFactory.decodeFile(frame);
            if (image == null) throw new Exception("Can't read camera frame " + frame);
            int w = image.getWidth();
            int h = image.getHeight();
            int[] pixels = new int[w * h];
            image.getPixels(pixels, 0, w, 0, 0, w, h);
            BinaryBitmap bits = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)));
            result.setResult(new Barcode(new QRCodeReader().decode(bits).getText()));
        } catch (Exception e) {
            result.setException(e);
        }
        return result.getTask();
    }
}
