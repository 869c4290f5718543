/*
 * Shows the app's web page in a full-screen WebView and does the native work that page needs. That
 * work covers photo capture or picking for file inputs, downloads of files, images and shared
 * documents, version checks with APK install, and printing a downloaded PDF on a stored Bluetooth
 * printer. The JavaScript interface named lorlenixApp is handed mHandler, which runs on the main
 * thread and dispatches on numbered message codes; it starts worker threads, and those threads
 * report back by posting further numbered messages to the same handler. URLs, file names, batch
 * counters and the photo URI live in fields shared between the handler and these threads. While a
 * print job runs, printerIdle is false and the handler answers every message with a busy notice
 * instead of acting on it.
 */
package com.lorlenix.yijingjing;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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

public class MainActivity extends AppCompatActivity {

    WebView mWebView;
    ProgressBar mProgressBar;
    /**
     * Set by message 9 so that the next message 8 shows a toast when the version is already
     * current; message 8 clears it again, so the automatic check started in onCreate stays silent.
     */
    boolean ischkUp;
    Pipe pipe;
    zp_cpcl_BluetoothPrinter  cpclPrinter;

    private ValueCallback<Uri> mUploadCallbackBelow;
    private ValueCallback<Uri[]> mUploadCallbackAboveL;
    private Uri imageUri;
    /**
     * Request code shared by takePhoto and onActivityResult; results arriving with any other code
     * are ignored.
     */
    private int REQUEST_CODE=1234;
    /**
     * Path and display name chosen by takePhoto for the next camera shot; chooseBelow deletes the
     * pre-made row by this path, and chooseAbove looks the shot up by fileName and rescans
     * mFilePath.
     */
    private String mFilePath;
    private String fileName;
	boolean printerIdle=true;//打印初始状态是能完成
    String latestVersion;
    String currentVersion;
    /**
     * Set by message -2. fileNames holds the names split from the request and iUrl the base URL;
     * downloadImageThread reads both, and message -3 uses arg1 as an index into fileNames, so both
     * must stay unchanged while a batch runs.
     */
    String[] fileNames;
    String iUrl;
    String imageName;
    String imageFileUrl;
    /**
     * A batch ends when errCount plus successCount reaches fileCount; message -2 resets all three
     * before the download thread starts.
     */
    int errCount=0;//错误数
    int successCount=0;//成功数
    int fileCount=0;//文件数
    private String PrintUrl;
    /**
     * path is the public Download folder used for plain downloads and print.pdf; sharePath is a
     * shareDoc folder in the app cache used for shared files and the update APK. Both end in a
     * slash, so callers append names directly.
     */
    String path;
    String sharePath;
    String downFileUrl;
    String downFileName;

    protected String TAG ="MainActivity";

    /**
     * Start page; its host also decides which links shouldOverrideUrlLoading keeps inside the
     * WebView.
     */
    private String webUrl = "http://app.example:810/";

    /**
     * 上次点击Back键时间
     */
    private long firstTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The permission request is asynchronous, so the layout and page load go ahead whether or
        // not it is granted.
        onePermission();
        setStatusBarFullTransparent();
        // This runs after setStatusBarFullTransparent and replaces its system UI flags:
        // layout-fullscreen stays, and layout-stable is swapped for the light status bar flag,
        // which draws dark icons.
        setAndroidNativeLightStatusBar(MainActivity.this,true);
        setContentView(R.layout.activity_main);

        path = Environment.getExternalStorageDirectory() + "/Download/";
        sharePath=getApplication().getCacheDir().getAbsolutePath()+"/shareDoc/";

        mWebView = findViewById(R.id.dianTouWebView);
        mWebView.getSettings().setJavaScriptEnabled(true); // 启用js功能
        InitWebView(mWebView);

        this.mProgressBar = findViewById(R.id.pb);
        this.mProgressBar.setVisibility(View.GONE);


        // The handler passed here was created on the main thread, so any message posted to it is
        // handled there and may touch views.
        mWebView.addJavascriptInterface(new JavaScriptinterface(MainActivity.this,mWebView,mHandler),"lorlenixApp");

        //检查更新版本
        new updateAppThread().start();


        // Routes page file inputs to takePhoto. Older WebViews call the openFileChooser overloads
        // with a single-URI callback, newer ones call onShowFileChooser with an array callback;
        // each path stores its own callback field, and onActivityResult picks the answer method by
        // which field is non-null.
        mWebView.setWebChromeClient(new WebChromeClient() {

            private void openFileChooser(ValueCallback<Uri> valueCallback) {
                Log.e("PhotoPick","运行方法 openFileChooser-1");
                mUploadCallbackBelow = valueCallback;
                takePhoto();
            }

            public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType) {
                Log.e("PhotoPick","运行方法 openFileChooser-2 (acceptType: " + acceptType + ")");
                openFileChooser(valueCallback);
            }

            public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
                Log.e("PhotoPick","运行方法 openFileChooser-3 (acceptType: " + acceptType + "; capture: " + capture + ")");
                openFileChooser(valueCallback);
            }

            @Override
            public boolean onShowFileChooser(WebView webView,
                                             ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                Log.e("PhotoPick","运行方法 onShowFileChooser");
                mUploadCallbackAboveL = filePathCallback;
                takePhoto();
                // Returning true means the app answers filePathCallback itself, which chooseAbove
                // does on success and on cancel alike.
                return true;
            }

