/*
 * Exposes native calls to the page in a WebView; most of them only post a Message to the hosting
 * window's handler, carrying a what code and the page's argument, so that handler's thread does
 * the work. openLand and pdfPreview instead start their activities at once from the stored
 * context. The what code is the only thing in each message that tells the requests apart.
 */
package com.lorlenix.yijingjing;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * 网页通过 lorlenixApp 调用的本地方法，消息交给所在窗口的 mHandler 处理
 */
public class JavaScriptinterface {

    private Context mContext;
    private Handler mHandler;

    /**
     * The webView argument is accepted but not kept.
     */
    public JavaScriptinterface(Context context, WebView webView, Handler handler) {
        mContext = context;
        mHandler = handler;
    }

    private void sendMsg(int what, Object obj) {
        mHandler.obtainMessage(what, obj).sendToTarget();
    }

    //打印PDF，url为PDF地址
    @JavascriptInterface
    public void printPdf(String url) {
        sendMsg(0, url);
    }

    //下载图片到相册，格式：目录地址$文件名1~文件名2...
    @JavascriptInterface
    public void downImage(String str) {
        sendMsg(-2, str);
    }

    //下载文件，格式：文件地址$文件名
    @JavascriptInterface
    public void downFile(String str) {
        sendMsg(2, str);
    }

    //分享文件到微信，格式：文件地址$文件名
    @JavascriptInterface
    public void shareFile(String str) {
        sendMsg(5, str);
    }

    //屏幕方向，0横屏，其它竖屏
    @JavascriptInterface
    public void setOrientation(int type) {
        // The int is boxed into an Integer and travels as the message's obj.
        sendMsg(7, type);
    }

    //关闭窗口
    @JavascriptInterface
    public void closeWindow() {
        // These requests carry no argument, only the what code.
        mHandler.sendEmptyMessage(8);
    }

    //检查版本更新
    @JavascriptInterface
    public void checkUpdate() {
        mHandler.sendEmptyMessage(9);
    }

    //打开横屏网页
    @JavascriptInterface
    public void openLand(String url) {
        // Unlike the other calls, this one does not go through mHandler and starts the activity
        // from the calling thread.
        Intent intent = new Intent(mContext, LandActivity.class);
        intent.putExtra("url", url);
        mContext.startActivity(intent);
    }

    //预览PDF，page为首先显示的页(从0开始)
    @JavascriptInterface
    public void pdfPreview(String url, int page) {
        Intent intent = new Intent(mContext, PdfPreviewActivity.class);
        intent.putExtra("PDFUrl", url);
        // The page index is passed unchanged under Pages, next to the address under PDFUrl.
        intent.putExtra("Pages", page);
        mContext.startActivity(intent);
    }
}
