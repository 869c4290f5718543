/*
 * Stand-in for android.graphics.pdf.PdfRenderer under Robolectric, which has no implementation
 * of it: a shadow, registered in robolectric.properties and used by tests only, that hands the
 * file to Apache PDFBox for the page count, the page size in points and the rendering.
 */
package com.lorlenix.yijingjing.shadows;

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
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {

    @RealObject
    private PdfRenderer realRenderer;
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

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        PdfRenderer.Page page = ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, realRenderer), ClassParameter.from(int.class, index));
        // Unlike PdfRenderer, which throws IllegalStateException while another page is open and
        // IllegalArgumentException for an index outside the document, this shadow checks neither;
        // a bad index fails only once the page is measured or rendered.
        ShadowPage shadowPage = Shadow.extract(page);
        shadowPage.renderer = this;
        shadowPage.index = index;
        return page;
    }

    @Implementation
    protected void close() throws IOException {
        document.close();
        input.close();
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private ShadowPdfRenderer renderer;
        private int index;

        @Implementation
        protected void __constructor__(PdfRenderer pdfRenderer, int index) {
        }

        private PDRectangle box() {
            return renderer.document.getPage(index).getMediaBox();
        }

        @Implementation
        protected int getWidth() {
            return (int) box().getWidth();
        }

        @Implementation
        protected int getHeight() {
            return (int) box().getHeight();
        }

        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) throws IOException {
            Rect clip = destClip != null ? destClip : new Rect(0, 0, destination.getWidth(), destination.getHeight());
            // The transform and render mode are ignored here, unlike PdfRenderer, which applies a
            // given matrix; the page is scaled by width alone and cut off at the clip.
            float scale = clip.width() / box().getWidth();
            BufferedImage image = new PDFRenderer(renderer.document).renderImage(index, scale, ImageType.RGB);
            int width = Math.min(image.getWidth(), Math.min(clip.width(), destination.getWidth() - clip.left));
            int height = Math.min(image.getHeight(), Math.min(clip.height(), destination.getHeight() - clip.top));
            int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
            destination.setPixels(pixels, 0, width, clip.left, clip.top, width, height);
        }

        @Implementation
        protected void close() {
        }
    }
}
