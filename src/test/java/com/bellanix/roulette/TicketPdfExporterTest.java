package com.bellanix.roulette;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.pdf.PdfDocument;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TicketPdfExporterTest {

    @Test
    public void exportWritesTheTicketPdfAndOpensIt() throws Exception {
        MainActivity activity = Game.start();
        TicketPdfExporter.export("Ticket", "OnPdf", "MONEY TIME", "Bet 7 red\n\u0001TOTAL 10", "T-1");
        assertEquals("Ticket.OnPdf: OK", Game.reply());

        File pdf = new File(activity.getExternalFilesDir(null), "tickets/ticket_preview.pdf");
        String text = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(text.startsWith("%PDF-"));
        // 10 pt margins, a 5 pt header and body line, a 4.6 pt bold line, each 1.35 high, and the
        // QR code with its margin: 20 + 6.75 + 6.75 + 6.21 + 110 = 149.71 points.
        assertTrue(text.contains("/MediaBox [0 0 164 149]"));

        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://com.bellanix.roulette.fileprovider/external_files/tickets/ticket_preview.pdf",
            view.getDataString());
        assertEquals("application/pdf", view.getType());
    }

    @Test
    public void exportWithoutAnActivityRepliesError() throws Exception {
        UnityPlayer.currentActivity = null;
        TicketPdfExporter.export("Ticket", "OnPdf", "H", "B", "");
        assertEquals("Ticket.OnPdf: ERROR:No activity", Game.reply());
    }

    @Test
    public void failedExportRepliesErrorAndClosesThePdf() throws Exception {
        MainActivity activity = Game.start();
        char[] tooLong = new char[3000];
        Arrays.fill(tooLong, 'x');
        TicketPdfExporter.export("Ticket", "OnPdf", "H", "B", new String(tooLong));
        assertEquals("Ticket.OnPdf: ERROR:Data too big", Game.reply());

        // A folder where the PDF goes, so the file can't be opened.
        ShadowLog.clear();
        assertTrue(new File(activity.getExternalFilesDir(null), "tickets/ticket_preview.pdf").mkdirs());
        TicketPdfExporter.export("Ticket", "OnPdf", "H", "B", "T-1");
        assertTrue(Game.reply().startsWith("Ticket.OnPdf: ERROR:"));

        // Each PdfDocument's CloseGuard stays open until the document is closed.
        synchronized (ReflectionHelpers.getStaticField(ShadowCloseGuard.class, "openCloseGuards")) {
            for (Throwable open : ShadowCloseGuard.getErrors()) {
                for (StackTraceElement site : open.getStackTrace()) {
                    assertNotEquals(PdfDocument.class.getName(), site.getClassName());
                }
            }
        }
    }
}
