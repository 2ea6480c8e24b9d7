package com.bellanix.roulette;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Renders a thermal-printer ticket into a single PDF page sized to fit the
 * content exactly, then opens it in an external PDF viewer.
 */
public class TicketPdfExporter {

    private static final float  MM_TO_PT            = 72f / 25.4f;
    private static final float  PAPER_WIDTH_MM      = 58f;
    private static final float  MARGIN_PT           = 10f;
    private static final float  QR_SIZE_PT          = 100f;
    private static final float  LINE_HEIGHT_RATIO   = 1.35f;
    private static final float  REFERENCE_TEXT_PT   = 10f;
    private static final float  HEADER_SCALE        = 1.00f;
    private static final float  SAFETY_FACTOR       = 0.92f;
    private static final int    QR_RENDER_SCALE     = 8;
    // Font size range for header and normal body lines.
    private static final float  MIN_TEXT_PT         = 3f;
    private static final float  MAX_TEXT_PT         = 5f;
    // Lower floor for bold body lines so long bold lines can shrink further.
    private static final float  BOLD_MIN_TEXT_PT    = 0.5f;
    // Prefix marking a body line to be drawn in compact bold.
    private static final String BOLD_MARKER         = "\u0001";
    private static final int    PAGE_WIDTH_PT       = Math.round(PAPER_WIDTH_MM * MM_TO_PT);
    private static final float  CONTENT_WIDTH_PT    = PAGE_WIDTH_PT - (MARGIN_PT * 2);

    private static String stripMarker(String line) {
        return line.startsWith(BOLD_MARKER) ? line.substring(BOLD_MARKER.length()) : line;
    }

