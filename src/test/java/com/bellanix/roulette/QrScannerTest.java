/*
 * Runs QrScanner.scan against GmsBarcodeScanner, which reads its camera frame from the image file
 * named by the camera.frame system property. A rendered QR image gives its text, a blank image
 * gives ERROR with the exception's simple name, and no frame gives an empty reply. The property is
 * cleared after each test so that a frame never leaks into the next one.
 */
package com.bellanix.roulette;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class QrScannerTest {

    @After
    public void clearFrame() {
        System.clearProperty("camera.frame");
    }

    private String scan() throws Exception {
        Game.start();
        QrScanner.scan("Scanner", "OnScan");
        // Idles the main looper so the scan task's listeners have run before the reply is read.
        shadowOf(Looper.getMainLooper()).idle();
        return Game.reply();
    }

    /** Points the camera at an image. */
    private static void showCamera(Bitmap image) throws Exception {
        File frame = File.createTempFile("frame", ".png");
        try (FileOutputStream out = new FileOutputStream(frame)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.setProperty("camera.frame", frame.getPath());
    }

    @Test
    public void scanRepliesTheCodeInTheCameraFrame() throws Exception {
        showCamera(QrBitmap.render("TICKET-42", 300));
        assertEquals("Scanner.OnScan: TICKET-42", scan());
    }

    @Test
    public void frameWithoutACodeRepliesError() throws Exception {
        // An all-transparent 300 by 300 bitmap holds no finder patterns, so zxing's decode throws
        // NotFoundException.
        showCamera(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888));
        assertEquals("Scanner.OnScan: ERROR:NotFoundException", scan());
    }

    @Test
    public void closedScannerRepliesEmpty() throws Exception {
        assertEquals("Scanner.OnScan: ", scan());
    }
}
