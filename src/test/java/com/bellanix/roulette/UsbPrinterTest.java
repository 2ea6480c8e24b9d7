package com.bellanix.roulette;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbPrinterTest.ShadowClaimedConnection.class)
public class UsbPrinterTest {

    /** Keeps the connection that a job claims, and what it was sent, for the test to read. */
    @Implements(UsbDeviceConnection.class)
    public static class ShadowClaimedConnection extends ShadowUsbDeviceConnection {
        static volatile ShadowClaimedConnection claimed;

        @Implementation @Override
        protected boolean claimInterface(UsbInterface iface, boolean force) {
            claimed = this;
            return super.claimInterface(iface, force);
        }

        @Implementation @Override
        protected boolean releaseInterface(UsbInterface iface) {
            return true;
        }
    }

    private final UsbManager usb = (UsbManager) Game.start().getSystemService(Context.USB_SERVICE);

    @Before
    public void forgetClaimed() {
        ShadowClaimedConnection.claimed = null;
    }

    private static InputStream claimedConnectionData() throws InterruptedException {
        for (int i = 0; i < 300 && ShadowClaimedConnection.claimed == null; i++) Thread.sleep(100);
        return ShadowClaimedConnection.claimed.getOutgoingDataStream();
    }

    private void plug(String path, int interfaceClass, String productName) {
        UsbInterface iface = new UsbInterface(0, 0, null, interfaceClass, 1, 2);
        iface.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration config = new UsbConfiguration(1, null, 0, 0);
        config.setInterfaces(new UsbInterface[] {iface});
        UsbDevice device = new UsbDevice.Builder(path, 0x0416, 0x5011, 0, 0, 0, "Maker", productName, "1.0",
            new UsbConfiguration[] {config}, "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
        shadowOf(usb).addOrUpdateUsbDevice(device, true);
    }

    @Test
    public void printSendsTheReceiptBytes() throws Exception {
        plug("/dev/bus/usb/001/002", UsbConstants.USB_CLASS_PRINTER, "TM-T20");
        byte[] expected = BluetoothPrinter.buildReceipt("MONEY TIME", "Bet 7 red\n\u0001TOTAL 10", "T-1");
        UsbPrinter.print("Printer", "OnUsb", 3, "MONEY TIME", "Bet 7 red\n\u0001TOTAL 10", "T-1");

        byte[] sent = claimedConnectionData().readNBytes(expected.length);
        assertEquals("Printer.OnUsb: 3|OK", Game.reply());
        assertArrayEquals(expected, sent);
    }

    @Test
    public void printWithoutAPrinterRepliesNotConnected() throws Exception {
        UsbPrinter.print("Printer", "OnUsb", 4, "H", "B", "");
        assertEquals("Printer.OnUsb: 4|ERROR:USB printer not connected. Please connect the printer with a USB (OTG) cable.",
            Game.reply());
    }

    @Test
    public void checkConnectionWritesNothing() throws Exception {
        plug("/dev/bus/usb/001/002", UsbConstants.USB_CLASS_PRINTER, "TM-T20");
        UsbPrinter.checkConnection("Printer", "OnCheck", 8);
        assertEquals("Printer.OnCheck: 8|OK", Game.reply());
        assertEquals(0, claimedConnectionData().available());
    }

    @Test
    public void printerNamePrefersAPrinterClassDevice() {
        plug("/dev/bus/usb/001/002", UsbConstants.USB_CLASS_VENDOR_SPEC, "Generic");
        assertEquals("Generic", UsbPrinter.getUsbPrinterName());
        plug("/dev/bus/usb/001/003", UsbConstants.USB_CLASS_PRINTER, null);
        assertEquals("USB printer", UsbPrinter.getUsbPrinterName());
    }
}
