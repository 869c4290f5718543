/*
 * Prints a two-page PDF served by TestSupport from MainActivity, LandActivity and
 * PdfPreviewActivity; the saved printer name picks which printer library is used. Each library
 * keeps a static SENT list of the commands it was given, which setUp clears, and tests compare
 * these lists with expected runs of connect, page setup, bitmap, feed and disconnect. Printing
 * runs off the UI thread, so tests wait with waitFor for a command or for the progress bar to
 * hide. Printer setup through BluetoothActivity, error toasts, the busy state, preview paging and
 * ImageSplitter are covered too.
 */
package com.lorlenix.yijingjing;

import static com.lorlenix.yijingjing.TestSupport.bridge;
import static com.lorlenix.yijingjing.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.dascom.print.Transmission.Pipe;
import com.lorlenix.yijingjing.util.ImagePiece;
import com.lorlenix.yijingjing.util.ImageSplitter;
import com.zqprintersdk.ZQPrinterSDK;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import zpCPCLSDK.zpCPCLSDK.zp_cpcl_BluetoothPrinter;

@RunWith(RobolectricTestRunner.class)
public class PrintTest {

    private static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * Command list of the library used for names starting CC3, CC4 and HDT in these tests.
     */
    private static final List<String> CPCL = zp_cpcl_BluetoothPrinter.SENT;

    @Before
    public void setUp() throws Exception {
        // The lists are static and shared by all tests, so each test starts from empty ones.
        CPCL.clear();
        ZQPrinterSDK.SENT.clear();
        Pipe.SENT.clear();
        // two pages: 1606 and 1350 px wide once rendered at 2.7 times
        TestSupport.FILES.put("/report.pdf", TestSupport.pdf(595, 500));
    }

