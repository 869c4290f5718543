/*
 * Drives MainActivity and LandActivity under Robolectric through the page bridge and each
 * WebView's chrome client. It checks orientation requests, closing with a result, starting the
 * landscape and PDF preview screens, file choosing, the back key and the offline page. The
 * bridge's requests wait in the main looper's queue, so tests idle it before checking an effect,
 * except where the bridge starts an activity directly.
 */
package com.lorlenix.yijingjing;

import static com.lorlenix.yijingjing.TestSupport.bridge;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    /**
     * Runs every message waiting on the main looper, which is where the bridge's posted requests
     * sit until then.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static LandActivity land() {
        Intent intent = new Intent().putExtra("url", "http://portal.example:810/land");
        return Robolectric.buildActivity(LandActivity.class, intent).setup().get();
    }

    private static ShadowWebView web(Activity activity) {
        // The two activities host their WebView under different view ids.
        WebView web = activity.findViewById(activity instanceof MainActivity ? R.id.dianTouWebView : R.id.landWebView);
        return shadowOf(web);
    }

    @Test
    public void pageSetsOrientation() {
        MainActivity main = main();
        bridge(main).setOrientation(0);
        idle();
        // Code 0 gives landscape and 1 gives portrait, in either activity.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
        bridge(main).setOrientation(1);
        idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());

        LandActivity land = land();
        // LandActivity is already landscape before the page asks for anything.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, land.getRequestedOrientation());
        bridge(land).setOrientation(1);
        idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, land.getRequestedOrientation());
    }

    @Test
    public void pageClosesLandWithItsData() {
        LandActivity land = land();
        bridge(land).closeWindow();
        idle();
        assertTrue(land.isFinishing());
        ShadowActivity shadow = shadowOf(land);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // Closing the landscape window hands back RESULT_OK with the fixed key1 text.
        assertEquals("这是子窗口的返回数据.", shadow.getResultIntent().getStringExtra("key1"));
    }

    @Test
    public void pageOpensLandAndPdfPreview() {
        MainActivity main = main();
        bridge(main).openLand("http://portal.example:810/land");
        // No idle is needed: openLand and pdfPreview start their activities without going through
        // the handler.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(LandActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("http://portal.example:810/land", intent.getStringExtra("url"));

        bridge(main).pdfPreview("http://portal.example:810/r.pdf", 1);
        intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PdfPreviewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("http://portal.example:810/r.pdf", intent.getStringExtra("PDFUrl"));
        // The -1 default proves the page number was really put into the intent.
        assertEquals(1, intent.getIntExtra("Pages", -1));
    }

    /**
     * Opens the file chooser through the chrome client, answers the started chooser with the given
     * result and returns what the page's callback got. chosen starts as an array holding
     * Uri.EMPTY, so a callback that never fires differs from one that was given null.
     */
    private static Uri[][] chooseFile(Activity activity, int resultCode, Intent data) {
        Uri[][] chosen = {{Uri.EMPTY}};
        ValueCallback<Uri[]> callback = uris -> chosen[0] = uris;
        WebView view = activity.findViewById(activity instanceof MainActivity ? R.id.dianTouWebView : R.id.landWebView);
        // The file chooser params are null here.
        web(activity).getWebChromeClient().onShowFileChooser(view, callback, null);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        shadowOf(activity).receiveResult(chooser.intent, resultCode, data);
        return chosen;
    }

    @Test
    public void pageGetsPickedImage() {
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // A picked image comes back to the page as a one-element array holding the data URI.
        assertArrayEquals(new Uri[]{picked}, chooseFile(main(), Activity.RESULT_OK, new Intent().setData(picked))[0]);
    }

    @Test
    public void cancelledPickGivesNullAndCameraFileIsOnExternalStorage() {
        // A cancelled pick hands the page null, not an empty array.
        assertNull(chooseFile(land(), Activity.RESULT_CANCELED, null)[0]);
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The last broadcast's data is the camera photo file, which must lie under Pictures in
        // external storage with an IMG_ prefix.
        String cameraFile = broadcasts.get(broadcasts.size() - 1).getData().getPath();
        assertTrue(cameraFile, cameraFile.startsWith(Environment.getExternalStorageDirectory() + "/Pictures/IMG_"));
    }

    @Test
    public void backKeyAsksPageThenWarnsBeforeExit() {
        MainActivity main = main();
        // The back key is consumed and asks the page by evaluating back(); the page's answer "0"
        // leads to the exit warning toast.
        assertTrue(main.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertEquals("javascript: back()", web(main).getLastEvaluatedJavascript());
        web(main).getLastEvaluatedJavascriptCallback().onReceiveValue("0");
        assertEquals("再按一次退出系统", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void errorTitleLoadsOfflinePage() throws Exception {
        MainActivity main = main();
        // Either error title, 网页无法打开 here and System Error below, makes the activity load the
        // bundled offline page.
        web(main).getWebChromeClient().onReceivedTitle(main.findViewById(R.id.dianTouWebView), "网页无法打开");
        assertEquals("file:///android_asset/index.html", web(main).getLastLoadedUrl());
        // open throws when the asset is missing, so this proves index.html is in the app's assets.
        main.getAssets().open("index.html").close();

        LandActivity land = land();
        web(land).getWebChromeClient().onReceivedTitle(land.findViewById(R.id.landWebView), "System Error");
        assertEquals("file:///android_asset/index.html", web(land).getLastLoadedUrl());
    }
}
