package com.bellanix.roulette;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Sends a receipt to a USB printer, using the same receipt bytes as {@link BluetoothPrinter},
 * built by {@link BluetoothPrinter#buildReceipt}.
 * The printer is matched by USB interface class (Printer class 7, or vendor-specific 255 with a
 * bulk-OUT endpoint). Results are reported back to Unity via {@link UnityPlayer#UnitySendMessage};
 * all work runs on a single background queue thread. The USB permission dialog is shown
 * when access to the device hasn't been granted yet.
 */
public class UsbPrinter {

    private static final String TAG = "UsbPrinter";
    private static final String ACTION_USB_PERMISSION = "com.bellanix.roulette.USB_PERMISSION";

    private static final int WRITE_CHUNK_BYTES = 4096; // bulkTransfer chunk size
    private static final int WRITE_TIMEOUT_MS = 5000;
    /**
     * Also bounds how long the queue thread can stay blocked on one permission request.
     */
    private static final long PERMISSION_WAIT_SECONDS = 30; // give up if the dialog isn't answered in time

    // One print at a time, off the Unity main thread.
    private static final ExecutorService PRINT_QUEUE = Executors.newSingleThreadExecutor();

    /** Name of a connected USB receipt printer, or null if none. Prefers a class-7 (printer) device. */
    public static String getUsbPrinterName() {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) return null;
        UsbManager usb = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        if (usb == null) return null;
        UsbDevice device = findPrinter(usb);
        if (device == null) return null;
        String name = null;
        // Any exception from the name lookup falls back to the generic label below.
        try { name = device.getProductName(); } catch (Exception ignored) {}
        return (name == null || name.isEmpty()) ? "USB printer" : name;
    }

    /**
     * Print one ticket asynchronously. Reports back to {@code gameObjectName.callbackMethod} with
     * the string {@code "<jobId>|OK"} on success or {@code "<jobId>|ERROR:<reason>"} on failure.
     */
    public static void print(final String gameObjectName, final String callbackMethod, final int jobId,
                             final String headerText, final String bodyText, final String qrPayload) {
        // The single queue thread serialises prints and connection checks. A job blocked in
        // ensurePermission holds later jobs for up to PERMISSION_WAIT_SECONDS.
        PRINT_QUEUE.execute(new Runnable() {
            public void run() {
                try {
                    printBlocking(headerText, bodyText, qrPayload);
                    UnityPlayer.UnitySendMessage(gameObjectName, callbackMethod, jobId + "|OK");
                } catch (Throwable t) {
                    // Falls back to the exception class name so the part after "ERROR:" is never
                    // "null".
                    String msg = t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName();
                    UnityPlayer.UnitySendMessage(gameObjectName, callbackMethod, jobId + "|ERROR:" + msg);
                }
            }
        });
    }

    private static void printBlocking(String headerText, String bodyText, String qrPayload) throws Exception {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) throw new Exception("No activity");
        UsbManager usb = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        if (usb == null) throw new Exception("USB is not supported on this device");

        UsbDevice device = findPrinter(usb);
        if (device == null) throw new Exception("USB printer not connected. Please connect the printer with a USB (OTG) cable.");
        ensurePermission(activity, usb, device);

        // Pick the interface + bulk-OUT endpoint to claim (prefer class 7).
        UsbInterface iface = null;
        UsbEndpoint out = null;
        // The first class-7 interface wins. Failing that, the first interface with a bulk-OUT
        // endpoint is used, whatever its class.
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface candidate = device.getInterface(i);
            UsbEndpoint writeEp = findBulkOut(candidate);
            if (writeEp == null) continue;
            if (candidate.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) { iface = candidate; out = writeEp; break; }
            if (iface == null) { iface = candidate; out = writeEp; }
        }
        if (iface == null || out == null) throw new Exception("USB printer has no writable endpoint");

        UsbDeviceConnection conn = usb.openDevice(device);
        if (conn == null) throw new Exception("Couldn't open the USB printer. Reconnect the cable and try again.");
        try {
            // force = true lets the claim detach a kernel driver bound to the interface.
            if (!conn.claimInterface(iface, true)) {
                throw new Exception("Couldn't claim the USB printer. Reconnect the cable and try again.");
            }
            logDeviceId(conn, iface); // diagnostic only — never blocks the print
            // The receipt is built inside the try, so a failure here still releases the interface
            // and closes the connection.
            byte[] data = BluetoothPrinter.buildReceipt(headerText, bodyText, qrPayload);
            writeAll(conn, out, data);
            // Short pause before the interface is released.
            Thread.sleep(200);
        } finally {
            // A failed release is ignored so close() still runs.
            try { conn.releaseInterface(iface); } catch (Exception ignored) {}
            conn.close();
        }
    }

    /** Verify the cable + connection (and read the device ID) without printing. Reports {@code "<jobId>|OK"} or {@code "<jobId>|ERROR:<reason>"}. */
    public static void checkConnection(final String gameObjectName, final String callbackMethod, final int jobId) {
        PRINT_QUEUE.execute(new Runnable() {
            public void run() {
                try {
                    checkBlocking();
                    UnityPlayer.UnitySendMessage(gameObjectName, callbackMethod, jobId + "|OK");
                } catch (Throwable t) {
                    String msg = t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName();
                    UnityPlayer.UnitySendMessage(gameObjectName, callbackMethod, jobId + "|ERROR:" + msg);
                }
            }
        });
    }

    private static void checkBlocking() throws Exception {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) throw new Exception("No activity");
        UsbManager usb = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        if (usb == null) throw new Exception("USB is not supported on this device");

        UsbDevice device = findPrinter(usb);
        if (device == null) throw new Exception("USB printer not connected. Please connect the printer with a USB (OTG) cable.");
        ensurePermission(activity, usb, device); // prompts for USB permission if needed

        // Same interface choice as printBlocking, so the check claims the interface a print would
        // use.
        UsbInterface iface = null;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface candidate = device.getInterface(i);
            if (findBulkOut(candidate) == null) continue;
            if (candidate.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) { iface = candidate; break; }
            if (iface == null) iface = candidate;
        }
        if (iface == null) throw new Exception("USB printer has no writable endpoint");

        UsbDeviceConnection conn = usb.openDevice(device);
        if (conn == null) throw new Exception("Couldn't open the USB printer. Reconnect the cable and try again.");
        try {
            // The check only opens and claims. No bytes are written to the printer.
            if (!conn.claimInterface(iface, true)) throw new Exception("Couldn't claim the USB printer. Reconnect the cable and try again.");
            Log.i(TAG, "USB connection OK: vendor=" + device.getVendorId() + " product=" + device.getProductId()
                    + " interfaceClass=" + iface.getInterfaceClass());
            logDeviceId(conn, iface);
        } finally {
            try { conn.releaseInterface(iface); } catch (Exception ignored) {}
            conn.close();
        }
    }

    // --- IEEE 1284 device ID (diagnostic, never blocks a print) --------------------------------

    private static void logDeviceId(UsbDeviceConnection conn, UsbInterface iface) {
        try {
            // The reply is capped at 1024 bytes; longer IDs are cut off.
            byte[] buf = new byte[1024];
            // Class request: DEVICE to HOST | CLASS | INTERFACE = 0xA1, GET_DEVICE_ID (0x00), wValue 0, wIndex ((interfaceId<<8) | alternateSetting).
            int n = conn.controlTransfer(0xA1, 0, 0, (iface.getId() << 8) | iface.getAlternateSetting(), buf, buf.length, 1000);
            // A negative result (transfer error or timeout) and a reply of only the length prefix
            // both land here and are just logged.
            if (n <= 2) { Log.i(TAG, "printer returned no IEEE 1284 device ID (controlTransfer result " + n + ")"); return; }
            // The reply starts with a 2-byte big-endian length that includes those 2 bytes.
            int declared = ((buf[0] & 0xFF) << 8) | (buf[1] & 0xFF);
            // Worked example: a length prefix of 0x00 0x20 (32) with n = 40 keeps min(30, 38) = 30
            // ID bytes. A prefix below 2 gives an empty string rather than a negative length.
            int strLen = Math.max(0, Math.min(declared - 2, n - 2));
            Log.i(TAG, "IEEE 1284 device ID: " + new String(buf, 2, strLen, StandardCharsets.ISO_8859_1));
        } catch (Exception e) {
            Log.i(TAG, "couldn't read IEEE 1284 device ID: " + e.getMessage());
        }
    }

    // --- helpers -------------------------------------------------------------------------------

    private static void writeAll(UsbDeviceConnection conn, UsbEndpoint out, byte[] data) throws IOException {
        int offset = 0;
        while (offset < data.length) {
            // Example: 10000 bytes go out as 4096, 4096 and 1808.
            int len = Math.min(WRITE_CHUNK_BYTES, data.length - offset);
            int sent = conn.bulkTransfer(out, data, offset, len, WRITE_TIMEOUT_MS);
            // bulkTransfer returns a negative value on error or timeout. Any bytes already sent
            // are not rolled back.
            if (sent < 0) throw new IOException("USB write failed. Check the cable and the printer, then print this ticket again.");
            // Advances by the bytes actually accepted, so a short transfer resends the remainder
            // on the next pass.
            offset += sent;
        }
    }

    private static UsbDevice findPrinter(UsbManager usb) {
        UsbDevice vendorGeneric = null;
        // Only interfaces with a bulk-OUT endpoint count. The first class-7 device found wins at
        // once; otherwise the first vendor-specific device seen is used. Devices of any other
        // class are never returned.
        for (UsbDevice d : usb.getDeviceList().values()) {
            for (int i = 0; i < d.getInterfaceCount(); i++) {
                UsbInterface iface = d.getInterface(i);
                if (findBulkOut(iface) == null) continue;
                int ifaceClass = iface.getInterfaceClass();
                if (ifaceClass == UsbConstants.USB_CLASS_PRINTER) return d;
                if (ifaceClass == UsbConstants.USB_CLASS_VENDOR_SPEC && vendorGeneric == null) vendorGeneric = d;
            }
        }
        return vendorGeneric;
    }

    private static UsbEndpoint findBulkOut(UsbInterface iface) {
        for (int e = 0; e < iface.getEndpointCount(); e++) {
            UsbEndpoint ep = iface.getEndpoint(e);
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && ep.getDirection() == UsbConstants.USB_DIR_OUT) return ep;
        }
        return null;
    }

    /** Blocks (from the print queue thread) until the user answers the permission dialog, up to PERMISSION_WAIT_SECONDS. */
    private static void ensurePermission(Activity activity, UsbManager usb, UsbDevice device) throws Exception {
        // Once permission is granted, no dialog is shown and no receiver is registered.
        if (usb.hasPermission(device)) return;
        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicBoolean granted = new AtomicBoolean(false);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent intent) {
                if (ACTION_USB_PERMISSION.equals(intent.getAction())) {
                    granted.set(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
                    latch.countDown();
                }
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(receiver, filter);
        }
        try {
            Intent intent = new Intent(ACTION_USB_PERMISSION);
            // An explicit package keeps the permission result inside this app, matching the
            // non-exported receiver above.
            intent.setPackage(activity.getPackageName());
            // API 31+ (Android 12): mutable, so the system can add the EXTRA_PERMISSION_GRANTED extra.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
            PendingIntent pi = PendingIntent.getBroadcast(activity, 0, intent, flags);
            usb.requestPermission(device, pi);
            // A timeout (await returns false) and a denial both end here with the same message.
            // The caller sees no difference.
            if (!latch.await(PERMISSION_WAIT_SECONDS, TimeUnit.SECONDS) || !granted.get()) {
                throw new Exception("USB permission not granted. Allow access to the printer when asked and try again.");
            }
        } finally {
            // Unregistering on every path, including timeout and interrupt, means a late answer to
            // the dialog reaches no receiver.
            try { activity.unregisterReceiver(receiver); } catch (Exception ignored) {}
        }
    }
}