    /**
     * A null oldname saves no printer, so the print request ends at the set-up dialog.
     */
    private MainActivity printFromMain(String oldname, String address) throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        if (oldname != null) {
            TestSupport.storePrinter(activity, oldname, address);
        }
        bridge(activity).printPdf(TestSupport.url("/report.pdf"));
        return activity;
    }

    private static void waitForToast(String text) throws Exception {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Counts commands by prefix, so "bitmap 825x292" matches only strips of that exact size.
     */
    private static long count(List<String> sent, String prefix) {
        return sent.stream().filter(s -> s.startsWith(prefix)).count();
    }

    @Test
    public void printerSetupFromDialogIsUsedByNextPrint() throws Exception {
        MainActivity main = printFromMain(null, null);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("请先设置打印机", shadowOf(dialog).getMessage().toString());
        // The positive button starts BluetoothActivity, whose intent is reused below to build it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent setup = shadowOf(main).getNextStartedActivity();
        assertEquals(BluetoothActivity.class.getName(), setup.getComponent().getClassName());

        BluetoothDevice device = ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:FF");
        shadowOf(device).setName("CC3-58");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Bluetooth on and exactly one bonded device, so the list has a single row.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
        BluetoothActivity bluetooth = Robolectric.buildActivity(BluetoothActivity.class, setup).setup().get();
        ListView list = bluetooth.findViewById(R.id.deviceList);
        assertEquals("CC3-58\nAA:BB:CC:DD:EE:FF", list.getAdapter().getItem(0));
        // Tapping row 0 saves that device as printer and closes the screen.
        shadowOf(list).performItemClick(0);
        assertTrue(bluetooth.isFinishing());

        bridge(main).printPdf(TestSupport.url("/report.pdf"));
        waitFor(() -> CPCL.contains("disconnect"));
        // The next print connects to the address chosen in setup; index 1 holds the page setup and
        // index 2 the first strip.
        assertEquals("connect AA:BB:CC:DD:EE:FF", CPCL.get(0));
        // CC3 prints 600 px wide
        assertEquals("bitmap 600x283", CPCL.get(2));
    }

    @Test
    public void printerSetupSaysWhenBluetoothIsOff() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Robolectric.buildActivity(BluetoothActivity.class).setup();
        // With Bluetooth off, setup only shows this toast.
        assertEquals("蓝牙未打开，请先打开蓝牙！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mainActivityPrintsEveryPageOnCpclPrinter() throws Exception {
        MainActivity activity = printFromMain("CC4-80", ADDRESS);
        ProgressBar progress = activity.findViewById(R.id.pb);
        waitFor(() -> CPCL.contains("disconnect") && progress.getVisibility() == View.GONE);
        assertEquals("connect " + ADDRESS, CPCL.get(0));
        // page 1: 825x1168 cut into four strips; page 2: 825x1389 into five
        assertEquals(Arrays.asList("pageSetup 825x292", "bitmap 825x292", "print"), CPCL.subList(1, 4));
        // Only strips before the first feed are counted, so all four 292-high strips belong to
        // page 1: 4 times 292 is 1168.
        assertEquals(4, count(CPCL.subList(0, CPCL.indexOf("feed")), "bitmap 825x292"));
        // 1389 split five ways gives 277 with 4 pixels left over.
        assertEquals(5, count(CPCL, "bitmap 825x277"));
        // One feed per page.
        assertEquals(2, count(CPCL, "feed"));
        assertEquals("disconnect", CPCL.get(CPCL.size() - 1));
    }

    @Test
    public void hdtPrinterGetsNarrowStrips() throws Exception {
        printFromMain("HDT334-1", ADDRESS);
        waitFor(() -> CPCL.contains("disconnect"));
        // Narrower strips: 1168 into 10 of 116 and 1389 into 12 of 115, the remainders dropped.
        assertEquals(10, count(CPCL, "bitmap 825x116"));
        assertEquals(12, count(CPCL, "bitmap 825x115"));
    }

    @Test
    public void dascomPrinterGetsEachPageAndFormFeed() throws Exception {
        printFromMain("DS-1870", ADDRESS);
        waitFor(() -> Pipe.SENT.contains("close"));
        // One open and page length, then each whole page as one bitmap followed by a form feed,
        // then close.
        assertEquals(Arrays.asList("open " + ADDRESS, "pageLen 995", "bitmap 1711x2422", "formFeed",
                "bitmap 1455x2450", "formFeed", "close"), Pipe.SENT);
    }

    @Test
    public void printErrorsAreShown() throws Exception {
        // An unusable address ends in the connection failure toast.
        printFromMain("CC4-80", "not-an-address");
        waitForToast("打印机连接失败！");

        // An unsupported printer name gets the not-set toast and nothing reaches the CC printer
        // library.
        MainActivity activity = printFromMain("XP-58", ADDRESS);
        waitForToast("打印机没有设置!\n或者不支持此蓝牙打印机。");
        assertTrue(CPCL.isEmpty());

        // a report that cannot be downloaded or opened is not printed, nor is the one before it
        TestSupport.storePrinter(activity, "CC4-80", ADDRESS);
        printBadReports(bridge(activity));
        // Both bad reports leave only a connect and a disconnect, with no page in between.
        assertEquals(Arrays.asList("connect " + ADDRESS, "disconnect"), CPCL);
    }

    /**
     * A missing file gives the download error toast, and served bytes that are not a PDF give the
     * open error toast.
     */
    private static void printBadReports(JavaScriptinterface bridge) throws Exception {
        bridge.printPdf(TestSupport.url("/missing.pdf"));
        waitForToast("报表文件下载出错");
        TestSupport.FILES.put("/bad.pdf", "not a pdf".getBytes(StandardCharsets.UTF_8));
        bridge.printPdf(TestSupport.url("/bad.pdf"));
        waitForToast("报表文件打开出错");
    }

    @Test
    public void mainActivityIsBusyWhilePrinting() throws Exception {
        MainActivity activity = printFromMain("CC4-80", ADDRESS);
        // Once page 1 has been fed, page 2 is still printing, so a new bridge request gets the
        // busy toast and the print still runs to its disconnect.
        waitFor(() -> CPCL.contains("feed"));
        bridge(activity).setOrientation(0);
        waitForToast("打印机忙，请稍后再试！");
        waitFor(() -> CPCL.contains("disconnect"));
    }

    private LandActivity startLand() {
        Intent intent = new Intent().putExtra("url", "http://portal.example:810/land");
        return Robolectric.buildActivity(LandActivity.class, intent).setup().get();
    }

    @Test
    public void landActivityPrintsOnZqPrinter() throws Exception {
        LandActivity activity = startLand();
        TestSupport.storePrinter(activity, "AB-341M", ADDRESS);
        bridge(activity).printPdf(TestSupport.url("/report.pdf"));
        waitFor(() -> ZQPrinterSDK.SENT.contains("feed 3"));
        // The AB printer is given align 0 before each page, scaled to 600 wide, and feed 3 after
        // the last page.
        assertEquals(Arrays.asList("connect " + ADDRESS, "align 0", "bitmap 600x849", "align 0", "bitmap 600x1010", "feed 3"),
                ZQPrinterSDK.SENT);

        ZQPrinterSDK.SENT.clear();
        printBadReports(bridge(activity));
        assertEquals(Arrays.asList("connect " + ADDRESS, "disconnect"), ZQPrinterSDK.SENT);
    }

    @Test
    public void landActivityCanPrintAgainAfterFailedConnection() throws Exception {
        LandActivity activity = startLand();
        // A failed connection must not block the activity: after the right address is saved, the
        // same bridge prints fully.
        TestSupport.storePrinter(activity, "DS-1870", "not-an-address");
        JavaScriptinterface bridge = bridge(activity);
        bridge.printPdf(TestSupport.url("/report.pdf"));
        waitForToast("打印机连接失败！");

        TestSupport.storePrinter(activity, "DS-1870", ADDRESS);
        bridge.printPdf(TestSupport.url("/report.pdf"));
        waitFor(() -> Pipe.SENT.contains("close"));
    }

    /**
     * Waits until the preview's progress bar hides, meaning the PDF has been loaded and shown.
     */
    private PdfPreviewActivity preview(String path, int page) throws Exception {
        Intent intent = new Intent().putExtra("PDFUrl", TestSupport.url(path)).putExtra("Pages", page);
        PdfPreviewActivity activity = Robolectric.buildActivity(PdfPreviewActivity.class, intent).setup().get();
        waitFor(() -> activity.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return activity;
    }

    /**
     * Width of the shown bitmap identifies the page: 1606 for the first and 1350 for the second.
     */
    private static int shownWidth(PdfPreviewActivity activity) {
        ImageView image = activity.findViewById(R.id.imageView);
        return ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void previewShowsGivenPageAndMovesThroughPages() throws Exception {
        PdfPreviewActivity activity = preview("/report.pdf", 1);
        Button prv = activity.findViewById(R.id.prvBtn);
        Button next = activity.findViewById(R.id.nextBtn);
        // Pages counts from 0, so 1 opens the second and last page, where only the previous button
        // works.
        assertEquals(1350, shownWidth(activity));
        assertTrue(prv.isEnabled());
        assertFalse(next.isEnabled());

        prv.performClick();
        assertEquals(1606, shownWidth(activity));
        assertFalse(prv.isEnabled());
        assertTrue(next.isEnabled());

        next.performClick();
        assertEquals(1350, shownWidth(activity));
        assertFalse(next.isEnabled());
    }

    @Test
    public void previewPrintsShownPageOrEveryPage() throws Exception {
        PdfPreviewActivity activity = preview("/report.pdf", 0);
        View progress = activity.findViewById(R.id.progressBar);
        TestSupport.storePrinter(activity, "CC4-80", ADDRESS);
        activity.findViewById(R.id.PrintBtn).performClick();
        // Idling the main looper shows the progress bar while the printer is still being worked.
        shadowOf(Looper.getMainLooper()).idle();
        // the printer is worked off the UI thread, which shows the progress meanwhile
        assertEquals(View.VISIBLE, progress.getVisibility());
        waitFor(() -> progress.getVisibility() == View.GONE);
        // The shown first page, 1168 high, goes out as two strips of 584.
        List<String> strip = Arrays.asList("pageSetup 825x584", "bitmap 825x584", "print");
        assertEquals("connect " + ADDRESS, CPCL.get(0));
        assertEquals(strip, CPCL.subList(1, 4));
        assertEquals(strip, CPCL.subList(4, 7));
        assertEquals("disconnect", CPCL.get(7));

        CPCL.clear();
        activity.findViewById(R.id.allPrintBtn).performClick();
        waitFor(() -> progress.getVisibility() == View.GONE && CPCL.contains("disconnect"));
        assertEquals(2, count(CPCL, "bitmap 825x584"));
        // Printing every page sends two strips of 584 for page 1 and three of 463 for page 2,
        // since 1389 divided by 3 is 463.
        assertEquals(3, count(CPCL, "bitmap 825x463"));
        // The stext view is hidden once printing of every page ends.
        assertEquals(View.GONE, activity.findViewById(R.id.stext).getVisibility());

        TestSupport.storePrinter(activity, "AB-341M", ADDRESS);
        activity.findViewById(R.id.PrintBtn).performClick();
        waitFor(() -> ZQPrinterSDK.SENT.contains("align 1") && progress.getVisibility() == View.GONE);
        List<String> sent = ZQPrinterSDK.SENT;
        // From the preview the AB printer gets align 1, the page in two strips and a disconnect.
        assertEquals(Arrays.asList("align 1", "bitmap 825x583", "bitmap 825x583", "disconnect"),
                sent.subList(sent.indexOf("align 1"), sent.size()));
    }

    @Test
    public void previewPrintsEveryPreviewedPageOnDascom() throws Exception {
        PdfPreviewActivity activity = preview("/report.pdf", 0);
        TestSupport.storePrinter(activity, "DS-1870", ADDRESS);
        activity.findViewById(R.id.allPrintBtn).performClick();
        waitFor(() -> Pipe.SENT.contains("close"));
        // Each of the two pages is followed by its own form feed.
        assertEquals(2, count(Pipe.SENT, "formFeed"));
    }

    @Test
    public void previewReturnsResultZero() throws Exception {
        PdfPreviewActivity activity = preview("/report.pdf", 0);
        activity.findViewById(R.id.retBtn).performClick();
        assertTrue(activity.isFinishing());
        // The return button finishes with result code 0.
        assertEquals(0, shadowOf(activity).getResultCode());
    }

    @Test
    public void previewDownloadFailureDisablesPrinting() throws Exception {
        TestSupport.FILES.put("/bad.pdf", "not a pdf".getBytes(StandardCharsets.UTF_8));
        // A missing file and an unparsable one both show the download error and disable both print
        // buttons.
        for (String path : Arrays.asList("/missing.pdf", "/bad.pdf")) {
            ShadowToast.reset();
            PdfPreviewActivity activity = preview(path, 0);
            assertEquals("报表文件下载出错", ShadowToast.getTextOfLatestToast());
            assertFalse(activity.findViewById(R.id.PrintBtn).isEnabled());
            assertFalse(activity.findViewById(R.id.allPrintBtn).isEnabled());
        }
    }

    @Test
    public void splitCutsEqualPiecesTopToBottom() {
        // 100x250 in 2 columns and 3 rows gives 50x83 pieces; the green pixel at (50, 83) starts
        // piece 3 (row 1, column 1) and the blue one at (0, 166) starts piece 4 (row 2, column 0).
        Bitmap bitmap = Bitmap.createBitmap(100, 250, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        bitmap.setPixel(50, 83, Color.GREEN);
        bitmap.setPixel(0, 166, Color.BLUE);
        List<ImagePiece> pieces = ImageSplitter.split(bitmap, 2, 3);
        assertEquals(6, pieces.size());
        for (ImagePiece piece : pieces) {
            assertEquals(50, piece.bitmap.getWidth());
            assertEquals(83, piece.bitmap.getHeight());
        }
        assertEquals(Color.RED, pieces.get(0).bitmap.getPixel(0, 0));
        assertEquals(Color.GREEN, pieces.get(3).bitmap.getPixel(0, 0));
        assertEquals(Color.BLUE, pieces.get(4).bitmap.getPixel(0, 0));
    }
}
