package com.bellanix.roulette;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BluetoothPrinterTest {

    private static final String BODY = "Bet 7 red\n\u0001TOTAL 10";

    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    @Before
    public void setUp() {
        shadowOf(Game.start().getApplication())
            .grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(adapter).setEnabled(true);
    }

    private BluetoothDevice pair(String... names) {
        Set<BluetoothDevice> bonded = new LinkedHashSet<>();
        BluetoothDevice device = null;
        for (String name : names) {
            device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:" + (10 + bonded.size()));
            shadowOf(device).setName(name);
            shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
            bonded.add(device);
        }
        shadowOf(adapter).setBondedDevices(bonded);
        return device;
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        for (int i = from; i <= data.length - part.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(data, i, i + part.length), part)) return i;
        }
        return -1;
    }

    @Test
    public void printSendsTheReceiptToThePairedPrinter() throws Exception {
        BluetoothDevice printer = pair("RPP02N");
        int length = BluetoothPrinter.buildReceipt("MONEY TIME", BODY, "T-1").length;
        BluetoothPrinter.print("Printer", "OnPrinted", 5, "", "MONEY TIME", BODY, "T-1");

        byte[] sent = shadowOf(printer.createRfcommSocketToServiceRecord(UUID.randomUUID()))
            .getOutputStreamSink().readNBytes(length);
        assertEquals("Printer.OnPrinted: 5", Game.reply());

        assertArrayEquals(new byte[] {0x1B, 0x40}, Arrays.copyOf(sent, 2));
        int header = indexOf(sent, "MONEY TIME\n".getBytes(StandardCharsets.UTF_8), 0);
        int bold = indexOf(sent, "\u001BE\u0001TOTAL 10\u001BE\u0000".getBytes(StandardCharsets.UTF_8), header);
        assertTrue(header > 0 && bold > header);
        byte[] band = {0x1D, 0x76, 0x30, 0x00, 48, 0, 24, 0};
        int raster = indexOf(sent, band, bold);
        assertEquals(raster + band.length + 24 * 48, indexOf(sent, band, raster + 1));
    }

    @Test
    public void printWithBluetoothOffRepliesTheError() throws Exception {
        pair("RPP02N");
        shadowOf(adapter).setEnabled(false);
        BluetoothPrinter.print("Printer", "OnPrinted", 6, "", "H", "B", "");
        assertEquals("Printer.OnPrinted: 6|ERROR:Printer not connected. Please turn on Bluetooth and connect a printer to print this ticket.",
            Game.reply());
    }

    @Test
    public void pairedPrinterNamePrefersTheFilterOverTheFallback() {
        pair("POS-58", "Kitchen");
        assertEquals("Kitchen", BluetoothPrinter.getPairedPrinterName("kitch"));
        assertEquals("POS-58", BluetoothPrinter.getPairedPrinterName("bar"));
        pair("JBL Headset");
        assertNull(BluetoothPrinter.getPairedPrinterName(""));
    }
}
