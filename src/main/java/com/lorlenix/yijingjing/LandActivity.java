/*
 * Shows a web page full screen in a WebView and carries out native jobs that the page requests.
 * These jobs are printing a downloaded PDF on a Bluetooth printer, saving downloaded images to the
 * gallery, downloading or sharing a file, answering HTML file inputs with a camera or gallery
 * pick, changing orientation and returning a result. The page reaches native code through a
 * JavaScriptinterface registered as "lorlenixApp", which is handed mHandler, so each request
 * arrives on the main thread as a Message whose what code selects the branch. Network and printer
 * work runs on worker threads, which post their outcome back to mHandler with codes 1, -1, -3, 3
 * or 6, so views are touched only on the main thread. Plain fields such as PrintUrl, fileNames,
 * downFileUrl and downFileName carry each request from the handler to its thread and hold only the
 * latest request of each kind.
 */
package com.lorlenix.yijingjing;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.PersistableBundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.dascom.print.PrintCommands.ESCP;
import com.dascom.print.Transmission.BluetoothPipe;
import com.dascom.print.Transmission.Pipe;
import com.lorlenix.yijingjing.Sql.DatabaseHelper;
import com.lorlenix.yijingjing.util.HttpDownloader;
import com.lorlenix.yijingjing.util.ImagePiece;
import com.lorlenix.yijingjing.util.ImageSplitter;
import com.lorlenix.yijingjing.util.ShareUtils;
import com.lorlenix.yijingjing.util.ToastUtils;
import com.lorlenix.yijingjing.util.UpdateApp;
import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.zqprintersdk.ZQPrinterSDK;

import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import zpCPCLSDK.zpCPCLSDK.zp_cpcl_BluetoothPrinter;

public class LandActivity extends AppCompatActivity {
    /**
     * Request code passed by takePhoto to startActivityForResult and matched in onActivityResult
     * to route the chooser result to the waiting upload callback.
     */
    private int REQUEST_CODE = 1234;
    /**
     * Set false only while the DS printer branch of Prints is running. The what == 0 branch of
     * mHandler refuses new print requests while it is false.
     */
    boolean printerIdle = true;
    protected String TAG = "LorleNix";
    /**
     * Replaced in onCreate by the "url" extra. Its host decides in shouldOverrideUrlLoading which
     * links stay inside the WebView.
     */
    private String webUrl="http://portal.example:810/";
    WebView mWebView;

    private String fileName;
    private String mFilePath;
    private Uri imageUri;
    ProgressBar mProgressBar;
    /**
     * Only one of these two callbacks is set for a given chooser: openFileChooser fills the
     * single-Uri one and onShowFileChooser fills the array one. Each is set back to null once it
     * has been answered.
     */
    private ValueCallback<Uri> mUploadCallbackBelow;
    private ValueCallback<Uri[]> mUploadCallbackAboveL;
    private String PrintUrl;

