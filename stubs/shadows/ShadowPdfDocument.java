// Stand-in for Android's PDF renderer, which Robolectric lacks: a Robolectric shadow of
// PdfDocument. Each page is drawn by the caller's Canvas calls onto a bitmap of the page's size,
// SCALE pixels to a point, and writeTo writes a PDF with each page as an image.
package shadows;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import dalvik.system.CloseGuard;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {

    /** Pixels to a point: 3-point text is drawn 24 pixels high. */
    private static final int SCALE = 8;

    private final List<PdfDocument.PageInfo> infos = new ArrayList<>();
    private final List<Bitmap> bitmaps = new ArrayList<>();
    private Bitmap current;

    @RealObject
    private PdfDocument real;

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) throws Exception {
        // This starts a page with no checks and replaces the bitmap of any unfinished page.
        // Android throws IllegalStateException instead when a page is already open or the document
        // is closed.
        current = Bitmap.createBitmap(info.getPageWidth() * SCALE, info.getPageHeight() * SCALE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(current);
        canvas.scale(SCALE, SCALE);
        Constructor<PdfDocument.Page> page =
            PdfDocument.Page.class.getDeclaredConstructor(Canvas.class, PdfDocument.PageInfo.class);
        page.setAccessible(true);
        return page.newInstance(canvas, info);
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        // There is no check that this is the current page or that it is finished only once, so a
        // page finished twice is written twice. Android throws IllegalStateException in those
        // cases.
        infos.add(page.getInfo());
        bitmaps.add(current);
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        // This writes whatever pages were finished, so after close it writes an empty page tree.
        // Android's writeTo throws IllegalStateException when the document is closed or a page is
        // still unfinished.
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        int count = bitmaps.size();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < count; i++) kids.append(3 + 3 * i).append(" 0 R ");
        ascii(pdf, "%PDF-1.4\n");
        object(pdf, offsets, "<< /Type /Catalog /Pages 2 0 R >>", null);
        object(pdf, offsets, "<< /Type /Pages /Kids [" + kids + "] /Count " + count + " >>", null);
        for (int i = 0; i < count; i++) {
            PdfDocument.PageInfo info = infos.get(i);
            Bitmap bitmap = bitmaps.get(i);
            int w = info.getPageWidth();
            int h = info.getPageHeight();
            object(pdf, offsets, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + w + " " + h + "]"
                + " /Resources << /XObject << /Im0 " + (5 + 3 * i) + " 0 R >> >> /Contents " + (4 + 3 * i) + " 0 R >>", null);
            byte[] draw = ("q " + w + " 0 0 " + h + " 0 0 cm /Im0 Do Q").getBytes(StandardCharsets.US_ASCII);
            object(pdf, offsets, "<< /Length " + draw.length + " >>", draw);
            byte[] pixels = rgb(bitmap);
            object(pdf, offsets, "<< /Type /XObject /Subtype /Image /Width " + bitmap.getWidth() + " /Height " + bitmap.getHeight()
                + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode /Length " + pixels.length + " >>", pixels);
        }
        int xref = pdf.size();
        StringBuilder table = new StringBuilder("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) table.append(String.format("%010d 00000 n \n", offset));
        table.append("trailer\n<< /Size ").append(offsets.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
            .append(xref).append("\n%%EOF\n");
        ascii(pdf, table.toString());
        pdf.writeTo(out);
    }

    @Implementation
    protected void close() throws Exception {
        // The real close leaves the document's CloseGuard open when there is no native document.
        Field guard = PdfDocument.class.getDeclaredField("mCloseGuard");
        guard.setAccessible(true);
        ((CloseGuard) guard.get(real)).close();
        infos.clear();
        bitmaps.clear();
    }

    private static void object(ByteArrayOutputStream pdf, List<Integer> offsets, String dictionary, byte[] stream)
        throws IOException
    {
        offsets.add(pdf.size());
        ascii(pdf, offsets.size() + " 0 obj\n" + dictionary + "\n");
        if (stream != null) {
            ascii(pdf, "stream\n");
            pdf.write(stream);
            ascii(pdf, "\nendstream\n");
        }
        ascii(pdf, "endobj\n");
    }

    private static void ascii(ByteArrayOutputStream pdf, String text) throws IOException {
        pdf.write(text.getBytes(StandardCharsets.US_ASCII));
    }

    /** The bitmap's pixels, row by row from the top, as deflated RGB bytes. */
    private static byte[] rgb(Bitmap bitmap) throws IOException {
        int w = bitmap.getWidth();
        int[] row = new int[w];
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(packed)) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                bitmap.getPixels(row, 0, w, 0, y, w, 1);
                for (int pixel : row) {
                    out.write(pixel >> 16);
                    out.write(pixel >> 8);
                    out.write(pixel);
                }
            }
        }
        return packed.toByteArray();
    }
}
