// Stand-in shadow for android.graphics.pdf.PdfRenderer and its Page, which have no Robolectric
// shadow: hands the page count, page size and rendering on to Apache PDFBox. Registered for the
// tests in robolectric.properties.
package shadows;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    @RealObject
    private PdfRenderer real;
    private ParcelFileDescriptor input;
    private PDDocument document;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        this.input = input;
        document = Loader.loadPDF(new FileInputStream(input.getFileDescriptor()).readAllBytes());
    }

    @Implementation
    protected int getPageCount() {
        return document.getNumberOfPages();
    }

    /**
     * The platform throws when a page is already open or the index lies outside the document; this
     * stub checks neither.
     */
    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        try {
            var constructor = PdfRenderer.Page.class
                    .getDeclaredConstructor(PdfRenderer.class, int.class);
            constructor.setAccessible(true);
            return constructor.newInstance(real, index);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected void close() {
        try {
            document.close();
            input.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private PDDocument document;
        private int index;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            this.document = ((ShadowPdfRenderer) Shadow.extract(renderer)).document;
            this.index = index;
        }

        /** In points, from the media box. */
        @Implementation
        protected int getWidth() {
            return (int) mediaBox().getWidth();
        }

        @Implementation
        protected int getHeight() {
            return (int) mediaBox().getHeight();
        }

        /**
         * Does nothing here, whereas the platform's Page.close releases the page so the renderer
         * can open another.
         */
        @Implementation
        protected void close() {
        }

        private PDRectangle mediaBox() {
            return document.getPage(index).getMediaBox();
        }

        /**
         * Draws the page scaled to the bitmap's width over what the bitmap holds; the app passes
         * no clip and no transform.
         */
        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int mode) {
            // Ignores destClip, transform and mode, which the platform honours, and scales by
            // width alone, where the platform with no transform fits the page to both bitmap
            // dimensions.
            int width = destination.getWidth();
            int height = destination.getHeight();
            int[] pixels = new int[width * height];
            destination.getPixels(pixels, 0, width, 0, 0, width, height);
            BufferedImage canvas = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            canvas.setRGB(0, 0, width, height, pixels, 0, width);
            Graphics2D graphics = canvas.createGraphics();
            try {
                graphics.drawImage(new PDFRenderer(document).renderImage(index,
                        width / mediaBox().getWidth(), ImageType.ARGB), 0, 0, null);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } finally {
                graphics.dispose();
            }
            canvas.getRGB(0, 0, width, height, pixels, 0, width);
            destination.setPixels(pixels, 0, width, 0, 0, width, height);
        }
    }
}
