package com.bellanix.roulette;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.google.zxing.WriterException;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Prints receipts to a classic Bluetooth (SPP) thermal printer.
 *
 * Requires a paired printer.
 */
public class BluetoothPrinter
{
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private static final int CONNECT_ATTEMPTS = 3;
    private static final long CONNECT_RETRY_DELAY_MS = 1000;

    private static final int CHUNK_SIZE_BYTES = 128;
    private static final int CHUNK_DELAY_MS = 20;
    private static final ExecutorService PRINT_QUEUE = Executors.newSingleThreadExecutor();

    /** Prefix on a receipt body line that prints the line emphasized. */
    private static final String BOLD_MARKER = "\u0001";

    private static final int PAPER_WIDTH_DOTS = 384;
    private static final int RASTER_BAND_ROWS = 24;

    public static void print(
        final String gameObjectName,
        final String callbackMethod,
        final int jobId,
        final String printerNameFilter,
        final String centerText,
        final String bodyText,
        final String qrCodeData)
    {
        PRINT_QUEUE.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    printBlocking(printerNameFilter, centerText, bodyText, qrCodeData);
                    UnityPlayer.UnitySendMessage(gameObjectName, callbackMethod, jobId + "");
                } catch (Throwable t) {
                    String msg = t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName();
                    UnityPlayer.UnitySendMessage(gameObjectName, callbackMethod, jobId + "|ERROR:" + msg);
                }
            }
        });
    }

    private static void printBlocking(
        String printerNameFilter,
        String centerText,
        String bodyText,
        String qrCodeData) throws Exception
    {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            throw new Exception("No activity");
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT)
                    != PackageManager.PERMISSION_GRANTED) {
                throw new Exception("Bluetooth permission not granted");
            }
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_SCAN)
                    != PackageManager.PERMISSION_GRANTED) {
                throw new Exception("Bluetooth permission not granted");
            }
        }

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            throw new Exception("Bluetooth not supported on this device");
        }
        if (!adapter.isEnabled()) {
            throw new Exception("Printer not connected. Please turn on Bluetooth and connect a printer to print this ticket.");
        }

        BluetoothDevice printer = findPairedDevice(adapter, printerNameFilter);
        if (printer == null) {
            throw new Exception("Printer not connected. Please turn on Bluetooth and connect a printer to print this ticket.");
        }

        BluetoothSocket socket = null;
        try {
            socket = connectWithRetry(printer, adapter);
            OutputStream out = socket.getOutputStream();
            byte[] receipt = buildReceipt(centerText, bodyText, qrCodeData);
            writeChunked(out, receipt);
            // Wait before closing the socket.
            Thread.sleep(300);
        } finally {
            if (socket != null) {
                try { socket.close(); } catch (IOException e) { }
            }
        }
    }

    private static BluetoothSocket connectWithRetry(BluetoothDevice printer, BluetoothAdapter adapter)
        throws Exception
    {
        Exception lastError = null;
        for (int attempt = 1; attempt <= CONNECT_ATTEMPTS; attempt++) {
            try {
                return connectSocket(printer, adapter);
            } catch (Exception e) {
                lastError = e;
                if (attempt < CONNECT_ATTEMPTS) {
                    Thread.sleep(CONNECT_RETRY_DELAY_MS);
                }
            }
        }
        throw lastError;
    }

    private static BluetoothSocket connectSocket(BluetoothDevice printer, BluetoothAdapter adapter)
        throws Exception
    {
        adapter.cancelDiscovery();

        BluetoothSocket secure = null;
        try {
            secure = printer.createRfcommSocketToServiceRecord(SPP_UUID);
            secure.connect();
            return secure;
        } catch (Exception e) {
            if (secure != null) {
                try { secure.close(); } catch (IOException ignored) { }
            }
            // Fall back to a socket on RFCOMM channel 1; on failure report the first error.
            BluetoothSocket channelSocket = null;
            try {
                Method createRfcommSocket = printer.getClass().getMethod("createRfcommSocket", int.class);
                channelSocket = (BluetoothSocket) createRfcommSocket.invoke(printer, 1);
                channelSocket.connect();
                return channelSocket;
            } catch (Exception fallbackError) {
                if (channelSocket != null) {
                    try { channelSocket.close(); } catch (IOException ignored) { }
                }
                throw e;
            }
        }
    }

    private static void writeChunked(OutputStream out, byte[] data) throws IOException {
        for (int offset = 0; offset < data.length; offset += CHUNK_SIZE_BYTES) {
            int length = Math.min(CHUNK_SIZE_BYTES, data.length - offset);
            out.write(data, offset, length);
            out.flush();
            try {
                Thread.sleep(CHUNK_DELAY_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("Print interrupted", e);
            }
        }
    }

    public static String getPairedPrinterName(String printerNameFilter) {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            return null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT)
                    != PackageManager.PERMISSION_GRANTED) {
                return null;
            }
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            return null;
        }
        BluetoothDevice printer = findPairedDevice(adapter, printerNameFilter);
        return printer != null ? printer.getName() : null;
    }

    private static BluetoothDevice findPairedDevice(BluetoothAdapter adapter, String printerNameFilter) {
        Set<BluetoothDevice> bonded = adapter.getBondedDevices();
        if (printerNameFilter == null) {
            printerNameFilter = "";
        }
        String filter = printerNameFilter.toLowerCase();
        BluetoothDevice fallback = null;

        for (BluetoothDevice device : bonded) {
            String name = device.getName();
            if (name == null) {
                continue;
            }
            String lower = name.toLowerCase();
            if (!filter.isEmpty() && lower.contains(filter)) {
                return device;
            }
            if (lower.contains("printer") || lower.contains("pos") || lower.contains("rpp") || lower.contains("mtp")) {
                fallback = device;
            }
        }
        return fallback;
    }

    static byte[] buildReceipt(String centerText, String bodyText, String qrCodeData)
        throws WriterException, IOException
    {
        ByteArrayOutputStream data = new ByteArrayOutputStream();

        data.write(new byte[] {0x1B, 0x40});
        data.write(new byte[] {0x1B, 0x61, 0x01});
        data.write(new byte[] {0x1B, 0x45, 0x01});
        data.write(new byte[] {0x1D, 0x21, 0x01});
        data.write(centerText.getBytes(StandardCharsets.UTF_8));
        data.write(10);
        data.write(new byte[] {0x1D, 0x21, 0x00});
        data.write(new byte[] {0x1B, 0x45, 0x00});
        data.write(new byte[] {0x1B, 0x61, 0x00});
        var lines = bodyText.split("\n", -1);
        for (int i = 0; i < lines.length; i++) 
        {
            var line = lines[i];
            boolean bold = line.startsWith(BOLD_MARKER);
            if (bold) {
                line = line.substring(BOLD_MARKER.length());
                data.write(new byte[] {0x1B, 0x45, 0x01});
            }
            data.write(line.getBytes(StandardCharsets.UTF_8));
            if (bold) {
                data.write(new byte[] {0x1B, 0x45, 0x00});
            }
            if (i < lines.length - 1) { 
                data.write(10);
            }
        }
        data.write(10);

        if (qrCodeData != null && !qrCodeData.isEmpty()) {
            data.write(new byte[] {0x1B, 0x61, 0x01});
            data.write(bitmapToRaster(QrBitmap.render(qrCodeData, PAPER_WIDTH_DOTS)));
            data.write(10);
        }
        
        data.write(10); 
        data.write(10); 
        data.write(10); 
        data.write(10); 

        return data.toByteArray();
    }

    private static byte[] bitmapToRaster(Bitmap bitmap) throws IOException {
        int height = bitmap.getHeight();
        int leftMargin = Math.max(0, (PAPER_WIDTH_DOTS - bitmap.getWidth()) / 2);
        int widthBytes = PAPER_WIDTH_DOTS / 8;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] row = new byte[widthBytes];

        for (int y = 0; y < height; y++) {
            if (y % RASTER_BAND_ROWS == 0) {
                int bandRows = Math.min(RASTER_BAND_ROWS, height - y);
                // Band header: row width in bytes, then band height, each low byte first.
                out.write(new byte[] {0x1D, 0x76, 0x30, 0x00});
                out.write(widthBytes & 0xFF);
                out.write((widthBytes >> 8) & 0xFF);
                out.write(bandRows & 0xFF);
                out.write((bandRows >> 8) & 0xFF);
            }

            Arrays.fill(row, (byte) 0);
            
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int targetX = x + leftMargin;
                if (targetX >= PAPER_WIDTH_DOTS) {
                    break;
                }
                if (((bitmap.getPixel(x, y) >> 16) & 0xFF) < 128) {
                    row[targetX / 8] |= (byte) (0x80 >> targetX % 8);
                }
            }
            out.write(row);
        }
        return out.toByteArray();
    }
}
