/*
 * Triggers downloads through the page bridge against files served by TestSupport, and checks image
 * batches saved to the gallery, files saved into Download and names that would leave that folder.
 * It also checks HttpDownloader's result codes, sharing through FileProvider and the update check.
 * The work runs off the main thread, so tests poll with waitFor until a toast, file, dialog or
 * started activity shows up. The update server property is read at class load and put back after
 * each test, because some tests point it at TestSupport.
 */
package com.lorlenix.yijingjing;

import static com.lorlenix.yijingjing.TestSupport.bridge;
import static com.lorlenix.yijingjing.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import androidx.core.content.FileProvider;

import com.lorlenix.yijingjing.util.HttpDownloader;
import com.lorlenix.yijingjing.util.UpdateApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * Read once when the class loads, before any test changes it.
     */
    private static final String SERVER = System.getProperty("yjj.update.server");

    @Before
    public void forgetFileProviderRoots() {
        // FileProvider keeps its roots in a static cache, which outlives each test's own data folder
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
    }

    @After
    public void restoreUpdateServer() {
        System.setProperty("yjj.update.server", SERVER);
    }

    private static MainActivity main() {
        // Grants camera, storage, Bluetooth and location permissions before the activity is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void waitForToast(String text) throws Exception {
        // Polls until the latest toast has exactly this text.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void pageImagesAreSavedToGallery() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // All three names serve the same 4x4 PNG bytes.
        TestSupport.FILES.put("/img/a.png", png.toByteArray());
        TestSupport.FILES.put("/img/b.png", png.toByteArray());
        TestSupport.FILES.put("/img/c.png", png.toByteArray());
        MainActivity activity = main();
        // Folder URL, then $, then three names joined by ~, so three downloads run.
        bridge(activity).downImage(TestSupport.url("/img") + "$a.png~b.png~c.png");
        // The summary toast gives total 3, failed 0, succeeded 3.
        waitForToast("共下载！3个：\n失败：0个， 成功：3个");
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        // Each saved image is inserted into MediaStore under DCIM/易金晶 with its own file name, in
        // request order.
        assertEquals(Arrays.asList("a.png", "b.png", "c.png"), resolver.getInsertStatements().stream()
                .map(s -> s.getContentValues())
                .filter(v -> "DCIM/易金晶".equals(v.getAsString(MediaStore.Images.Media.RELATIVE_PATH)))
                .map(v -> v.getAsString(MediaStore.Images.Media.DISPLAY_NAME))
                .collect(Collectors.toList()));

        // an image that cannot be fetched counts as failed, and the batch still ends
        bridge(activity).downImage(TestSupport.url("/img") + "$a.png~none.png");
        waitForToast("共下载！2个：\n失败：1个， 成功：1个");
        // The main progress bar is hidden again once the batch ends.
        assertEquals(View.GONE, activity.findViewById(R.id.pb).getVisibility());
        LandActivity land = Robolectric.buildActivity(LandActivity.class,
                new Intent().putExtra("url", "http://portal.example:810/land")).setup().get();
        // LandActivity reports the same way with its own landpb bar, and a failing first name does
        // not stop the other two.
        bridge(land).downImage(TestSupport.url("/img") + "$none.png~b.png~c.png");
        waitForToast("共下载！3个：\n失败：1个， 成功：2个");
        assertEquals(View.GONE, land.findViewById(R.id.landpb).getVisibility());
    }

    @Test
    public void pageFileIsDownloadedIntoDownloadFolder() throws Exception {
        TestSupport.FILES.put("/files/r.xlsx", "report".getBytes(StandardCharsets.UTF_8));
        bridge(main()).downFile(TestSupport.url("/files/r.xlsx") + "$r.xlsx");
        File file = new File(Environment.getExternalStorageDirectory(), "Download/r.xlsx");
        // 6 is the byte length of "report", so waiting on the length waits for the whole body.
        waitFor(() -> file.length() == 6);
        assertEquals("report", Files.readString(file.toPath()));
    }

    @Test
    public void fileNameLeavingFolderOrFailedDownloadIsRefused() throws Exception {
        MainActivity activity = main();
        // ../x would land directly in the external storage root, which the check below confirms
        // stays absent.
        bridge(activity).downFile(TestSupport.url("/files/r.xlsx") + "$../x");
        // The refusal is shown after only idling the main looper, with no wait for a download.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("文件下载失败！", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "x").exists());

        // Cleared so the next waitForToast cannot match the earlier failure toast.
        ShadowToast.reset();
        bridge(activity).downFile(TestSupport.url("/files/missing.xlsx") + "$m.xlsx");
        waitForToast("文件下载失败！");
    }

    @Test
    public void downloadResultCodes() throws Exception {
        // The trailing slash matters because the folder path and file name are handled separately.
        String dir = Environment.getExternalStorageDirectory() + "/codes/";
        TestSupport.FILES.put("/files/new.txt", "new".getBytes(StandardCharsets.UTF_8));
        Files.createDirectories(new File(dir).toPath());
        // 16 characters of older content, longer than the 3-byte download.
        Files.writeString(new File(dir, "a.txt").toPath(), "older and longer");
        HttpDownloader downloader = new HttpDownloader();
        // Result 0, and the file holds only "new", so the old content was truncated, not
        // overwritten in part.
        assertEquals(0, downloader.downloadFiles(TestSupport.url("/files/new.txt"), dir, "a.txt"));
        assertEquals("new", Files.readString(new File(dir, "a.txt").toPath()));
        // A 404 and a malformed URL both give -1.
        assertEquals(-1, downloader.downloadFiles(TestSupport.url("/files/none.txt"), dir, "b.txt"));
        assertEquals(-1, downloader.downloadFiles("not a url", dir, "c.txt"));
    }

    @Test
    public void pageFileIsSharedToWechat() throws Exception {
        TestSupport.FILES.put("/files/doc.pdf", "pdf".getBytes(StandardCharsets.UTF_8));
        MainActivity activity = main();
        bridge(activity).shareFile(TestSupport.url("/files/doc.pdf") + "$doc.pdf");
        // Sharing first downloads off the main thread, so the test polls for the started activity.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.tencent.mm", share.getComponent().getPackageName());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shareDoc path in the URI maps to the shareDoc folder in the cache directory, where
        // the downloaded copy is checked below.
        assertEquals("content://com.lorlenix.yijingjing.fileprovider/shareDoc/doc.pdf", uri.toString());
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("pdf", Files.readString(new File(activity.getCacheDir(), "shareDoc/doc.pdf").toPath()));

        bridge(activity).shareFile(TestSupport.url("/files/none.pdf") + "$none.pdf");
        // A file that cannot be fetched ends in a failure toast instead of a share.
        waitForToast("分享失败！");
    }

    @Test
    public void newerVersionIsOfferedAndItsApkInstalled() throws Exception {
        // Set before the activity is built, because MainActivity checks for a newer version as it
        // starts, which the dialog wait depends on.
        System.setProperty("yjj.update.server", TestSupport.url("/down/"));
        TestSupport.FILES.put("/down/version.txt", "2.0\n".getBytes(StandardCharsets.UTF_8));
        MainActivity activity = main();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("版本升级", shadowOf(dialog).getTitle().toString());
        // The message shows the server version and then the installed one.
        assertEquals("易金晶最新版本：2.0\n现版本：1.0", shadowOf(dialog).getMessage().toString());

        byte[] apk = new byte[5000];
        TestSupport.FILES.put("/down/app.apk", apk);
        ProgressDialog pd = new ProgressDialog(activity);
        // Downloads 5000 bytes into sharePath, and the dialog's maximum and progress both end at
        // 5000.
        File file = UpdateApp.getFileFromServer(TestSupport.url("/down/app.apk"), pd, activity.sharePath + "updata.apk");
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        assertEquals(5000, pd.getMax());
        assertEquals(5000, pd.getProgress());
        // installApk opens the file through a FileProvider content URI with the package archive
        // MIME type.
        activity.installApk(file);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.lorlenix.yijingjing.fileprovider/shareDoc/updata.apk", install.getData().toString());
    }

    @Test
    public void sameVersionIsSaidOnlyWhenPageAsks() throws Exception {
        System.setProperty("yjj.update.server", TestSupport.url("/down/"));
        TestSupport.FILES.put("/down/version.txt", "1.0".getBytes(StandardCharsets.UTF_8));
        MainActivity activity = main();
        // latestVersion is set by the startup check; idling then flushes anything it posted, and
        // equal versions produce neither a dialog nor a toast.
        waitFor(() -> activity.latestVersion != null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(ShadowToast.getTextOfLatestToast());

        // Only an explicit check from the page reports that the app is up to date.
        bridge(activity).checkUpdate();
        waitForToast("已是最新版本。");
    }
}
