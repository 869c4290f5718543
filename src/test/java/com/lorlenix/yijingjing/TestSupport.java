package com.lorlenix.yijingjing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;

import com.lorlenix.yijingjing.Sql.DatabaseHelper;
import com.sun.net.httpserver.HttpServer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

/** A file server on this machine, test files, and waiting for the activities' threads. */
final class TestSupport {

    /**
     * Tests write this map while the server's thread reads it; keys are request paths such as
     * "/a.pdf".
     */
    static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();
    private static HttpServer server;

    /** The bridge object that the page of MainActivity or LandActivity calls. */
    static JavaScriptinterface bridge(Activity activity) {
        // Any activity other than MainActivity is taken to hold landWebView.
        WebView web = activity.findViewById(activity instanceof MainActivity ? R.id.dianTouWebView : R.id.landWebView);
        return (JavaScriptinterface) shadowOf(web).getJavascriptInterface("lorlenixApp");
    }

    /** Address of a path on the test server; paths not in FILES answer 404. */
    static String url(String path) throws IOException {
        if (server == null) {
            // Port 0 lets the system pick a free port; the server is created once and reused by
            // later calls.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                // The path leaves out the query, so "/a.pdf?x=1" is served from the key "/a.pdf".
                byte[] body = FILES.get(exchange.getRequestURI().getPath());
                // A length of -1 sends no body.
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null) {
                    exchange.getResponseBody().write(body);
                }
                exchange.close();
            });
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** A PDF of portrait pages 842 points high with the given widths, each half covered in black. */
    static byte[] pdf(float... widths) throws IOException {
        try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (float width : widths) {
                PDPage page = new PDPage(new PDRectangle(width, 842));
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    // This fills the lower half, since PDF y runs up from the bottom: pdf(595)
                    // gives a 595 by 842 page that is black below y 421.
                    content.addRect(0, 0, width, 421);
                    content.fill();
                }
            }
            document.save(out);
            return out.toByteArray();
        }
    }

    static void storePrinter(Context context, String oldname, String address) {
        // This always writes id 1, with oldname given as both oldname and name.
        new DatabaseHelper(context, "YjjDb").getWritableDatabase().execSQL(
                "replace into printInfo(id, oldname, address, name) values(1, ?, ?, ?)",
                new Object[]{oldname, address, oldname});
    }

    /** Runs the main looper until done holds, for at most 30 s. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 600 passes of 50 ms make the 30 s; idling runs what other threads posted to the main
        // looper.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
