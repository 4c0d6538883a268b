/*
 * Opens PDFs with Apache PDFBox and gives page counts, pixel page sizes, outlines, links and
 * document information through the PdfiumCore calls, drawing each page into a Bitmap by way of a
 * PDFBox image.
 */
package com.shockwave.pdfium;

// Stand-in for pdfium-android's PdfiumCore (com.shockwave.pdfium), a renderer whose native part can't load on the
// JVM that Robolectric runs on: the members android-pdf-viewer calls, over Apache PDFBox. It reads the document's
// page count, page sizes, outline, links and information from the file and draws each page into the viewer's
// Bitmap (PDFBox renders it into an image whose pixels are copied).

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.ParcelFileDescriptor;

import com.shockwave.pdfium.util.Size;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class PdfiumCore {

    private final int dpi;

    public PdfiumCore(Context context) {
        dpi = context.getResources().getDisplayMetrics().densityDpi;
    }

    public PdfDocument newDocument(ParcelFileDescriptor fd, String password) throws IOException {
        // Unlike pdfium-android, which keeps the descriptor open until closeDocument, this reads
        // the whole file into memory and closes the descriptor right away.
        try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(fd)) {
            return newDocument(in.readAllBytes(), password);
        }
    }

    public PdfDocument newDocument(byte[] data, String password) throws IOException {
        return new PdfDocument(Loader.loadPDF(data, password == null ? "" : password));
    }

    public int getPageCount(PdfDocument doc) {
        return doc.document.getNumberOfPages();
    }

    public long openPage(PdfDocument doc, int pageIndex) {
        // Unlike pdfium-android, which returns a native page pointer, this only checks that the
        // index exists and returns the index itself.
        doc.document.getPage(pageIndex);
        return pageIndex;
    }

    /** The page's size in pixels at the screen's density, as pdfium gives it. */
    public Size getPageSize(PdfDocument doc, int index) {
        PDRectangle box = box(doc, index);
        return new Size(Math.round(box.getWidth() * dpi / 72), Math.round(box.getHeight() * dpi / 72));
    }

    /** Draws the page, scaled to sizeX by sizeY and moved by startX, startY, into the bitmap. */
    public void renderPageBitmap(PdfDocument doc, Bitmap bitmap, int pageIndex, int startX, int startY, int sizeX,
                                 int sizeY, boolean renderAnnot) {
        // renderAnnot is not read here, unlike pdfium-android, which draws annotations only when
        // it is true.
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setBackground(Color.WHITE);
        graphics.clearRect(0, 0, width, height);
        graphics.translate(startX, startY);
        PDRectangle box = box(doc, pageIndex);
        try {
            doc.renderer.renderPageToGraphics(pageIndex, graphics, sizeX / box.getWidth(), sizeY / box.getHeight());
        } catch (IOException e) {
            e.printStackTrace();
        }
        graphics.dispose();
        bitmap.setPixels(image.getRGB(0, 0, width, height, null, 0, width), 0, width, 0, 0, width, height);
    }

    public void closeDocument(PdfDocument doc) {
        try {
            doc.document.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public PdfDocument.Meta getDocumentMeta(PdfDocument doc) {
        PDDocumentInformation info = doc.document.getDocumentInformation();
        PdfDocument.Meta meta = new PdfDocument.Meta();
        meta.title = info.getTitle();
        meta.author = info.getAuthor();
        meta.subject = info.getSubject();
        meta.keywords = info.getKeywords();
        meta.creator = info.getCreator();
        meta.producer = info.getProducer();
        meta.creationDate = info.getCOSObject().getString("CreationDate");
        meta.modDate = info.getCOSObject().getString("ModDate");
        return meta;
    }

    public List<PdfDocument.Bookmark> getTableOfContents(PdfDocument doc) {
        List<PdfDocument.Bookmark> bookmarks = new ArrayList<>();
        PDDocumentOutline outline = doc.document.getDocumentCatalog().getDocumentOutline();
        if (outline != null) {
            addBookmarks(doc, outline.children(), bookmarks);
        }
        return bookmarks;
    }

    private void addBookmarks(PdfDocument doc, Iterable<PDOutlineItem> items, List<PdfDocument.Bookmark> out) {
        for (PDOutlineItem item : items) {
            PdfDocument.Bookmark bookmark = new PdfDocument.Bookmark();
            bookmark.title = item.getTitle();
            try {
                bookmark.pageIdx = doc.document.getPages().indexOf(item.findDestinationPage(doc.document));
            } catch (IOException e) {
                bookmark.pageIdx = -1;
            }
            addBookmarks(doc, item.children(), bookmark.getChildren());
            out.add(bookmark);
        }
    }

    /** The page's links: bounds in page coordinates (left, top, right, bottom), target page or URI. */
    public List<PdfDocument.Link> getPageLinks(PdfDocument doc, int pageIndex) {
        List<PdfDocument.Link> links = new ArrayList<>();
        try {
            for (PDAnnotation annotation : doc.document.getPage(pageIndex).getAnnotations()) {
                if (!(annotation instanceof PDAnnotationLink)) {
                    continue;
                }
                PDAnnotationLink link = (PDAnnotationLink) annotation;
                PDAction action = link.getAction();
                PDDestination destination = link.getDestination();
                if (destination == null && action instanceof PDActionGoTo) {
                    destination = ((PDActionGoTo) action).getDestination();
                }
                if (destination instanceof PDNamedDestination) {
                    destination = doc.document.getDocumentCatalog().findNamedDestinationPage((PDNamedDestination) destination);
                }
                Integer page = destination instanceof PDPageDestination ? ((PDPageDestination) destination).retrievePageNumber() : null;
                PDRectangle rect = link.getRectangle();
                links.add(new PdfDocument.Link(new RectF(rect.getLowerLeftX(), rect.getUpperRightY(), rect.getUpperRightX(),
                        rect.getLowerLeftY()), page != null && page < 0 ? null : page,
                        action instanceof PDActionURI ? ((PDActionURI) action).getURI() : null));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return links;
    }

    /** Maps a rectangle in page coordinates to the page drawn at startX, startY with the size sizeX by sizeY. */
    public RectF mapRectToDevice(PdfDocument doc, int pageIndex, int startX, int startY, int sizeX, int sizeY,
                                 int rotate, RectF coords) {
        // rotate is not read here, unlike pdfium-android, which applies the rotation when it maps
        // the rectangle.
        PDRectangle box = box(doc, pageIndex);
        float scaleX = sizeX / box.getWidth();
        float scaleY = sizeY / box.getHeight();
        return new RectF(startX + Math.round((coords.left - box.getLowerLeftX()) * scaleX),
                startY + Math.round((box.getUpperRightY() - coords.top) * scaleY),
                startX + Math.round((coords.right - box.getLowerLeftX()) * scaleX),
                startY + Math.round((box.getUpperRightY() - coords.bottom) * scaleY));
    }

    /** The page's crop box, in points. */
    private static PDRectangle box(PdfDocument doc, int pageIndex) {
        return doc.document.getPage(pageIndex).getCropBox();
    }
}
