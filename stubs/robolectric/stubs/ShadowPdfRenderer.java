// Stand-in for the framework's PdfRenderer under Robolectric, which cannot run it: the page count
// is read from the PDF's page tree, and every page renders blank at US Letter size (612 x 792).
package stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    private static final Pattern COUNT = Pattern.compile("/Count\\s+(\\d+)");

    @RealObject
    private PdfRenderer realRenderer;
    private int pageCount;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (InputStream is = new FileInputStream(input.getFileDescriptor())) {
            byte[] buf = new byte[4096];
            int read;
            while ((read = is.read(buf)) > 0)
                baos.write(buf, 0, read);
        }
        String pdf = baos.toString(StandardCharsets.ISO_8859_1.name());
        if (!pdf.startsWith("%PDF-"))
            throw new IOException("file not in PDF format or corrupted");
        // The root of the page tree counts every page, so its /Count is the largest.
        Matcher m = COUNT.matcher(pdf);
        while (m.find())
            pageCount = Math.max(pageCount, Integer.parseInt(m.group(1)));
        if (pageCount == 0)
            throw new IOException("no page tree");
    }

    @Implementation
    protected int getPageCount() {
        return pageCount;
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        // Only the index is checked here, while the framework also refuses to open a page while
        // another is still open.
        if (index < 0 || index >= pageCount)
            throw new IllegalArgumentException("Invalid page index");
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, realRenderer), ClassParameter.from(int.class, index));
    }

    /**
     * Does nothing here, whereas the framework closes the file descriptor and throws if a page is
     * still open or the renderer is already closed.
     */
    @Implementation
    protected void close() {
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
        }

        @Implementation
        protected int getWidth() {
            return 612;
        }

        @Implementation
        protected int getHeight() {
            return 792;
        }

        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
        }

        @Implementation
        protected void close() {
        }
    }
}
