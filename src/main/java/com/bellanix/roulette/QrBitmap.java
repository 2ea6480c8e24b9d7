/*
 * Encodes a string as a QR code with ZXing, using the highest error correction level and a
 * two-module quiet zone. It then copies the module matrix into an opaque ARGB bitmap: black for
 * set modules, white otherwise.
 */
package com.bellanix.roulette;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

/**
 * Renders a QR code to a black-on-white bitmap.
 */
final class QrBitmap {

    private static final int    QUIET_ZONE_MODULES = 2;
    private static final ErrorCorrectionLevel ERROR_CORRECTION =
        ErrorCorrectionLevel.H;

    private QrBitmap() {}

    static Bitmap render(String payload, int sizePx) throws WriterException {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.ERROR_CORRECTION, ERROR_CORRECTION);
        hints.put(EncodeHintType.MARGIN,           QUIET_ZONE_MODULES);
        // ZXing treats sizePx as a minimum and may return a larger matrix, so the bitmap size is
        // read back from the matrix.
        BitMatrix matrix = new QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, sizePx, sizePx, hints);
        int w = matrix.getWidth();
        int h = matrix.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            // Pixels are stored row by row, so the setPixels call below uses stride w.
            int rowOffset = y * w;
            for (int x = 0; x < w; x++) {
                pixels[rowOffset + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bmp.setPixels(pixels, 0, w, 0, 0, w, h);
        return bmp;
    }
}