    /**
     * Time in milliseconds of the back press that last showed the "press again" toast. A second
     * press within 2000 ms of it exits.
     */
    private long firstTime = 0;
    /**
     * When errCount plus successCount equals fileCount, the image batch is known to be finished
     * and the summary toast is shown.
     */
    int errCount=0;  //错误数量
    int successCount=0;  //成功下载数量
    int fileCount=0;  //文件数量
    String imageFileUrl;
    String imageName;
    String iUrl;
    /**
     * Indexed by msg.arg1 of each -3 message, so the thread and the handler refer to the same
     * image by position.
     */
    String[] fileNames;
    String downFileUrl;
    String downFileName;  //接收下载文件的名字
    /**
     * Directory in the app cache where shared files and the downloaded update APK are written.
     */
    String  sharePath ;
    //升级程序用
    String  latestVersion; //最新版本号
    String  currentVersion; //原来版本号
    boolean ischkUp;//是否检测了版本升级
    /**
     * Download folder on external storage, holding print.pdf and files fetched by the what == 2
     * request.
     */
    String path; // 声明path
    /**
     * Kept between DS prints and created lazily. It is closed and set to null when status polling
     * ends or an IOException occurs, so the next print opens a new one.
     */
    Pipe pipe;
    zp_cpcl_BluetoothPrinter cpclPrinter;
    @SuppressLint("HandlerLeak")
    public Handler mHandler = new Handler() {
        @SuppressLint("HandlerLeak")
        @Override
        public void handleMessage(Message msg) {
            // Print request: msg.obj is the PDF URL. A print is refused while the DS branch is
            // busy, and then the configured printer is looked up in row id 1 of printInfo.
            if (msg.what == 0) {  //  打印PDF文件
                if (!printerIdle) {
                    ToastUtils.showLong(LandActivity.this, "打印机忙，请稍后重试！");
                    return;
                }
                SQLiteOpenHelper helper = new DatabaseHelper(LandActivity.this, "YjjDb");
                SQLiteDatabase db = helper.getReadableDatabase();
                //查询获得游标
                Cursor cursor = db.query("printInfo", new String[]{"id", "oldname", "address", "name"}, "id=?", new String[]{"1"}, null, null, null);
                //读取已设置的打印机名称
                String oldName="";
                // Keeps the value from the last matching row. If no row exists, oldName stays
                // empty, which leads to the setup dialog below.
                while (cursor.moveToNext()) {
                    oldName = cursor.getString(cursor.getColumnIndex("oldname"));
                }
                cursor.close();
                helper.close();
                // With no printer configured, the user is sent to BluetoothActivity and the
                // request is dropped without showing the progress bar.
                if (oldName == null || oldName.isEmpty()) {
                    new AlertDialog.Builder( LandActivity.this)
                            .setTitle("打印提示")
                            .setMessage("请先设置打印机")
                            .setIcon(R.mipmap.ic_launcher)
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    Intent intent = new Intent(LandActivity.this, BluetoothActivity.class);
                                    startActivity(intent);
                                }
                            }).create().show();
                    return;
                }
                // The bar shown here is hidden again by what 1 on success or what -1 on any error
                // posted through SendErrMsg.
                mProgressBar.setVisibility(View.VISIBLE);
                PrintUrl=(String)msg.obj;   //pdf下载地址
                new downloadPDFThread().start();  //都改为用子线程打印
            } else if (msg.what == 1) { //
                // Sent by downloadPDFThread after Prints returned true.
                mProgressBar.setVisibility(View.GONE);

            } else if (msg.what == -1) { //
                // Posted by SendErrMsg from any thread; msg.obj is the text to show.
                mProgressBar.setVisibility(View.GONE);
               String emsg = (String)msg.obj;
                ToastUtils.showLong(LandActivity.this, emsg);
            } else if (msg.what == -2) { // 下载图片
                mProgressBar.setVisibility(View.VISIBLE);
                String fileNameStr = (String)msg.obj;
                iUrl=fileNameStr.split("[$]")[0];
                fileNames=fileNameStr.split("[$]")[1].split("~");
                fileCount = fileNames.length;
                // Counters restart for every batch so that the completion test below counts only
                // this batch.
                errCount=0;
                 successCount=0;
                 new downloadImageThread().start(); //图片下载
            }else if (msg.what == -3) {  //  下载的图片msg.obj，下载失败时为null
                // arg1 is the index set by downloadImageThread. msg.obj is null when the download
                // or the decode failed.
                String imageName = fileNames[msg.arg1];
                Bitmap bitmap = (Bitmap) msg.obj;
                // 保存图片到相册，下载失败的图片记为失败
                if(bitmap != null && saveToDcim(bitmap,imageName,LandActivity.this)){
                    successCount++;
                }else{
                    errCount++;
                    ToastUtils.showShort(LandActivity.this, "图片："+imageName+"下载失败！");
                }
                // With fileCount 3, two saved and one failed gives 2 + 1 == 3, so the bar is
                // hidden and the summary is shown once, after the last message.
                if (successCount + errCount == fileCount) {
                    mProgressBar.setVisibility(View.GONE);
                    ToastUtils.showShort(LandActivity.this, "共下载！" + String.valueOf(fileCount) + "个：" + "\n失败："
                             + String.valueOf(errCount) + "个，" + " 成功：" + String.valueOf(successCount) + "个");
                }
            }else if (msg.what == 2) {  //  下载其他文件
                // msg.obj is "url$name". isInsideFolder rejects names that resolve outside path,
                // such as "../x", before any download starts.
                String fileNameStr = (String)msg.obj;
                downFileUrl=fileNameStr.split("[$]")[0];
                downFileName=fileNameStr.split("[$]")[1];
                if (!isInsideFolder(path, downFileName)) {
                    ToastUtils.showShort(LandActivity.this, "文件下载失败！");
                    return;
                }
                // The outcome comes back as what 3. This branch does not show the progress bar, so
                // what 3 does not hide it.
                new downLoadFileThread().start();
            } else if (msg.what == 3) { //
                // Only a result of -1 is reported to the user; any other value passes silently.
                int res = (Integer)msg.obj;
                if(res== -1) ToastUtils.showShort(LandActivity.this, "文件下载失败！");

            }else if (msg.what == 5) { //  分享文件
                // Share request: same "url$name" format as what 2, but the file goes to sharePath
                // and is handed on once it has been downloaded.
                mProgressBar.setVisibility(View.VISIBLE);
                String fileNameStr = (String)msg.obj;
                downFileUrl=fileNameStr.split("[$]")[0];
                downFileName=fileNameStr.split("[$]")[1];
                if (!isInsideFolder(sharePath, downFileName)) {
                    mProgressBar.setVisibility(View.GONE);
                    ToastUtils.showShort(LandActivity.this, "分享失败！");
                    return;
                }
                // The share directory is created before the thread starts, so the downloader has
                // an existing folder to write into.
                File file =new File(sharePath);
                System.out.println("路径是"+file.getPath());
                if(file.exists()){
                    System.out.println("文件已经存在");
                }else{
                    file.mkdirs();
                }
                new downSharedFileThread().start();
            }else if (msg.what == 6) { //
                mProgressBar.setVisibility(View.GONE);
                // Any result above -1 counts as success, and the file at sharePath + downFileName
                // is passed to ShareUtils.shareWechatFriend.
                int res = (Integer)msg.obj;
                if(res > -1) {
                    ShareUtils.shareWechatFriend(LandActivity.this, new File(sharePath+downFileName));
                }else{
                    ToastUtils.showShort(LandActivity.this, "分享失败！");
                }
            }
            else if (msg.what == 7) {  //  设置屏幕方向
                // msg.obj 0 locks landscape; any other value locks portrait.
                int chgSize = (Integer)msg.obj;
                if(chgSize==0) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);//横屏固定
                }else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//竖向固定
                }
            }
            else if (msg.what == 8) {  //  返回数据并关闭窗口
             // Returns RESULT_OK with a fixed "key1" extra to the calling activity and closes this
             // one. updateAppThread also posts this code when it gets a non-empty version string.
             Intent intent = new Intent();
            Bundle bundle= new Bundle();
            bundle.putString("key1", "这是子窗口的返回数据.");
            intent.putExtras(bundle);
            setResult(Activity.RESULT_OK,intent);
            finish();
         }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Permissions are requested first so that the dialogs appear while the layout loads. The
        // intent must carry extras with a "url" string, or getExtras() fails.
        super.onCreate(savedInstanceState);
        onePermission();//动态权限申请
        setStatusBarFullTransparent();
        // Runs after setStatusBarFullTransparent. setSystemUiVisibility replaces all flags, so the
        // flags set here win.
        setAndroidNativeLightStatusBar(LandActivity.this, true);
        setContentView(R.layout.activity_land);

        webUrl=this.getIntent().getExtras().getString("url");
        path =Environment.getExternalStorageDirectory()+"/Download/";  //保存到Download文件夹下
        sharePath=getApplication().getCacheDir().getAbsolutePath() + "/shareDoc/"; //分享文件路径

        mWebView = findViewById(R.id.landWebView);
        // JavaScript must be on for both the "lorlenixApp" bridge and the back() call made in
        // onKeyUp.
        mWebView.getSettings().setJavaScriptEnabled(true);
        InitWebView(mWebView);

        mProgressBar = findViewById(R.id.landpb);
        mProgressBar.setVisibility(View.GONE);

       // 设置Web视图
         mWebView.addJavascriptInterface(new JavaScriptinterface(this,mWebView,mHandler), "lorlenixApp");  //hanlder传值用

     // Landscape is the default; the page can switch orientation later through what 7.
     setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);//横屏固定

       // 设置Web视图
        mWebView.setWebChromeClient(new WebChromeClient() {

            //The undocumented magic method override
            //Eclipse will swear at you if you try to put @Override here
            private void openFileChooser(ValueCallback<Uri> uploadMsg) {
                Log.e("WangJ", "运行方法 openFileChooser-1");
                mUploadCallbackBelow = uploadMsg;
                takePhoto();//调用一个类似方法对上传文件进行处理（选择照相机还是文件夹，若是）
            }

            //The undocumented magic method override
            //Eclipse will swear at you if you try to put @Override here
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                Log.e("WangJ", "运行方法 openFileChooser-2 (acceptType: " + acceptType + ")");
                openFileChooser(uploadMsg);
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType,
                                        String capture) {
                Log.e("WangJ", "运行方法 openFileChooser-3 (acceptType: " + acceptType + "; capture: "
                        + capture + ")");
                openFileChooser(uploadMsg);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                Log.e("WangJ", "运行方法 onShowFileChooser");
                mUploadCallbackAboveL = filePathCallback;
                takePhoto();//调用一个类似方法对上传文件进行处理（选择照相机还是文件夹，若是）
                // Returning true promises the WebView that filePathCallback will be invoked;
                // chooseAbove always invokes it, with a result or with null.
                return true;
            }

            @Override
            public void onReceivedTitle(WebView webView, String s) {
                // A title with either error string marks a failed page, so the bundled index.html
                // is loaded in its place.
                if (s != null) {
                    if (s.contains("网页无法打开") || s.contains("System Error")) {
                        webView.loadUrl("file:///android_asset/index.html");
                    }
                    super.onReceivedTitle(webView, s);
                }
            }
        });
        // Loaded after both clients are installed, so the first navigation already goes through
        // them.
        mWebView.loadUrl(webUrl);
   }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onRestoreInstanceState(savedInstanceState, persistentState);
        // WebView history is saved into and restored from the same bundle as the activity state.
        // The single-argument overloads further down do the same.
        mWebView.restoreState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
        mWebView.saveState(outState);
    }

    //物理键盘
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        try {
            // Back is handed to the page's back() function. A reply of 0 means the page will not
            // handle it, which starts the double-press exit. The key is consumed whatever the page
            // replies.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                //通知页面退出程序
                mWebView.evaluateJavascript("javascript: back()", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        // Example: with firstTime 0, a press at 10000 ms differs by more than
                        // 2000, so the toast shows and firstTime becomes 10000. A press at 11500
                        // differs by 1500, so System.exit ends the process.
                        long secondTime = System.currentTimeMillis();
                        int key = Integer.parseInt(value);
                        if (key == 0) {
                            if (secondTime - firstTime > 2000) {
                                ToastUtils.showShort(LandActivity.this, "再按一次退出系统");
                                firstTime = secondTime;
                            } else {
                                System.exit(0);
                            }

                        }
                    }
                });
                return true;
            } else {
                return super.onKeyUp(keyCode, event);
            }
        } catch (Exception e) {
            Log.i(TAG, "onKeyUp: " + e.getMessage());
            return true;
        }
    }
    /**
     * 检测版本，弹出画面
     */
    protected void showUpdateDialog() {
        // Shows latestVersion next to currentVersion. Confirming starts downLoadApk; cancelling
        // does nothing.
        AlertDialog.Builder builder =new AlertDialog.Builder(this);
        builder.setTitle("版本升级");
        builder.setMessage("易金晶最新版本："+latestVersion +"\n现版本："+currentVersion);
        //当点确定按钮时从服务器上下载 新的apk 然后安装
        builder.setPositiveButton("确定", (dialog, which) -> {
            downLoadApk();
        });
        //当点取消按钮时不做任何事情
        builder.setNegativeButton("取消", (dialog, which) -> {
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * 从服务器中下载APK
     */
    protected void downLoadApk() {
        // The dialog is passed to UpdateApp.getFileFromServer with the target file sharePath +
        // "updata.apk".
        final ProgressDialog pd; //进度条对话框
        pd = new ProgressDialog(this);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setMessage("正在下载更新");
        pd.show();
        // The download runs on this worker thread, and installApk is called from it too. Any
        // exception dismisses the dialog and posts a -1 error message.
        new Thread(){
            @Override
            public void run() {
                try {
                    File file = UpdateApp.getFileFromServer("https://portal.example/down/app.apk", pd,sharePath+"updata.apk");
                   installApk(file);
                    pd.dismiss(); //结束对话框
                } catch (Exception e) {
                    e.printStackTrace();
                    pd.dismiss();
                    SendErrMsg("下载更新失败！");
                }
            }}.start();

    }


    protected void installApk(File file) {
        String sFile =file.getName();
        // Takes the text after the last dot: "updata.apk" gives "apk". A name with no dot gives
        // the whole name, because lastIndexOf returns -1.
        String sExt =sFile.substring(sFile.lastIndexOf(".")+1,sFile.length());  //取得后缀名
        if (sExt.equals("apk")){
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri uri;
            // The FileProvider authority is the package name plus ".fileprovider", and it must
            // match a provider declared for the app. The read grant lets the installer open the
            // content URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1) {
                // 参数1 上下文, 参数2 Provider主机地址 和配置文件中保持一致, 参数3  共享的文件
                uri= FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".fileprovider", file);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
            }
            else{
                intent.setDataAndType(Uri.fromFile(file),"application/vnd.android.package-archive");
            }
            startActivity(intent);  //  安装应用
        }

    }


    /**
     * 检测 是否使用文件  read_external_storage  权限
     */
    private void InstallonePermission(File file) {
        // Installs only when every requested permission is granted. Otherwise it explains why and
        // opens this app's system settings page.
        new RxPermissions(LandActivity.this)
                .request(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.REQUEST_INSTALL_PACKAGES)
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean granted) throws Exception {
                        Log.e("TAG", "{accept}" + "granted=" + granted);
                        if(granted){
                            installApk(file) ;
                        }else{
                            ToastUtils.showLong(LandActivity.this, "您没有授权安装权限，请在设置中打开该授权。");
                            startActivity(getAppDetailSettingIntent());
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Log.e("TAG", "{accept}" );
                    }
                }, new Action() {
                    @Override
                    public void run() throws Exception {
                        Log.e("TAG", "{run}" );
                    }
                });
    }
    /**
     * 跳转到权限设置界面
     */
    private Intent getAppDetailSettingIntent() {
        // GINGERBREAD and later use the standard app details screen. FROYO and earlier fall back
        // to the settings app's InstalledAppDetails class.
        Intent localIntent = new Intent();
        localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            localIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            localIntent.setData(Uri.fromParts("package", getPackageName(), null));
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
            localIntent.setAction(Intent.ACTION_VIEW);
            localIntent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            localIntent.putExtra("com.android.settings.ApplicationPkgName", getPackageName());
        }
        return localIntent;
    }

    private void InitWebView(WebView mWebView) {

        // 设置Web视图
        mWebView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("tel:")) {//电话服务等，可以跳转到系统自带界面
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                } else if (Uri.parse(webUrl).getHost().equals(Uri.parse(url).getHost())) {//本站网页在当前网页加载
                    view.loadUrl(url);
                } else {//其它网站用系统浏览器打开，不在带有本地接口的网页中加载
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
                return true;
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                int statusCode = errorResponse.getStatusCode();
                System.out.println("onReceivedHttpError code = " + statusCode);
                // On a match with one of these WebViewClient error constants, the bundled
                // index.html is shown instead of the server's response.
                if (statusCode == ERROR_HOST_LOOKUP || statusCode == ERROR_CONNECT || statusCode == ERROR_TIMEOUT) {
                    view.loadUrl("file:///android_asset/index.html");
                }
            }
        });

       mWebView.getSettings().setAllowFileAccessFromFileURLs(true);  //允许访问文件
        WebSettings mWebSettings = mWebView.getSettings();
        mWebSettings.setDomStorageEnabled(true);
        // These settings are applied before onCreate calls loadUrl, because InitWebView runs
        // first.
        mWebSettings.setAppCachePath(getApplicationContext().getCacheDir().getAbsolutePath());

        mWebSettings.setAllowFileAccess(true);
        mWebSettings.setAppCacheEnabled(true);//启用或禁用H5缓存
        //设置适应屏幕
        mWebSettings.setUseWideViewPort(true);
        mWebSettings.setLoadWithOverviewMode(true);
        //启用或禁用HTML5本地存储
        mWebSettings.setDomStorageEnabled(true);
        mWebSettings.setDefaultTextEncodingName("UTF-8");
        mWebSettings.setAllowContentAccess(true); // 是否可访问Content Provider的资源，默认值 true
        mWebSettings.setAllowFileAccessFromFileURLs(true); //是否允许通过file url加载的Javascript读取本地文件，默认值 false
        mWebSettings.setAllowUniversalAccessFromFileURLs(true);//是否允许通过file url加载的Javascript读取全部资源(包括文件,http,https)，默认值 false

        mWebView.requestFocus();
        // A text zoom of 100 keeps page text at its CSS size whatever system font scale is set.
        mWebView.getSettings().setTextZoom(100);  //防止字体和放问.
        mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null); //防止空屏问题
         // Replaces the whole default WebView agent, so the server sees only this string.
         mWebView.getSettings().setUserAgentString("LorlenixYJJ");


    }
    //拍照
    private void takePhoto() {
        // A MediaStore row is inserted first so that imageUri exists for the camera to write into.
        // The chooser then offers a gallery pick, with capture as an extra entry.
        File ImagesFile = new File(Environment.getExternalStorageDirectory(), "Pictures");
        if (!ImagesFile.exists()) {
            ImagesFile.mkdir();
        }
        // Timestamped names such as "IMG_123.jpg" keep each capture distinct. chooseAbove also
        // looks the row up again by this name.
        fileName = "IMG_"+System.currentTimeMillis()+".jpg";
        mFilePath = ImagesFile.getAbsolutePath() + "/" + fileName;
        ContentValues values = new ContentValues();
        Log.e("WangJ", mFilePath);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        // From Android Q the row is placed with RELATIVE_PATH; earlier versions use the absolute
        // DATA path instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/Pictures");
        } else {
            values.put(MediaStore.Images.Media.DATA, mFilePath);
        }
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/JPEG");
        imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        Intent chooserIntent = Intent.createChooser(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), "Image Chooser");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{captureIntent});
        startActivityForResult(chooserIntent, REQUEST_CODE);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The single-Uri callback is checked first. With neither callback set, there is no one to
        // answer, so only a toast is shown.
        if (requestCode == REQUEST_CODE) {
            if (mUploadCallbackBelow != null) {
                chooseBelow(resultCode, intent);
            } else if (mUploadCallbackAboveL != null) {
                chooseAbove(resultCode, intent);
            } else {
                ToastUtils.showShort(LandActivity.this, "发生错误");

            }
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mWebView.saveState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mWebView.restoreState(savedInstanceState);
    }


    /**
     * OK with an intent means a gallery pick: the empty capture row is deleted by its DATA path
     * and the picked URI is returned. OK with no intent means the camera wrote to imageUri. Any
     * other result returns null. The callback is always answered and then cleared, so the page can
     * open the chooser again.
     */
    private void chooseBelow(int resultCode, Intent intent) {
        Log.e("WangJ", "返回调用方法--chooseBelow");
        if (RESULT_OK == resultCode) {
            updatePhotos();
            if (intent != null) {
                getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + "=?",
                        new String[]{mFilePath});
                Uri dataUri = intent.getData();
                if (dataUri != null) {
                    Log.e("WangJ", "系统返回URI：" + dataUri.toString());
                    mUploadCallbackBelow.onReceiveValue(dataUri);
                } else {
                    mUploadCallbackBelow.onReceiveValue(null);
                }
            } else {
                Log.e("WangJ", "自定义结果：" + imageUri.toString());
                mUploadCallbackBelow.onReceiveValue(imageUri);
            }
        } else {
            mUploadCallbackBelow.onReceiveValue(null);
        }
        mUploadCallbackBelow = null;
    }

    /**
     * Works like chooseBelow for the array callback. When the camera was used, the row is looked
     * up again by DISPLAY_NAME, and the last match's id rebuilds imageUri; with no match, the
     * inserted imageUri is kept. A cancel deletes the empty row.
     */
    private void chooseAbove(int resultCode, Intent intent) {
        Log.e("WangJ", "返回调用方法--chooseAbove");
        Log.e("请求码：", resultCode + "---1");
        if (RESULT_OK == resultCode) {
            updatePhotos();
            if (intent != null) {
                getContentResolver().delete(imageUri, null, null);
                Uri dataUri = intent.getData();
                if (dataUri != null) {
                    Uri[] results = new Uri[]{dataUri};
                    for (int i = 0, len = results.length; i < len; i++) {
                        Log.e("WangJ", "系统返回URI：" + results[i].toString());
                    }
                    mUploadCallbackAboveL.onReceiveValue(results);
                } else {
                    mUploadCallbackAboveL.onReceiveValue(null);
                }
            } else {
                try {
                    Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DISPLAY_NAME + "=? ",
                            new String[]{fileName}, null);
                    // Each pass overwrites imageUri, so with several rows of the same name the
                    // last one returned wins.
                    if (cursor != null&& cursor.moveToFirst()) {
                        do {
                            imageUri = ContentUris.withAppendedId(
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    cursor.getLong(0));
                             Log.i("luingssd","@"+imageUri);
                         } while (cursor.moveToNext());
                     }else {
                        ToastUtils.showShort(LandActivity.this, "没有图片");

                    }
                 } catch (Exception e) {
                    e.printStackTrace();
                }

                Log.e("WangJ", "自定义结果：" + imageUri.toString());
                Uri[] results = new Uri[]{imageUri};
                mUploadCallbackAboveL.onReceiveValue(results);
            }
        } else { // 其它情况，删除一个没有返回结果的URI
            getContentResolver().delete(imageUri, null, null);
            mUploadCallbackAboveL.onReceiveValue(null);
        }
        // Runs on every path, so the media library rescans mFilePath whether a photo was taken or
        // not.
        scanFileAsync(LandActivity.this, mFilePath); //通知媒体库扫描文件
        mUploadCallbackAboveL = null;
    }

    private void updatePhotos() {
        // Asks the media scanner to index the content URI that takePhoto created.
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(imageUri);
        sendBroadcast(intent);
    }

    //安卓中，状态栏白底黑字
    private static void setAndroidNativeLightStatusBar(Activity activity, boolean dark) {
        // With dark true, the light-status-bar flag asks for dark status icons. Either branch
        // replaces every system UI flag set before.
        View decor = activity.getWindow().getDecorView();
        if (dark) {
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } else {
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }

    /**
     * 通知媒体库扫描文件
     */
    public void scanFileAsync(Context ctx, String filePath) {
        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scanIntent.setData(Uri.fromFile(new File(filePath)));
        ctx.sendBroadcast(scanIntent);
    }

    /**
     * 设置状态栏透明
     */
    protected void setStatusBarFullTransparent() {
        // From LOLLIPOP the bar is drawn by the window with a transparent colour. On KITKAT only
        // the translucent flag is available.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(option);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }


    /**
     * Runs on downloadPDFThread, not the main thread. It reads the printer address and name from
     * row id 1 of printInfo, chooses a driver by the name's first segment, renders path/print.pdf
     * to bitmaps and sends them. It returns true once data is sent, or false after posting its own
     * error message.
     */
    private boolean Prints() {
        try {
            SQLiteOpenHelper helper = new DatabaseHelper(LandActivity.this, "YjjDb");
            SQLiteDatabase db = helper.getReadableDatabase();
            //查询获得游标
            Cursor cursor = db.query("printInfo", new String[]{"id", "oldname", "address", "name"}, "id=?", new String[]{"1"}, null, null, null);
            //读取打印机名称和地址
            String oldname = "", address = "";

            while (cursor.moveToNext()) {
                address = cursor.getString(cursor.getColumnIndex("address"));
                oldname = cursor.getString(cursor.getColumnIndex("oldname"));
            }
            cursor.close();
            helper.close();
            // Splits on the first "-" or "_": "CC4-1234" becomes "CC4_1234", and strs[0] is "CC4".
            // A name with neither character is used whole.
            String[] strs = oldname.replace("-", "_").split("_");

            if (strs[0].equals("CC3") || strs[0].equals("CC4") || strs[0].equals("CS4") || strs[0].equals("HDT334")) {
                cpclPrinter = new zp_cpcl_BluetoothPrinter(LandActivity.this);

                // The connection is opened before the PDF is rendered, so a failed connect returns
                // false without any rendering.
                boolean state = cpclPrinter.connect(address);
                if (state == false) {
                    SendErrMsg("打印机连接失败！");
                    return false;
                }

                ArrayList<Bitmap> bitmaps = pdfToBitmap(new File(path+"/print.pdf"));
                if (bitmaps.isEmpty()) {
                    cpclPrinter.disconnect();
                    SendErrMsg("报表文件打开出错");
                    return false;
                }
                for (int j = 0; j < bitmaps.size(); j++) {
                    Bitmap bitmap = bitmaps.get(j);
                    // Pages are scaled to 600 px wide for CC3 and 825 px for the other models in
                    // this group. The piece count is ceil(height / 600), or ceil(height / 120) for
                    // HDT334. A height of 1500 gives ceil(2.5) = 3 pieces.
                    if (strs[0].equals("CC3")) {
                        bitmap = fitBitmap(bitmap, 600);
                    } else {
                        bitmap = fitBitmap(bitmap, 825);
                    }
                    List<ImagePiece> pieces = null;
                    if (strs[0].equals("HDT334")) {
                        pieces = ImageSplitter.split(bitmap, 1, (int) Math.ceil(bitmap.getHeight() / 120.0));
                    } else {
                        pieces = ImageSplitter.split(bitmap, 1, (int) Math.ceil(bitmap.getHeight() / 600.0));
                    }
                    for (int i = 0; i < pieces.size(); i++) {
                        // Each piece gets a page sized to that piece and is printed on its own.
                        cpclPrinter.pageSetup(pieces.get(i).bitmap.getWidth(), pieces.get(i).bitmap.getHeight());
                        cpclPrinter.drawGraphic(0, 0, 0, 0, pieces.get(i).bitmap);

                        cpclPrinter.print(0, 0);
                    }
                }

                Thread.sleep(3000);//3S钟是为了让打印数据写入到打印机中去
                // Polls status up to two more times. A -1 status disconnects after 1 s and returns
                // at once. Otherwise the second extra poll disconnects, the loop ends, and true is
                // still returned.
                int state2 = cpclPrinter.GetStatus();
                int iCount = 0;
                while (iCount < 2) {
                    if (state2 == -1) {
                        Thread.sleep(1000);
                        cpclPrinter.disconnect();
                        return true;
                    } else {
                        state2 = cpclPrinter.GetStatus();
                        iCount = iCount + 1;
                        if (iCount > 1)
                            cpclPrinter.disconnect();
                    }
                }
                return true;
            } else if (strs[0].indexOf("AB") == 0) {
                ZQPrinterSDK prn = new ZQPrinterSDK();
                prn.EnableBLE(false);
                prn.SetCharacterSet("gb2312");
                int result = prn.Prn_Connect(address, LandActivity.this);
                if (result != 0) {
                    SendErrMsg("打印机连接失败！失败码：" + String.valueOf(result));
                    return false;
                }
                // The connected address is stored as "DefaultPort" in that preferences file.
                SharedPreferences.Editor sharedata = getSharedPreferences("com.example.zqprintersdkdemo_preferences", Context.MODE_PRIVATE).edit();
                sharedata.putString("DefaultPort", address);
                sharedata.commit();

                ArrayList<Bitmap> bitmaps = pdfToBitmap(new File(path+"/print.pdf"));
                if (bitmaps.isEmpty()) {
                    prn.Prn_Disconnect();
                    SendErrMsg("报表文件打开出错");
                    return false;
                }
                for (int j = 0; j < bitmaps.size(); j++) {
                    Bitmap bitmap = bitmaps.get(j);
                    bitmap = fitBitmap(bitmap, 600);
                    // Every page is 600 px wide and is sent in ceil(height / 1024) pieces, so a
                    // height of 2100 gives 3.
                    List<ImagePiece> pieces = ImageSplitter.split(bitmap, 1, (int) Math.ceil(bitmap.getHeight() / 1024.00));
                    prn.Prn_SetAlignment(0);
                    for (int i = 0; i < pieces.size(); i++) {
                        prn.Prn_PrintBitmap(pieces.get(i).bitmap, 0);
                    }
                }

                prn.Prn_LineFeed(3);
                // Disconnects 16 s later on its own thread, so Prints returns true without
                // waiting.
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        try {

                            Thread.sleep(16000);
                            prn.Prn_Disconnect();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }.start();


                return true;
            } else if (strs[0].indexOf("DS") == 0) {
                try {
                    // Cleared before rendering, so mHandler refuses further prints while this
                    // branch runs. It is reset after an empty render, at the end of polling, on
                    // IOException, and in the outer catch.
                    printerIdle = false;
                    ArrayList<Bitmap> bitmaps = pdfToBitmap(new File(path+"/print.pdf"));
                    if (bitmaps.isEmpty()) {
                        printerIdle = true;
                        SendErrMsg("报表文件打开出错");
                        return false;
                    }
                    if (pipe == null) {
                        pipe = new BluetoothPipe(address);
                    }
                    ESCP escp = new ESCP(pipe);
                    // Math.round(994.7f) is 995.
                    escp.setPageLenOnce(Math.round(994.7f));

                    for (int i = 0; i < bitmaps.size(); i++) {
                        Bitmap bitmap = bitmaps.get(i);
                        // Widens each page by 105 px and scales its height by the same ratio; for
                        // example, 1600 px wide becomes 1705.
                        bitmap = fitBitmap(bitmap, bitmap.getWidth() + 105);
                        escp.printBitmap(bitmap, 0, 0);
                        escp.formFeed();

                    }
                    //加个返回查询
                    boolean isOk = false;
                    int isi = 0;
                    //通讯状态8FH的3是打印状态:打印机状态、脱机停止状态, 设备忙
                    //通讯状态8DH的4纸将尽：卷筒纸即将用完，报警灯状态，缓冲数据状态
                    while (!isOk) {
                        try {
                            String str = escp.getBtDevStatus();

                            int index1 = str.indexOf("缓冲非空");
                            int index2 = str.indexOf("设备不忙");
                            Thread.sleep(2000);
                            isi++;
                            if (index1 > 0 || index2 > 0 || isi > 3) {
                                isOk = true;
                                printerIdle = true;
                                pipe.close();
                                pipe = null;
                            }

                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            return true;
                        }

                    }

                    return true;
                } catch (IOException e) {
                    e.printStackTrace();
                    printerIdle = true;
                    if (pipe != null) {
                        pipe.close();
                        pipe = null;
                    }
                    SendErrMsg("打印机连接失败！");
                }

                return false;
            }else {
                SendErrMsg("打印机没有设置!\n或者不支持此蓝牙打印机。");
                return false;
            }

        } catch (Exception e2) {
            // Any other failure, including an empty printer name or a driver exception, also
            // releases printerIdle so that later prints are accepted.
            e2.printStackTrace();
            printerIdle = true;
            SendErrMsg("打印失败！");
            return false;
        }

    }
    /**
     * Both paths are made canonical, and the target must start with the base plus a separator.
     * With base "/sdcard/Download", "a.pdf" passes, while "../x" resolves to "/sdcard/x" and
     * fails. "." resolves to the base itself and fails too. Null, empty and unresolvable names
     * return false.
     */
    private static boolean isInsideFolder(String baseDir, String name) {
        if (name == null || name.isEmpty()) return false;
        try {
            File base = new File(baseDir).getCanonicalFile();
            File target = new File(base, name).getCanonicalFile();
            return target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Can be called from any thread. The -1 message hides the progress bar and shows errMsg on the
     * main thread.
     */
    private void SendErrMsg(String errMsg) {
        Message localMessage = mHandler.obtainMessage();
        localMessage.what = -1;
        localMessage.obj = errMsg;
        localMessage.sendToTarget();
    }


    /**
     * 将PDF转换为图片
     */
    private ArrayList<Bitmap> pdfToBitmap(File pdf) {
        // Renders each page at 2.7 times its PdfRenderer size on a white ARGB_8888 bitmap; a 595 ×
        // 842 page gives 1606 × 2273. Any exception clears the list. Below LOLLIPOP the list stays
        // empty too, and callers treat an empty list as a failure to open the file.
        ArrayList<Bitmap> bitmaps = new ArrayList<>();
        try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                PdfRenderer renderer = new PdfRenderer(fd);
                Bitmap bitmap;
                int pageCount = renderer.getPageCount();
                Log.e("test_sign", "图片de 张数： " + pageCount);
                for (int i = 0; i < pageCount; i++) {
                    PdfRenderer.Page page = renderer.openPage(i);
                    int width = (int) (page.getWidth() * 2.7);
                    int height = (int) (page.getHeight() * 2.7);
                    bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

                    Canvas canvas = new Canvas(bitmap);
                    canvas.drawColor(Color.WHITE);
                    canvas.drawBitmap(bitmap, 0, 0, null);
                    page.render(bitmap, new Rect(0, 0, width, height), null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
                    bitmaps.add(bitmap);
                    page.close();
                }
                renderer.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            bitmaps.clear();
        }

        return bitmaps;

    }
    /**
     * Shared by getPdfPageCount and pdfToBitmap(double, int). getPdfPageCount must run first to
     * fill them.
     */
    PdfiumCore pdfiumCore=null;
    PdfDocument pdfDocument = null;
    //获取pdf文件的页数
    protected int getPdfPageCount(File pdf) {
        // Stays -1 when no descriptor is obtained or an IOException occurs.
        int numPages = -1;  //
        try {
            ParcelFileDescriptor fileDescriptor = ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY);
            if(fileDescriptor==null){
                Log.e(TAG, "pdfToBitmap: "+pdf.getPath() );
                Log.e(TAG, "pdfToBitmap: "+fileDescriptor );
                return -1;
            }
            pdfiumCore=new PdfiumCore( this);
            //获取PDF文档
            pdfDocument = pdfiumCore.newDocument(fileDescriptor);
            //获取总页数
            numPages = pdfiumCore.getPageCount(pdfDocument);
            Log.e(TAG, "pdfToBitmap: "+numPages );
        } catch (IOException e) {
            e.printStackTrace();
        }
        return  numPages;
    }
    /**
     * 将PDF的第一页转换为图片，随后关闭文档
     */
     protected  Bitmap pdfToBitmap(double zoom,int pageNumber){
         // Only page numbers of 0 or less proceed. A zoom of 2 on a 300 × 400 page gives a 600 ×
         // 800 bitmap. The document is closed after rendering, so getPdfPageCount must run again
         // before the next call.
         if(pageNumber>0) return null;
         int numPages = pdfiumCore.getPageCount(pdfDocument);
        if(numPages<0) return null;
        //只打开第一页
        pdfiumCore.openPage( pdfDocument, pageNumber);
        int width=(int)(pdfiumCore.getPageWidth(pdfDocument, pageNumber)*zoom);
        int  height= (int)(pdfiumCore.getPageHeight(pdfDocument, pageNumber)*zoom);
       //ARGB_8888 分辨率高的PDF 用这个比较清晰
        Bitmap bitmap =Bitmap.createBitmap(width,height,  Bitmap.Config.ARGB_8888);
        pdfiumCore.renderPageBitmap(pdfDocument, bitmap, pageNumber, 0, 0,width, height,true);
        if (pdfDocument != null) {
            pdfiumCore.closeDocument(pdfDocument);
        }
        return  bitmap ;
    }
    //一次性权限批处理
    @SuppressLint("CheckResult")
    private void  onePermission() {
        // RxPermissions request emits a single Boolean, which is true only when every listed
        // permission is granted.
        new RxPermissions(LandActivity.this)
                .request(Manifest.permission.CAMERA,Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.BLUETOOTH,Manifest.permission.BLUETOOTH_ADMIN,Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION)
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean granted) throws Exception {
                        Log.e("TAG", "{accept}" + "granted=" + granted);
                        if(!granted){
                            ToastUtils.showLong(LandActivity.this, "您没有授权该权限，请在设置中打开授权,否则本系统无法提供所有的服务。");
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Log.e("TAG", "{accept}" );
                    }
                }, new Action() {
                    @Override
                    public void run() throws Exception {
                        Log.e("TAG", "{run}" );
                    }
                });
    }

    /**
     * 从服务器中下载单个图片
     *
     * @param fileUrl  url地址
     * @return Bitmap，失败时为null
     */
    public static Bitmap getHttpBitmap(String fileUrl) {
        // This method blocks on the network, so it is called from downloadImageThread. It returns
        // null on any exception, or when BitmapFactory cannot decode the stream.
        Bitmap map =null;
        HttpURLConnection conn = null;
        try {
            URL myFileUrl = new URL(fileUrl);
            conn  = (HttpURLConnection) myFileUrl.openConnection();
            conn .connect();
            InputStream is = conn .getInputStream();
            Log.i("MyTag","******************InputStream:"+is+"******************");
            map  = BitmapFactory.decodeStream(is);
            is.close();
            conn .disconnect();
        } catch (Exception e) {
            Log.i("MyTag","******************************************");
            Log.i("MyTag","error:"+ e.toString());
            if (conn != null) {
                conn.disconnect();
            }
        }
        Log.i("Debug","bitmap:"+ map );
        //返回值
        return map ;
    }
    //下载照片
    public boolean saveToDcim(Bitmap bitmap, String fileName,Context mContext) {
        // Writes a quality-100 JPEG through a new MediaStore row: in a DCIM subfolder from Android
        // Q, or in the app's external files directory with ".JPEG" appended before that. It
        // returns false if writing throws, and true after the scan broadcast.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        values.put(MediaStore.Images.Media.DESCRIPTION, fileName);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/"+"易金晶");
        } else {
            values.put(MediaStore.Images.Media.DATA, mContext.getExternalFilesDir("").getAbsolutePath() + "/" + fileName + ".JPEG");
        }
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        Uri insertUri = mContext.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        OutputStream os = null;
        try {
            os = mContext.getContentResolver().openOutputStream(insertUri);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
            os.flush();
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(insertUri);
        mContext.sendBroadcast(intent);
        return true;
    }

    /**
     * Scales both sides by sx; for example, 0.5 on 800 × 600 gives 400 × 300.
     */
    public Bitmap bitMapScale(Bitmap bitmap, float sx) {
        Matrix matrix = new Matrix();
        matrix.postScale(sx, sx); //长和宽放大缩小的比例
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * 按目标宽度等比放大缩小图片
     *
     * @param bitmap 原图，缩放后会被回收
     * @param w 目标宽度
     * @return 缩放后的图片
     */
    public static Bitmap fitBitmap(Bitmap bitmap, int w) {
        // For width 1606 and w 600, the scale is about 0.3736, so a height of 2273 becomes about
        // 849. When the scale is exactly 1, createBitmap can return the same object, which is why
        // the original is recycled only when it differs from the result.
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Matrix matrix = new Matrix();
        float scaleWidth = ((float) w / width);
        matrix.postScale(scaleWidth, scaleWidth);
        Bitmap newBmp = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        if (bitmap != null && !bitmap.equals(newBmp) && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        return newBmp;
    }
    /**
     * Downloads the images one after another. Each name produces exactly one -3 message carrying
     * its index, with a null bitmap on failure, so the handler's count always reaches fileCount.
     */
    class downloadImageThread extends Thread {
        @Override
        public synchronized void run() {
           for(int i=0;i< fileNames.length;i++){
               imageName   =fileNames[i] ;
                imageFileUrl = iUrl+ "/" + imageName;  // 图片的网络地址
                Message msg1 = mHandler.obtainMessage();
                msg1.what = -3;
                msg1.arg1 = i;
                msg1.obj = getHttpBitmap(imageFileUrl);
                msg1.sendToTarget();
            }

        }
    }

    /**
     * pdf打印下载线程
     */
    class downloadPDFThread extends Thread {
        @Override
        public void run() {
            HttpDownloader httpDownloader = new HttpDownloader();
            // A result of 0 is treated as success, and each run overwrites path/print.pdf. When
            // Prints returns false it has already posted its own error, so nothing more is sent.
            int result = httpDownloader.downloadFiles(PrintUrl, path,  "print.pdf"); //下载pdf文件
            System.out.println("下载结果："+result);
            if (result != 0) {
                SendErrMsg("报表文件下载出错");
            } else if(Prints()){  //送入打印机打印
                mHandler.sendEmptyMessage(1);
            }
        }
    }

    /**
     * 其他文件下载线程
     */
    class downLoadFileThread extends Thread {
        @Override
        public void run() {
            HttpDownloader httpDownloader = new HttpDownloader();
            // The downloader's result code goes back as what 3, where only -1 is reported.
            int result = httpDownloader.downloadFiles(downFileUrl, path,  downFileName);
            Message msg1 = mHandler.obtainMessage();
            msg1.what = 3;
            msg1.obj = result;
            msg1.sendToTarget();
          }
    }
    /**
     * 分享文件下载线程
     */
    class downSharedFileThread extends Thread {
        @Override
        public void run() {
            HttpDownloader httpDownloader = new HttpDownloader();
            // The result goes back as what 6, which hides the progress bar and shares the file
            // only if the result is above -1.
            int result = httpDownloader.downloadFiles(downFileUrl, sharePath+"/",  downFileName);
            Message msg1 = mHandler.obtainMessage();
            msg1.what = 6;
            msg1.obj = result;
            msg1.sendToTarget();
        }
    }
    /**
     * 升级程序
     */
    class updateAppThread extends Thread {
        @Override
        public void run() {
            // Queries the latest version string. A non-empty value posts what 8, which sets a
            // result and closes this activity.
            UpdateApp updateApp = new UpdateApp();
            latestVersion = updateApp.getSVersion();
            if (latestVersion.length() > 0) {
                mHandler.sendEmptyMessage(8);
            }
        }
    }



}
