/*
 * Robolectric tests that start each web and PDF-preview activity in full and check the result: the
 * address each WebView loads, the script bridge it exposes as lorlenixApp, and the preview's
 * buttons and Bluetooth state. Both web activities share one link check, which calls their
 * WebViewClient directly and reads the resulting page load or browser intent.
 */
package com.lorlenix.yijingjing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void mainActivityLoadsPortalWithBridge() {
        // setup() runs create, start and resume, so the toast asserted below must have been shown
        // by the time the activity has resumed.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView web = shadowOf((WebView) activity.findViewById(R.id.dianTouWebView));
        assertEquals("http://app.example:810/", web.getLastLoadedUrl());
        assertTrue(web.getJavascriptInterface("lorlenixApp") instanceof JavaScriptinterface);
        assertEquals("您没有授权该权限，请在设置中打开授权,否则本系统无法提供所有的服务。", ShadowToast.getTextOfLatestToast());
        // The own-site link is another path on the portal's host and port, so the client is
        // expected to keep it in the WebView.
        linkToOtherSiteOpensInBrowser(activity, activity.findViewById(R.id.dianTouWebView), "http://app.example:810/order");
    }

    /** A link to the page's own site loads in the page, which has the bridge; another site opens in the browser. */
    private static void linkToOtherSiteOpensInBrowser(Activity activity, WebView view, String ownSite) {
        ShadowWebView web = shadowOf(view);
        // The return value is not checked; the page load is seen only if the client calls loadUrl
        // itself, as that is what getLastLoadedUrl records.
        web.getWebViewClient().shouldOverrideUrlLoading(view, ownSite);
        assertEquals(ownSite, web.getLastLoadedUrl());
        web.getWebViewClient().shouldOverrideUrlLoading(view, "https://other.example/pay");
        assertEquals(ownSite, web.getLastLoadedUrl());
        // getNextStartedActivity hands out the oldest queued intent, so this check fails if the
        // activity started any other activity before the link.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://other.example/pay", browser.getDataString());
    }

    @Test
    public void landActivityLoadsGivenUrl() {
        // The page address comes only from the url extra, and the activity is expected to load it
        // unchanged.
        Intent intent = new Intent().putExtra("url", "http://portal.example:810/land");
        LandActivity activity = Robolectric.buildActivity(LandActivity.class, intent).setup().get();
        ShadowWebView web = shadowOf((WebView) activity.findViewById(R.id.landWebView));
        assertEquals("http://portal.example:810/land", web.getLastLoadedUrl());
        assertTrue(web.getJavascriptInterface("lorlenixApp") instanceof JavaScriptinterface);
        linkToOtherSiteOpensInBrowser(activity, activity.findViewById(R.id.landWebView), "http://portal.example:810/order");
    }

    @Test
    public void pdfPreviewFindsButtonsAndSwitchesBluetoothOn() throws Exception {
        // Bluetooth starts off, so the final assertion shows the activity switched it on while
        // starting.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // Nothing is stored under /none.pdf, so the test server answers 404; only the buttons and
        // Bluetooth are checked.
        Intent intent = new Intent().putExtra("PDFUrl", TestSupport.url("/none.pdf")).putExtra("Pages", 0);
        PdfPreviewActivity activity = Robolectric.buildActivity(PdfPreviewActivity.class, intent).setup().get();
        assertEquals("本页打印", ((Button) activity.findViewById(R.id.PrintBtn)).getText().toString());
        assertEquals("统一打印", ((Button) activity.findViewById(R.id.allPrintBtn)).getText().toString());
        assertNotNull(activity.findViewById(R.id.retBtn));
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }
}