			@Override
			public void onReceivedTitle(WebView view, String title) {
				// A title showing a load error swaps in the bundled asset page index.html; a null
				// title skips both the swap and the super call.
				if (title != null){
					if(title.contains("网页无法打开")||title.contains("System Error")){
				        view.loadUrl("file:///android_asset/index.html");
                    }
					 super.onReceivedTitle(view, title);
				}
			}
        });

        // Loading starts only after both clients and the JavaScript interface are attached, so the
        // first page already has them.
        mWebView.loadUrl(webUrl);
    }

    /**
     * These PersistableBundle overloads run only for activities persisted across restarts; the
     * plain Bundle overloads further down cover ordinary save and restore, and both pairs store
     * the WebView's history in the bundle.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState,
                                       PersistableBundle persistentState) {
        super.onRestoreInstanceState(savedInstanceState, persistentState);
        mWebView.restoreState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
        mWebView.saveState(outState);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        try {
            // Back is taken over completely: the page's back() function is asked first, and only a
            // result of 0 starts the double-press exit. Example: a press at 10000 ms with
            // firstTime 0 shows the toast and stores 10000; a press at 11500 ms is 1500 ms later,
            // within 2000, and ends the process.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                mWebView.evaluateJavascript("javascript: back()", new ValueCallback<String>(){
                    @Override
                    public void onReceiveValue(String value) {
                        long secondTime = System.currentTimeMillis();
                        if (Integer.parseInt(value) == 0) {
                            if (secondTime - firstTime > 2000) {
                                ToastUtils.showShort(MainActivity.this,"再按一次退出系统");
                                firstTime = secondTime;
                            } else {
                                System.exit(0);
                            }
                        }
                    }
                });
                // The key is consumed before the page has answered, so the default back handling
                // never finishes the activity.
                return true;
            }
            return super.onKeyUp(keyCode, event);
        } catch (Exception e) {
            Log.i(TAG, "onKeyUp: " + e.getMessage());
            return true;
        }
    }


    /**
     * True only when an active network exists and reports connected; a missing ConnectivityManager
     * or no active network gives false.
     */
    public boolean isNetWorkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

        if (connectivityManager != null) {

            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

            if (networkInfo != null && networkInfo.isConnected()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 弹出对话框通知用户更新程序
     *
     * 弹出对话框的步骤：
     *  1.创建alertDialog的builder.
     *  2.要给builder设置属性, 对话框的内容,样式,按钮
     *  3.通过builder 创建一个对话框
     *  4.对话框show()出来
     */
    protected void showUpdateDialog() {

        // latestVersion comes from updateAppThread and currentVersion from message 8, both set
        // before this dialog appears; confirming starts downLoadApk, cancelling does nothing.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("版本升级");
        builder.setMessage("易金晶最新版本："+latestVersion+"\n现版本："+currentVersion);
        //当点确定按钮时从服务器上下载 新的APK 然后安装
        builder.setPositiveButton("确定", (dialogInterface, i) -> {
                downLoadApk();
        });

        builder.setNegativeButton("取消", (dialogInterface, i) -> {
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * 从服务器中下载APK
     */
    protected void downLoadApk() {
        // The download runs on its own thread with the progress dialog handed in for updates. The
        // file goes to updata.apk in sharePath, which message 8 creates before this dialog can
        // show. Any exception dismisses the dialog and posts message -1 with the failure text.
        final ProgressDialog pd;    //进度条对话框
        pd = new  ProgressDialog(this);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setMessage("正在下载更新");
        pd.show();
        new Thread() {
            @Override
            public void run() {
                try {
                    File file = UpdateApp.getFileFromServer("https://app.example/down/app.apk", pd,sharePath+"updata.apk");
                    installApk(file);
                    pd.dismiss(); //结束掉进度条对话框
                } catch (Exception e) {
                    e.printStackTrace();
                    pd.dismiss();
                    SendErrMsg("下载更新失败！");
                }
            }
        }.start();
    }

    //安装apk
    protected void installApk(File file) {
        // The extension is the text after the last dot, e.g. updata.apk gives apk. A name without
        // a dot yields the whole name, because lastIndexOf returns -1 and substring then starts at
        // 0. Any file whose extension is not apk is ignored without a message.
        String fileName = file.getName();
        String type=fileName.substring(fileName.lastIndexOf(".")+1,fileName.length());
        if(type.equals("apk")){
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1) {
                // The authority must match a FileProvider declared as the package name plus
                // .fileprovider; the read grant lets the installer open the content URI.
                Uri apkUri = FileProvider.getUriForFile(this,
                        this.getApplicationContext().getPackageName() + ".fileprovider", file);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            } else {
                Uri uri = Uri.fromFile(file);
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
            }
            startActivity(intent);
        }
    }

    //安装软件，展示
    private void InstallonePermission(File file) {
        // RxPermissions emits one Boolean that is true only when every listed permission is
        // granted. Then installApk runs; otherwise a toast is shown and the app's system settings
        // page opens so the user can grant them there.
        RxPermissions rxPermissions = new RxPermissions(MainActivity.this); // 这里直接传Activity就是传Context
        rxPermissions.request(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.REQUEST_INSTALL_PACKAGES).subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean granted) throws Exception {
                Log.e("TAG", "{accept}" + "granted=" + granted);
                if (granted) {
                    installApk(file);
                } else {
                    ToastUtils.showLong(MainActivity.this,"您没有授权安装权限，请在设置中打开该授权。");
                    startActivity(getAppDetailSettingIntent());
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                Log.e("TAG", "{accept}");
            }
        }, new Action() {
            @Override
            public void run() throws Exception {
                Log.e("TAG", "{run}");
            }
        });
    }
    /**
     * 获取应用详情页面intent
     *
     */
    private Intent getAppDetailSettingIntent() {
        // Every SDK level is covered because FROYO is below GINGERBREAD: newer systems get the app
        // details screen for a package URI, older ones the settings class with the package name as
        // an extra.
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


    /**
     * Fetches the server version off the main thread and posts message 8 only for a non-empty
     * result. An empty answer therefore shows neither the dialog nor the up-to-date toast, and
     * ischkUp stays set until a later check does post 8.
     */
    class updateAppThread extends Thread {
        public void run(){
            UpdateApp updateApp=new UpdateApp();
            latestVersion=updateApp.getSVersion();
            if(latestVersion.length()>0) {
                mHandler.sendEmptyMessage(8);
            }
        }
    }

    /**
     * Installs the WebViewClient and the page settings; onCreate calls it before the chrome client
     * is attached and the first URL loads.
     */
    private void InitWebView(WebView v) {
        v.setWebViewClient(new WebViewClient() {
            @SuppressLint("QueryPermissionsNeeded")
			@Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Without a network every navigation is swallowed. All branches return true, so
                // the WebView never navigates on its own here: same-host pages are reloaded with
                // loadUrl and other links leave the app.
                if(!isNetWorkAvailable()){
                    ToastUtils.showLong(MainActivity.this, "没有网络，请检查网络！");
                    return true;
                }

                if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;

                } else if (Uri.parse(webUrl).getHost().equals(Uri.parse(url).getHost())) {
                    view.loadUrl(url);
                } else {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
                return true;
            }

            // Runs only on API M and later, where HTTP error responses are reported; the status
            // code is printed to standard output.
            @TargetApi(android.os.Build.VERSION_CODES.M)
            @Override
            	public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {

                    super.onReceivedHttpError(view, request, errorResponse);

                    int statusCode = errorResponse.getStatusCode();
                    System.out.println("onReceivedHttpError code = " + statusCode);
                    if (ERROR_HOST_LOOKUP == statusCode || ERROR_CONNECT == statusCode || ERROR_TIMEOUT == statusCode) {
                        view.loadUrl("file:///android_asset/index.html");
                    }
            }
        });

        // File access, content access, and JavaScript access from file URLs to files and to any
        // origin are all switched on; the bundled asset page loaded on errors is a file URL and
        // runs under these settings.
        v.getSettings().setAllowFileAccessFromFileURLs(true);
        WebSettings setting = v.getSettings();
        setting.setDomStorageEnabled(true);
        setting.setAppCachePath(this.getApplicationContext().getCacheDir().getAbsolutePath());
        setting.setAllowFileAccess(true);
        setting.setAppCacheEnabled(true);
        setting.setUseWideViewPort(true); //将图片调整到适合webview的大小

        setting.setLoadWithOverviewMode(true);//缩放最小适合屏幕

        //开启DomStorage缓存
        setting.setDomStorageEnabled(true);

        //修改编码类型为UTF - 8
        setting.setDefaultTextEncodingName("UTF-8");

        setting.setAllowContentAccess(true); // 是否可访问Content Provider的资源，默认值 true
        setting.setAllowFileAccessFromFileURLs(true); //是否允许通过file url加载的Javascript读取本地文件，默认值 false
        setting.setAllowUniversalAccessFromFileURLs(true);  //是否允许通过file url加载的Javascript读取全部资源,不包括文件,默认值 false

        v.requestFocus();
        // Text zoom is pinned at 100 so system font size does not change the page, and LorlenixYJJ
        // replaces the default user agent for every request.
        v.getSettings().setTextZoom(100);//禁止字体随系统大小变化
        v.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        v.getSettings().setUserAgentString("LorlenixYJJ");
    }

    /**
     * Makes an empty MediaStore row for the camera to write into, then offers one chooser with
     * gallery pick plus the camera as an extra entry. fileName, mFilePath and imageUri are kept in
     * fields because onActivityResult needs them to find the shot, answer the page and delete the
     * row on cancel.
     */
    private void takePhoto() {
        File fileDir = new File(Environment.getExternalStorageDirectory(), "Pictures");
        // mkdir creates only the last folder, so this relies on the external storage root already
        // existing.
        if (!fileDir.exists()) {
            fileDir.mkdir();
        }
        fileName = "IMG_" + System.currentTimeMillis() + ".jpg";

        mFilePath = fileDir.getAbsolutePath() + "/" + fileName;
        ContentValues contentValues = new ContentValues();
        Log.e("PhotoPick", mFilePath);
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        // From API Q the row is placed by relative path under DCIM/Pictures; older systems take
        // the absolute DATA path, the same one held in mFilePath.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM+"/Pictures");
        } else {
            contentValues.put(MediaStore.MediaColumns.DATA, mFilePath);
        }
        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/JPEG");

        imageUri = this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,contentValues);



        //加载系统拍照意图
        Intent mainIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // imageUri is the content URI of the new row; the camera writes the shot there through
        // EXTRA_OUTPUT, so no image data comes back in the result.
        mainIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

		//自定义一个获取图片的意图
        Intent pickPhotoIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

		//使用系统选择器加载意图
        Intent chooserIntent = Intent.createChooser(pickPhotoIntent, "Image Chooser");
		//固定规则指定需要显示的意图卡片
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{mainIntent});
        startActivityForResult(chooserIntent, REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The single-URI callback is answered if both fields are set; if neither is, nothing can
        // be delivered and only a toast appears.
        if (requestCode == REQUEST_CODE){
            if (mUploadCallbackBelow != null){
    			chooseBelow(resultCode, data);
    		}
    		else if (mUploadCallbackAboveL != null){
    			chooseAbove(resultCode, data);
    		}
    		else {
                ToastUtils.showShort(this,"发生错误");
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

	private void chooseBelow(int resultCode, Intent data) {
		Log.e("PhotoPick", "返回调用方法--chooseBelow");
		// A null data is treated as a camera shot, answered with imageUri; a non-null data as a
		// gallery pick, in which case the pre-made camera row is deleted by its DATA path. The
		// page gets an answer on every path, null on cancel, and the field is cleared so the next
		// chooser starts fresh.
		if (RESULT_OK == resultCode) {
			updatePhotos();
			if (data != null) {
				this.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + "=?", new String[]{mFilePath});
                    Uri result = data.getData();

				if (result != null) {
					Log.e("PhotoPick", "系统返回URI：" + result.toString());
					mUploadCallbackBelow.onReceiveValue(result);
                        } else {
					mUploadCallbackBelow.onReceiveValue(null);
                    }
                } else {
				Log.e("PhotoPick", "自定义结果：" + imageUri.toString());
				mUploadCallbackBelow.onReceiveValue(imageUri);
            }
        } else {
			mUploadCallbackBelow.onReceiveValue(null);
        }
		mUploadCallbackBelow = null;
    }

	private void chooseAbove(int resultCode, Intent data) {
		Log.e("PhotoPick", "返回调用方法--chooseAbove");
		Log.e("请求码：", resultCode + "---1");

		if (RESULT_OK == resultCode) {
			updatePhotos();
			if (data != null) {
				Uri result = data.getData();
				if (result != null) {
					Uri[] uriResult = new Uri[]{result};
					for (int i = 0; i < uriResult.length; i++) {
						Log.e("PhotoPick", "系统返回URI：" + uriResult[i].toString());
                    }
					mUploadCallbackAboveL.onReceiveValue(uriResult);
                } else {
					mUploadCallbackAboveL.onReceiveValue(null);
                }
            } else {
				// With no data the camera shot is looked up by display name; the loop overwrites
				// imageUri on each row, so the last matching row wins. When nothing matches,
				// imageUri keeps the URI made by takePhoto and that is what the page receives.
				try{
					Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,new String[]{MediaStore.Images.Media._ID},MediaStore.Images.Media.DISPLAY_NAME+"=? ", new String[]{fileName},null);

					if(cursor!=null&&cursor.moveToFirst()){
						for(;;){
								imageUri= ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,cursor.getLong(0));
							Log.i("PhotoQuery","@"+imageUri);
							if(!cursor.moveToNext()){
								break;
							}
						}
					}
					else{
						ToastUtils.showShort(this,"没有图片");
					}
				}catch(Exception ex){
					ex.printStackTrace();
				}


				Log.e("PhotoPick", "自定义结果：" + imageUri.toString());
				Uri[] uriResult = new Uri[]{imageUri};
				mUploadCallbackAboveL.onReceiveValue(uriResult);
            }
        } else {
			// On cancel the empty row inserted by takePhoto is deleted before answering null.
			this.getContentResolver().delete(imageUri, null, null);
			mUploadCallbackAboveL.onReceiveValue(null);
        }

		// The path scan runs for every outcome, then the callback field is cleared for the next
		// request.
		scanFileAsync(this, mFilePath);
		mUploadCallbackAboveL = null;
    }

	/**
	 * Asks the media scanner to pick up imageUri; both choose methods call this on success before
	 * answering the page.
	 */
	private void updatePhotos() {
		// 发送广播，通知图库更新
        Intent updatePhotoIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		updatePhotoIntent.setData(imageUri);
		sendBroadcast(updatePhotoIntent);
    }

    /**
     * dark true adds the light status bar flag, which draws dark icons; false keeps light icons.
     * setSystemUiVisibility replaces all flags, so whichever call runs last decides the result.
     */
    private static void setAndroidNativeLightStatusBar(Activity activity, boolean dark) {

        View decor = activity.getWindow().getDecorView();
        if (dark) {

            //设置黑色字体
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } else {
            //设置白色字体
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }

    }

	/**
	 * Broadcasts a scan request for a file path rather than a content URI; the broadcast returns
	 * at once and the scan happens in the system afterwards.
	 */
	public void scanFileAsync(Context ctx, String filePath) {

        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);

        scanIntent.setData(Uri.fromFile(new File(filePath)));

        ctx.sendBroadcast(scanIntent);

    }

    /**
     * On LOLLIPOP and later the app draws the bar itself with a transparent colour and lays out
     * underneath it; on KITKAT only the translucent flag exists; older systems are left unchanged.
     */
    protected void setStatusBarFullTransparent() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            //取消设置Window半透明的Flag
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            //布局延伸到状态栏
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            //添加Flag把状态栏设为可绘制模式
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            //设置状态栏为透明
            window.setStatusBarColor(Color.TRANSPARENT);

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //状态栏半透明
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

    }

    /**
     * Dispatches on msg.what: 0 prints the PDF at msg.obj, 1 and -1 end a job with -1 showing
     * msg.obj, -2 starts an image batch and -3 takes one image, 2 and 3 start and report a plain
     * download, 5 and 6 do the same for sharing, 7 sets orientation, 9 asks for a version check
     * and 8 reports it.
     */
    public Handler mHandler=new Handler(){

        @Override
        public void handleMessage(Message msg) {

			// While printerIdle is false every code, including 1 and -1 posted by the running job,
			// only shows the busy toast and is dropped.
			if(printerIdle){
				if(msg.what==0){
					SQLiteDatabase db;
					DatabaseHelper dh;
					// The selected printer is row id 1 of printInfo, read here on the main thread;
					// the loop keeps the last row read.
					dh = new DatabaseHelper(MainActivity.this,"YjjDb");
					//连接到数据库
					db = dh.getReadableDatabase();
					String bName="";
					Cursor cursor = db.query("printInfo", new String[]{"id", "oldname", "address", "name"}, "id=?", new String[]{"1"}, null, null, null);
					while (cursor.moveToNext()) {
						bName=cursor.getString(cursor.getColumnIndex("oldname"));
					}
					cursor.close();
					dh.close();
					// Without a stored name the user is sent to BluetoothActivity instead of
					// printing; otherwise the URL is kept in PrintUrl for downloadPDFThread.
					if(bName==null||bName.isEmpty()){
						new AlertDialog.Builder(MainActivity.this).setTitle("打印提示").setMessage("请先设置打印机").setIcon(R.mipmap.ic_launcher).setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent=new Intent(MainActivity.this,BluetoothActivity.class);
								startActivity(intent);
							}
						}).create().show();
					}
					else{
						mProgressBar.setVisibility(View.VISIBLE);
						PrintUrl=(String)msg.obj;
						new downloadPDFThread().start();
					}
				}
				else if(msg.what==1){
					mProgressBar.setVisibility(View.GONE);
				}
				else if(msg.what==-1){
					mProgressBar.setVisibility(View.GONE);
					String err=(String)msg.obj;
					ToastUtils.showLong(MainActivity.this,err);
				}
				else if(msg.what==-2){
					mProgressBar.setVisibility(View.VISIBLE);
					String imageUrl=(String)msg.obj;
					// The request is a base URL and a ~-separated name list joined by $, and the
					// class [$] matches a literal dollar. Example: base$a.jpg~b.jpg~c.jpg gives
					// iUrl base, three names and fileCount 3.
					iUrl=imageUrl.split("[$]")[0];
                    fileNames=imageUrl.split("[$]")[1].split("~");
                    fileCount=fileNames.length;
					errCount=0;
					successCount=0;
					new downloadImageThread().start();
				}
				else if(msg.what==-3){
                    // arg1 picks this image's name; a null bitmap or a failed save counts as an
                    // error. Example: with fileCount 3 and one failure, the third message brings
                    // successCount 2 plus errCount 1 to 3, hides the progress bar and shows the
                    // summary.
                    String imageName=fileNames[msg.arg1];
                    Bitmap bitmap=(Bitmap)msg.obj;
                    if(bitmap!=null&&saveToDcim(bitmap,imageName,MainActivity.this)){
                        successCount=successCount+1;
                    }
                    else{
                        errCount=errCount+1;
                        ToastUtils.showShort(MainActivity.this,"图片："+imageName+"下载失败！");
                    }
                    if((successCount+errCount)==fileCount){
                        mProgressBar.setVisibility(View.GONE);
                        ToastUtils.showShort(MainActivity.this,"共下载！"+String.valueOf(fileCount)+"个：\n失败："+String.valueOf(errCount)+"个， 成功："+String.valueOf(successCount)+"个");
                    }
				}
                else if(msg.what==2){
                    String url=(String)msg.obj;
                    // obj is URL$name. A name such as ../x resolves outside the Download folder,
                    // so isInsideDir refuses it before any download starts.
                    downFileUrl=url.split("[$]")[0];
                    downFileName=url.split("[$]")[1];
                    if(!isInsideDir(path, downFileName)){
                        ToastUtils.showShort(MainActivity.this,"文件下载失败！");
                    }
                    else{
                        new downLoadFileThread().start();
                    }
                }
				else if(msg.what==3){
					// Only -1 is reported; any other result ends silently.
					int result=(int)msg.obj;
					if(result==-1){
						ToastUtils.showShort(MainActivity.this,"文件下载失败！");
					}
				}
				else if(msg.what==5){
                    mProgressBar.setVisibility(View.VISIBLE);
                    String url=(String)msg.obj;
                    downFileUrl=url.split("[$]")[0];
                    downFileName=url.split("[$]")[1];
					// The cache share folder is created on demand, the name is checked against it
					// as in message 2, and downSharedFileThread fetches the file and answers with
					// message 6.
					File fileDir = new File(sharePath);
                    System.out.println("路径是"+fileDir.getPath());
					if(fileDir.exists()){
						System.out.println("文件已经存在");
					}
					else{
						fileDir.mkdirs();
					}
                    if(!isInsideDir(sharePath, downFileName)){
                        mProgressBar.setVisibility(View.GONE);
                        ToastUtils.showShort(MainActivity.this,"分享失败！");
                    }
                    else{
                        new downSharedFileThread().start();
                    }
                }
				else if(msg.what==6){
					mProgressBar.setVisibility(View.GONE);
                    int result=(int)msg.obj;
                    // Any result above -1 counts as success and hands the file to ShareUtils; the
                    // progress bar is hidden either way.
                    if(result>-1){
                        ShareUtils.shareWechatFriend(MainActivity.this, new File(sharePath + downFileName));
                    }
                    else{
                        ToastUtils.showShort(MainActivity.this,"分享失败！");
                    }
				}
				else if(msg.what==7){
					int nOrientationType=(int)msg.obj;
					// obj 0 gives landscape; every other value gives portrait.
					if(nOrientationType==0){
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					}
					else{
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					}
				}
				else if(msg.what==8){
					// Message 8 also makes sure sharePath exists, since downLoadApk writes the
					// update file into it.
					File fileDir = new File(sharePath);
					System.out.println("路径是"+fileDir.getPath());
					if(fileDir.exists()){
						System.out.println("文件已经存在");
					}
					else{
						fileDir.mkdirs();
					}
					currentVersion=UpdateApp.getVersion(MainActivity.this);
					// Any difference between the version strings shows the dialog, whichever one
					// is higher; equal strings show the toast only when ischkUp was set by message
					// 9.
					if(!currentVersion.equals(latestVersion)){
						//有新版本
						showUpdateDialog();
					} else {
						//没有新版本
						if(ischkUp)
						{
							ToastUtils.showShort(MainActivity.this,"已是最新版本。");
						}
					}
					ischkUp=false;
				}
				else if(msg.what==9){
					// A user-started check: the flag makes an up-to-date result visible.
					ischkUp=true;
					new updateAppThread().start();
				}
			}
			else{
				ToastUtils.showLong(MainActivity.this,"打印机忙，请稍后再试！");
			}

        }
    };


    /**
     * Downloads into sharePath and posts the result code as message 6; downFileUrl and
     * downFileName were set by message 5 just before the start.
     */
    class downSharedFileThread extends Thread{

        public void run(){
            HttpDownloader httpDownloader=new HttpDownloader();

            int imageResult=httpDownloader.downloadFiles(downFileUrl,sharePath+"/",downFileName);
            Message msg=mHandler.obtainMessage();
            msg.what=6;
            msg.obj=imageResult;
            msg.sendToTarget();

        }
    }

    //文件下载
    class downLoadFileThread extends Thread{

        /**
         * Downloads into the Download folder and posts the result code as message 3.
         */
        public void run(){
            HttpDownloader httpDownloader=new HttpDownloader();

            int imageResult=httpDownloader.downloadFiles(downFileUrl,path,downFileName);
            Message msg=mHandler.obtainMessage();
            msg.what=3;
            msg.obj=imageResult;
            msg.sendToTarget();

        }
    }

    //下载pdf
    class downloadPDFThread extends Thread{

        /**
         * Saves the file as print.pdf in the Download folder, replacing the previous one; any
         * result other than 0 is a download error. Prints then runs on this same worker thread,
         * and message 1 hides the progress bar only on success, since each failure has already
         * posted -1.
         */
        public void run(){
            HttpDownloader httpDownloader=new HttpDownloader();

            int imageResult=httpDownloader.downloadFiles(PrintUrl,path,"print.pdf");
			System.out.println("下载结果："+imageResult);
            if(imageResult!=0){
                SendErrMsg("报表文件下载出错");
            }
            else if(Prints()){
				mHandler.sendEmptyMessage(1);
			}

        }
    }

    //下载图片
    class downloadImageThread extends Thread{

        /**
         * Downloads the images one after another and posts each bitmap, null on failure, as
         * message -3 with its index in arg1; a single thread posting to one handler keeps them in
         * index order.
         */
        public synchronized void run(){
            for(int i=0;i<fileNames.length;i++){
                imageName=fileNames[i];
                imageFileUrl=iUrl+"/"+imageName;
                //下载
                Message msg=mHandler.obtainMessage();
                msg.what=-3;
                msg.arg1=i;
                msg.obj=getHttpBitmap(imageFileUrl);
                msg.sendToTarget();
            }
        }
    }


    /**
     * Runs on downloadPDFThread. It marks the printer busy, reads the stored name and address,
     * picks a driver from the first part of the name and prints every page of print.pdf; the
     * finally block marks the printer idle again on every return. Failures post message -1 and
     * return false.
     */
    private boolean Prints(){
		printerIdle=false;
        String address="";
        String bName="";
        try{
            SQLiteDatabase db;
            DatabaseHelper dh;
            dh = new DatabaseHelper(this,"YjjDb");
            //连接到数据库
            db = dh.getReadableDatabase();
            Cursor cursor = db.query("printInfo", new String[]{"id", "oldname", "address", "name"}, "id=?", new String[]{"1"}, null, null, null);
            while (cursor.moveToNext()) {
                address=cursor.getString(cursor.getColumnIndex("address"));
                bName=cursor.getString(cursor.getColumnIndex("oldname"));
            }
            cursor.close();
            dh.close();
            // Dashes become underscores before splitting, so the first part selects the driver.
            // Example: CC4-01 becomes CC4_01, whose first part CC4 picks the CPCL branch; an empty
            // name gives one empty part and ends in the unsupported message.
            String[] bNames=bName.replace("-","_").split("_");
            if(bNames[0].equals("CC3")||bNames[0].equals("CC4")||bNames[0].equals("CS4")|| bNames[0].equals("HDT334")){
                cpclPrinter= new zp_cpcl_BluetoothPrinter(this);
                // A failed connect ends the job before the PDF is even rendered.
                boolean result = cpclPrinter.connect(address);
                if(!result){
                    SendErrMsg("打印机连接失败！");
                    return false;
                }
                else{
					ArrayList<Bitmap> bitmaps=pdfToBitmap(new File(path+"/print.pdf"));
					// An empty page list means the PDF could not be rendered; the printer is
					// disconnected before the error is posted.
					if(bitmaps.isEmpty()){
						cpclPrinter.disconnect();
						SendErrMsg("报表文件打开出错");
						return false;
					}
					for(int i=0;i<bitmaps.size();i++){
						Bitmap bit=bitmaps.get(i);
						Bitmap newBit;
						// Pages are fit to 600 wide for CC3 and 825 otherwise, then cut into
						// horizontal strips: ceil(height/120) for HDT334, ceil(height/300) for the
						// rest. Example: a 1000 by 2000 page on CC3 becomes 600 by 1200, giving 4
						// strips; on HDT334 it becomes 825 by 1650, giving 14.
						if(bNames[0].equals("CC3")){
							newBit=fitBitmap(bit, 600);
						}
						else {
                            newBit=fitBitmap(bit, 825);
                        }
                        List<ImagePiece> pieces;
                        if(bNames[0].equals("HDT334")){
                            pieces = ImageSplitter.split(newBit, 1, (int)Math.ceil(newBit.getHeight()/120.0));
						}
						else{
                            pieces = ImageSplitter.split(newBit, 1, (int)Math.ceil(newBit.getHeight()/300.0));
                        }
                        // Each strip gets a page setup sized to itself and is printed as its own
                        // short page; feed runs once after all strips of a page.
                        for (int k = 0; k < pieces.size(); k++) {
                            cpclPrinter.pageSetup(pieces.get(k).bitmap.getWidth(), pieces.get(k).bitmap.getHeight());
                            cpclPrinter.drawGraphic(0, 0, 0, 0, pieces.get(k).bitmap);
                            cpclPrinter.print(0, 0);
                        }

                        cpclPrinter.feed();
					}
                    // After a 3 s pause the status is polled at most twice more. Tracing the loop,
                    // every path disconnects exactly once: after a 1 s wait when -1 is seen,
                    // otherwise after the second re-read.
                    Thread.sleep(3000);
				    int status=cpclPrinter.GetStatus();
					for(int i=0;i<2;i++){
						if(status==-1){
							Thread.sleep(1000);
							cpclPrinter.disconnect();
							break;
						}
						status=cpclPrinter.GetStatus();
						if(i>=1){
							cpclPrinter.disconnect();
						}
					}
                }
            }
            else if(bNames[0].indexOf("AB")==0){
                // For names starting with AB: BLE is off, text uses gb2312, and a connect result
                // of 0 means success, after which the address is stored as DefaultPort in that
                // preferences file.
                ZQPrinterSDK sdk = new ZQPrinterSDK();
                sdk.EnableBLE(false);
                sdk.SetCharacterSet("gb2312");
                int nResult = sdk.Prn_Connect(address,this);

                if (0 != nResult) {
                    SendErrMsg("打印机连接失败！失败码："+String.valueOf(nResult));
                    return false;
                }
                SharedPreferences.Editor editor = getSharedPreferences("com.example.zqprintersdkdemo_preferences", Context.MODE_PRIVATE).edit();
                editor.putString("DefaultPort", address);
                editor.commit();

				ArrayList<Bitmap> bitmaps=pdfToBitmap(new File(path+"/print.pdf"));
				if(bitmaps.isEmpty()){
					sdk.Prn_Disconnect();
					SendErrMsg("报表文件打开出错");
					return false;
				}
					for(int i=0;i<bitmaps.size();i++){
						Bitmap bit=bitmaps.get(i);
						Bitmap newBit=fitBitmap(bit, 600);
                        //手动分片
                        List<ImagePiece> pieces = ImageSplitter.split(newBit, 1, (int)Math.ceil(newBit.getHeight()/1024.0));
                        sdk.Prn_SetAlignment(0);
                        for (int k = 0; k < pieces.size(); k++) {
                            sdk.Prn_PrintBitmap(pieces.get(k).bitmap, 0);
                        }
					}
                sdk.Prn_LineFeed(3);
                sdk.Prn_Disconnect();
            }
            else if(bNames[0].indexOf("DS")==0){
                try{
                    ArrayList<Bitmap> bitmaps=pdfToBitmap(new File(path+"/print.pdf"));
                    if(bitmaps.isEmpty()){
                        SendErrMsg("报表文件打开出错");
                        return false;
                    }
                    // The pipe field is reused if an earlier job left it set; it is closed and
                    // cleared after the status wait and on IOException, so a later job builds a
                    // new one.
                    if(pipe==null){
						pipe=new BluetoothPipe(address);
					}
                    ESCP printer=new ESCP(pipe);
					// Math.round(994.7f) gives 995, set once as the page length for the whole job.
					printer.setPageLenOnce(Math.round(994.7f));
					for(int i=0;i<bitmaps.size();i++){
						Bitmap bit=bitmaps.get(i);
						// Each page is scaled to its own width plus 105, a factor just above 1,
						// and a form feed follows every page.
						Bitmap newBit=fitBitmap(bit, bit.getWidth()+105);
						printer.printBitmap(newBit, 0, 0);
						printer.formFeed();//每打印一页结束后,执行换页,接着再打印
					}
					int nReady=0;//打印机是否完成工作(0否，1是)
					int loop=0;//循环次数
					// Polls every 2 s until the status text contains either phrase at an index
					// above 0, or until the fourth poll, so the wait lasts about 8 s at most
					// before the pipe is closed.
					while(nReady==0){
						try {
							String Status=printer.getBtDevStatus();
							int  nPriting=Status.indexOf("缓冲非空");
							int  nAllRdy=Status.indexOf("设备不忙");
							Thread.sleep(2000);
							loop++;
							if(nPriting>0||nAllRdy>0||loop>3){
								pipe.close();
								pipe=null;
								nReady=1;
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
							break;
						}
					}
                }catch (IOException e) {
                    e.printStackTrace();
                    if(pipe!=null){
                        pipe.close();
                        pipe=null;
                    }
                    SendErrMsg("打印机连接失败！");
                    return false;
                }
            }
            else{
                SendErrMsg("打印机没有设置!\n或者不支持此蓝牙打印机。");
                return false;
            }

        }catch (Exception ex){
            ex.printStackTrace();
            SendErrMsg("打印失败！");
            return false;
        }finally{
            printerIdle=true;
        }
        // Reaching here counts as success for every supported branch, including the ESC/P one
        // after its status wait.
        return true;
    }

    /**
     * Resolves both paths canonically, which removes .. steps, and accepts only names that land
     * strictly below dir. Example: with dir /d, a.pdf gives /d/a.pdf and passes; ../a.pdf gives
     * /a.pdf and fails; . gives /d itself, which lacks the trailing separator and fails. Null,
     * empty and I/O errors return false.
     */
    private static boolean isInsideDir(String dir, String name) {
        if (name == null || name.isEmpty()) {
            return false;
        }
        try {
            File base = new File(dir).getCanonicalFile();
            File target = new File(base, name).getCanonicalFile();
            return target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Callable from any thread; the handler hides the progress bar and shows the text, unless
     * printerIdle is false when it arrives, in which case the busy toast shows instead.
     */
    private void SendErrMsg(String errMsg){
        Message msg = mHandler.obtainMessage();
        msg.what=-1;
        msg.obj=errMsg;
        msg.sendToTarget();
    }


    /**
     * Renders each page at 2.7 times its size into an ARGB bitmap, e.g. a 100 by 200 page gives
     * 270 by 540. The list is empty when the file cannot be opened, on any rendering error (pages
     * already done are dropped) and below LOLLIPOP, and every caller treats empty as a failed
     * file.
     */
    private ArrayList<Bitmap>  pdfToBitmap(File pdfFile){
        ArrayList<Bitmap> bitmaps = new ArrayList<>();
        try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(pdfFile,  ParcelFileDescriptor.MODE_READ_ONLY)) {
            // Android 5.0 ---5.0以下版本更改以下方式

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                PdfRenderer renderer= new PdfRenderer(fd);

                Bitmap bitmap;
                final int pageCount = renderer.getPageCount();
                Log.e("test_sign", "图片de 张数： "+pageCount);
                for ( int i = 0; i < pageCount; i++) {
                    PdfRenderer.Page page = renderer.openPage(i);

                    int width=(int)(page.getWidth()*2.7);//放大缩小倍数
                    int height=(int)(page.getHeight()*2.7);//放大缩小倍数
                    bitmap = Bitmap.createBitmap(width, height , Bitmap.Config.ARGB_8888);
                    Canvas mCanvas = new Canvas(bitmap);
                    // The white fill comes first so areas the page leaves unpainted print as white
                    // instead of transparent.
                    mCanvas.drawColor(Color.WHITE);
                    mCanvas.drawBitmap(bitmap, 0, 0, null);
                    Rect mRect = new Rect(0, 0, width, height);
                    page.render(bitmap, mRect, null,
                            PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
                    bitmaps.add(bitmap);
                    // close the page
                    page.close();
                }
                // close the renderer
                renderer.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
            bitmaps.clear();
        }

        return bitmaps;
    }


    /**
     * Shared state: getPdfPageCount opens the document into these fields, and pdfToBitmap(double,
     * int) renders from it and then closes it.
     */
    PdfiumCore pdfiumCore=null;
    PdfDocument pdfDocument=null;

    /**
     * Returns the page count, or -1 when the file cannot be opened; it must run before
     * pdfToBitmap(double, int), which reads the fields set here.
     */
    protected int getPdfPageCount(File pdfFile) {
        int pageCount = -1;

        try {
            ParcelFileDescriptor fileDescriptor = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY);
            if (fileDescriptor == null) {
                Log.e(TAG, "pdfToBitmap: " + pdfFile.getPath() );
                Log.e(TAG, "pdfToBitmap: " + fileDescriptor );
                return pageCount;
            }

            pdfiumCore = new PdfiumCore(this);
            pdfDocument = pdfiumCore.newDocument(fileDescriptor);
            pageCount = pdfiumCore.getPageCount(pdfDocument);
            Log.e(TAG, "pdfToBitmap: " + pageCount );
        } catch (IOException e) {
            e.printStackTrace();
        }

        return pageCount;
    }

    /**
     * Renders page 0 only, since any positive page number returns null. The size is the page size
     * times Scale, e.g. 100 by 200 at 2.0 gives 200 by 400. The document is closed afterwards, so
     * getPdfPageCount must run again before another render.
     */
    protected Bitmap pdfToBitmap(double Scale, int pageNumber) {
        if(pageNumber>0||pdfiumCore.getPageCount(pdfDocument)<0){
            return null;
        }
        pdfiumCore.openPage(pdfDocument, pageNumber);
        int pageWidth = (int) (pdfiumCore.getPageWidth(pdfDocument, pageNumber)*Scale);
        int pageHeight = (int) (pdfiumCore.getPageHeight(pdfDocument, pageNumber)*Scale);

        Bitmap bitmap = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.ARGB_8888);
        pdfiumCore.renderPageBitmap(pdfDocument, bitmap, pageNumber, 0, 0,
                pageWidth, pageHeight, true);

        if( pdfDocument != null )
            pdfiumCore.closeDocument( pdfDocument );
        return bitmap;
    }

    /**
     * Asks for camera, storage, Bluetooth and location together; the single Boolean is false if
     * any is refused, and then only a toast appears while the app carries on.
     */
    private void onePermission(){

        RxPermissions rxPermissions = new RxPermissions(MainActivity.this); // 这里直接传Activity就是传Context
                rxPermissions.request(Manifest.permission.CAMERA,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.BLUETOOTH,
                        Manifest.permission.BLUETOOTH_ADMIN,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                        ).subscribe(new Consumer<Boolean>() {
                            @Override
                            public void accept(Boolean granted) throws Exception {
                                Log.e("TAG", "{accept}" + "granted=" + granted);
                                if(!granted){
                                    ToastUtils.showLong(MainActivity.this,"您没有授权该权限，请在设置中打开授权,否则本系统无法提供所有的服务。");
                                }

                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                Log.e("TAG", "{accept}");
                            }
                        }, new Action() {
                            @Override
                            public void run() throws Exception {
                                Log.e("TAG", "{run}");
                            }
                        });
      }


    /**
     * Blocking GET that decodes the body as an image. It returns null on any exception and also
     * when decodeStream cannot decode the data, so callers test for null; as a network call it
     * must run off the main thread, as downloadImageThread does.
     */
    public static Bitmap getHttpBitmap(String url) {
        URL pictureUrl;
        Bitmap bitmap = null;
        HttpURLConnection conn = null;
        try {
            pictureUrl = new URL(url);
            // 获得连接
            conn = (HttpURLConnection) pictureUrl.openConnection();
            conn.connect();
            // 获取到这个bitmap图片
            InputStream in = conn.getInputStream();
            Log.i("MyTag","******************InputStream:"+in+"******************");
            bitmap = BitmapFactory.decodeStream(in);
            //关闭流
            in.close();
            conn.disconnect();//断开连接
        } catch (Exception e) {
            Log.i("MyTag","******************************************");
            Log.i("MyTag","error:"+e.toString());
            if(conn!=null){
                conn.disconnect();
            }
        }
        Log.i("Debug","bitmap:"+bitmap);
        return bitmap;
    }

	/**
     * 该方法用来将bitmap保存到手机系统相册中
     *
     * @param bitmap   保存的图片
     * @param fileName 图片名称
     * @param context  上下文
     */

    public boolean saveToDcim(Bitmap bitmap, String fileName, Context context) {
        // Inserts a MediaStore row, then writes the bitmap into it as JPEG at quality 100. From
        // API Q the image lands in a DCIM subfolder; older systems get a DATA path in the app's
        // external files folder with .JPEG appended. Returns false if opening or writing the
        // stream throws; success is followed by a scan broadcast.
        ContentValues values = new ContentValues();
        //1.设置文件名
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        //2.设置文件描述
        values.put(MediaStore.Images.Media.DESCRIPTION, fileName);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        //3.设置图片的存储路径
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM+"/易金晶");
        }
        else{
            values.put(MediaStore.MediaColumns.DATA, context.getExternalFilesDir("").getAbsolutePath()+"/"+fileName+".JPEG");
        }
        //4.设置图片类型
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");


        //5.向媒体库中插入一条数据,insertUri表示的就是插入成功后所在的标记路径
        Uri insertUri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,values);

        //6.从insertUri中获取到图片的流,并将bitmap写到媒体库中
        OutputStream outputStream;
        try {
            outputStream = context.getContentResolver().
                    openOutputStream(insertUri);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            outputStream.flush();
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        //7.发送广播,通知系统图库更新
        Intent scannerIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scannerIntent.setData(insertUri);
        context.sendBroadcast(scannerIntent);
        //到这里图片存储到系统相册就完成了
        return true;
    }


	//这里是将bitmap按照固定大小的比例进行缩小或者放大
    public Bitmap bitMapScale(Bitmap bitmap,float scale){
        //缩放比例
        Matrix matrix = new Matrix();
        //使用后乘
        matrix.postScale(scale, scale);
        // Scales both sides by the same factor, e.g. 800 by 600 at 0.5 gives 400 by 300; the
        // source bitmap is not recycled here.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),bitmap.getHeight(), matrix, true);
    }

    /**
     * 以固定的宽度，适当压缩Bitmap
     *
     * @param bm        原始图
     * @param fitWidth    限定的宽
     * @return dstbm    生成图
     *
     */
    public static Bitmap fitBitmap(Bitmap bm, int fitWidth ) {
        // Scales uniformly so the width becomes fitWidth, e.g. 1000 by 2000 fit to 600 uses factor
        // 0.6 and gives 600 by 1200. The source is recycled when a new bitmap was made, so callers
        // must not use it again; createBitmap may hand back the same object, and the equals check
        // keeps that one alive.
        int width = bm.getWidth();
        int height = bm.getHeight();
        // 设置想要的缩放大小
        float scaleWidth = ((float) fitWidth) / width;

        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleWidth);

        // 生成缩放后的bitmap
        Bitmap resizeBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);

        // 避免内存泄露
        if (bm != null && !bm.equals(resizeBitmap) && !bm.isRecycled()) {
            bm.recycle();
        }
        return resizeBitmap;
    }
}
