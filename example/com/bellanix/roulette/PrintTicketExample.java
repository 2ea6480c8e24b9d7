package com.bellanix.roulette;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.UUID;

/**
 * Plays Unity's part: starts the game's activity, pairs a stand-in Bluetooth printer, then exports
 * and prints the ticket given by the system properties ticket.header, ticket.body (lines split by
 * "|") and ticket.qr. Run with: mvn -B -q test -Dtest=PrintTicketExample
 */
@RunWith(RobolectricTestRunner.class)
public class PrintTicketExample {

    @Test
    public void printTicket() throws Exception {
        String header = System.getProperty("ticket.header", "MONEY TIME");
        String body = System.getProperty("ticket.body", "Round 1042|Bet: 7 red x 10|\u0001TOTAL: 10.00").replace('|', '\n');
        String qr = System.getProperty("ticket.qr", "TICKET-1042-7R");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity.getApplication())
            .grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(printer).setName("Bluetooth Printer");
        shadowOf(printer).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));

        TicketPdfExporter.export("Ticket", "OnPdf", header, body, qr);
        BluetoothPrinter.print("Ticket", "OnPrinted", 1, "", header, body, qr);

        // The printer's socket holds 1024 bytes: read them as they come, until the print replies.
        InputStream paper = shadowOf(printer.createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink();
        byte[] buffer = new byte[1024];
        long received = 0;
        while (true) {
            int ready = paper.available();
            if (ready > 0) received += paper.read(buffer, 0, Math.min(ready, buffer.length));
            else if (replies() == 2) break;
            else Thread.sleep(10);
        }
        for (ShadowLog.LogItem reply : ShadowLog.getLogsForTag("Unity")) System.out.println(reply.msg);

        // Robolectric removes the app's folders afterwards, so the PDF is kept in target/.
        File pdf = new File(activity.getExternalFilesDir(null), "tickets/ticket_preview.pdf");
        File kept = Paths.get("target", pdf.getName()).toAbsolutePath().toFile();
        Files.copy(pdf.toPath(), kept.toPath(), StandardCopyOption.REPLACE_EXISTING);
        System.out.println("PDF: " + kept);
        System.out.println("Printer received " + received + " bytes");
    }

    private static int replies() {
        return ShadowLog.getLogsForTag("Unity").size();
    }
}