    public static void export(
        final String gameObjectName,
        final String callbackMethod,
        final String headerText,
        final String bodyText,
        final String qrPayload)
    {
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    String path = exportBlocking(headerText, bodyText, qrPayload);
                    openPdf(path);
                    UnityPlayer.UnitySendMessage(gameObjectName, callbackMethod, "OK");
                } catch (Exception e) {
                    String msg = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
                    UnityPlayer.UnitySendMessage(gameObjectName, callbackMethod, "ERROR:" + msg);
                }
            }
        }).start();
    }

    private static String exportBlocking(
        String headerText,
        String bodyText,
        String qrPayload
    ) throws Exception {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) throw new Exception("No activity");

        String[] metaLines    = headerText != null ? headerText.split("\n", -1) : new String[0];
        String[] contentLines = bodyText != null ? bodyText.split("\n", -1) : new String[0];

        // Pick the longest normal (non-bold) line across both sections — bold
        // lines are probed separately below so they can fit smaller without
        // forcing the primary font size down.
        Paint probe = new Paint(Paint.ANTI_ALIAS_FLAG);
        probe.setTypeface(Typeface.MONOSPACE);
        probe.setTextSize(REFERENCE_TEXT_PT);
        String maxLine = "";
        float maxWidth = 0f;
        for (String line : metaLines) {
            String clean = stripMarker(line);
            float w = probe.measureText(clean);
            if (w > maxWidth) { maxWidth = w; maxLine = clean; }
        }
        for (String line : contentLines) {
            if (line.startsWith(BOLD_MARKER)) continue;
            String clean = stripMarker(line);
            float w = probe.measureText(clean);
            if (w > maxWidth) { maxWidth = w; maxLine = clean; }
        }

        float divisor = maxWidth > 0 ? maxWidth : 1f;
        float fittedSize = (CONTENT_WIDTH_PT / divisor) * REFERENCE_TEXT_PT;
        for (int i = 0; i < 6; i++) {
            probe.setTextSize(fittedSize);
            float w = probe.measureText(maxLine);
            if (w <= CONTENT_WIDTH_PT || w <= 0) break;
            fittedSize *= CONTENT_WIDTH_PT / w;
        }
        float scaledSize = Math.min(fittedSize * SAFETY_FACTOR, MAX_TEXT_PT);
        scaledSize = Math.max(scaledSize, MIN_TEXT_PT);
        float lineHeight = scaledSize * LINE_HEIGHT_RATIO;

        // Header: bold, starts from the body size and shrinks until its
        // longest line fits the content width.
        Typeface monoBold = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD);
        Paint headerProbe = new Paint(Paint.ANTI_ALIAS_FLAG);
        headerProbe.setTypeface(monoBold);
        float headerFitted = scaledSize * HEADER_SCALE;
        headerProbe.setTextSize(headerFitted);
        String headerMaxLine = "";
        float headerMaxWidth = 0f;
        for (String line : metaLines) {
            String clean = stripMarker(line);
            float w = headerProbe.measureText(clean);
            if (w > headerMaxWidth) { headerMaxWidth = w; headerMaxLine = clean; }
        }
        for (int i = 0; i < 6; i++) {
            if (headerMaxWidth <= CONTENT_WIDTH_PT) break;
            headerFitted *= CONTENT_WIDTH_PT / headerMaxWidth;
            headerProbe.setTextSize(headerFitted);
            headerMaxWidth = headerProbe.measureText(headerMaxLine);
        }
        float headerScaled = Math.min(headerFitted, MAX_TEXT_PT);
        float headerSize = Math.max(headerScaled, MIN_TEXT_PT);
        float headerLineHeight = headerSize * LINE_HEIGHT_RATIO;

        Paint metaPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        metaPaint.setTypeface(monoBold);
        metaPaint.setTextSize(headerSize);
        metaPaint.setColor(Color.BLACK);
        metaPaint.setTextAlign(Paint.Align.CENTER);

        Paint contentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        contentPaint.setTypeface(Typeface.MONOSPACE);
        contentPaint.setTextSize(scaledSize);
        contentPaint.setColor(Color.BLACK);
        contentPaint.setTextAlign(Paint.Align.LEFT);

        // Compact bold body paint — paired with a lower font minimum so bold
        // lines get their own, possibly smaller, size.
        Paint boldProbeBody = new Paint(Paint.ANTI_ALIAS_FLAG);
        boldProbeBody.setTypeface(monoBold);
        boldProbeBody.setTextSize(MAX_TEXT_PT);
        String compactMaxLine = "";
        float compactMaxWidth = 0f;
        for (String line : contentLines) {
            if (!line.startsWith(BOLD_MARKER)) continue;
            String clean = stripMarker(line);
            float w = boldProbeBody.measureText(clean);
            if (w > compactMaxWidth) { compactMaxWidth = w; compactMaxLine = clean; }
        }
        float compactFitted = MAX_TEXT_PT;
        for (int i = 0; i < 6; i++) {
            if (compactMaxWidth <= CONTENT_WIDTH_PT) break;
            compactFitted *= CONTENT_WIDTH_PT / compactMaxWidth;
            boldProbeBody.setTextSize(compactFitted);
            compactMaxWidth = boldProbeBody.measureText(compactMaxLine);
        }
        float compactScaled = Math.min(compactFitted * SAFETY_FACTOR, MAX_TEXT_PT);
        float compactSize = Math.max(compactScaled, BOLD_MIN_TEXT_PT);
        float compactLineHeight = compactSize * LINE_HEIGHT_RATIO;
        Paint compactPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        compactPaint.setTypeface(monoBold);
        compactPaint.setTextSize(compactSize);
        compactPaint.setColor(Color.BLACK);
        compactPaint.setTextAlign(Paint.Align.LEFT);

        boolean hasQr = qrPayload != null && !qrPayload.isEmpty();

        float totalHeight = (MARGIN_PT * 2) + (metaLines.length * headerLineHeight);
        for (String line : contentLines) {
            totalHeight += line.startsWith(BOLD_MARKER) ? compactLineHeight : lineHeight;
        }
        if (hasQr) totalHeight += QR_SIZE_PT + MARGIN_PT;

        PdfDocument pdf = new PdfDocument();
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(
            PAGE_WIDTH_PT, (int) totalHeight, 1).create();
        PdfDocument.Page page = pdf.startPage(pageInfo);
        Canvas canvas = page.getCanvas();
        canvas.drawColor(Color.WHITE);

        float x = PAGE_WIDTH_PT / 2f;
        float y = MARGIN_PT + headerSize;

        for (String rawLine : metaLines) {
            canvas.drawText(stripMarker(rawLine), x, y, metaPaint);
            y += headerLineHeight;
        }

        x = MARGIN_PT;
        for (String rawLine : contentLines) {
            boolean bold = rawLine.startsWith(BOLD_MARKER);
            canvas.drawText(stripMarker(rawLine), x, y, bold ? compactPaint : contentPaint);
            y += bold ? compactLineHeight : lineHeight;
        }

        if (hasQr) {
            int qrPx = (int) QR_SIZE_PT * QR_RENDER_SCALE; // 800px high-res bitmap
            Bitmap qr;
            try { qr = QrBitmap.render(qrPayload, qrPx); }
            catch (Exception e) { pdf.finishPage(page); pdf.close(); throw e; }
            float qrLeft = (PAGE_WIDTH_PT - QR_SIZE_PT) / 2f;
            RectF qrDest = new RectF(qrLeft, y,
                qrLeft + QR_SIZE_PT, y + QR_SIZE_PT);
            Paint qrPaint = new Paint();
            qrPaint.setFilterBitmap(false); // nearest-neighbour scaling
            canvas.drawBitmap(qr, null, qrDest, qrPaint);
        }

        pdf.finishPage(page);

        File dir = new File(activity.getExternalFilesDir(null), "tickets");
        if (!dir.exists() && !dir.mkdirs()) {
            pdf.close();
            throw new Exception("Couldn't create tickets folder");
        }
        File out = new File(dir, "ticket_preview.pdf");
        FileOutputStream fos;
        try { fos = new FileOutputStream(out); }
        catch (Exception e) { pdf.close(); throw e; }
        try { pdf.writeTo(fos); }
        finally { fos.close(); pdf.close(); }
        return out.getAbsolutePath();
    }

    private static void openPdf(String path) {
        Activity activity = UnityPlayer.currentActivity;
        File file = new File(path);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = FileProvider.getUriForFile(
            activity,
            activity.getPackageName() + ".fileprovider",
            file);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(uri, "application/pdf");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }
}
