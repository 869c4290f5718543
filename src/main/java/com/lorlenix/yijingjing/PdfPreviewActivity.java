/*
 * Downloads a PDF from the URL passed in the intent, renders each page to a bitmap, shows one page
 * at a time with previous and next buttons, and sends either the shown page or all pages to a
 * Bluetooth printer. onCreate starts the download on a background thread, and its result reaches
 * the UI thread through mHandler, which renders the file and fills bitmaps. The print buttons post
 * message codes to sHandler, which queues PrintCurrPage or AllPrints on a dedicated print thread.
 * Each job reads the saved printer from the local database, picks a driver by the first token of
 * the printer name, and sends code 3 back to hide the progress views. CurrPage, Pages and bitmaps
 * are shared between the UI handlers and the print thread.
 */
package com.lorlenix.yijingjing;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dascom.print.PrintCommands.ESCP;
import com.dascom.print.Transmission.BluetoothPipe;
import com.dascom.print.Transmission.Pipe;
import com.lorlenix.yijingjing.Sql.DatabaseHelper;
import com.lorlenix.yijingjing.util.BluetoothUtil;
import com.lorlenix.yijingjing.util.HttpDownloader;
import com.lorlenix.yijingjing.util.ImagePiece;
import com.lorlenix.yijingjing.util.ImageSplitter;
import com.lorlenix.yijingjing.util.ToastUtils;
import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.zqprintersdk.ZQPrinterSDK;

import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import zpCPCLSDK.zpCPCLSDK.zp_cpcl_BluetoothPrinter;

public class PdfPreviewActivity extends AppCompatActivity {
    /**
     * Download source taken from the intent's PDFUrl extra; downloadPDFThread reads it once.
     */
    private String PdfUrl;
    private ImageView imageView;
    private Button printBtn;
    private Button allPrintBtn;
    private Button prvBtn;
    private Button nextBtn;
    private Button retBtn;
    /**
     * Index into bitmaps of the page on screen. It starts from the intent's Pages extra, so the
     * first page shown can be any index, not just 0.
     */
    private int CurrPage;
    /**
     * Page count, set only after a successful render and 0 until then; the next and previous
     * handlers compare CurrPage against it.
     */
    private int Pages;
    /**
     * Folder the PDF is downloaded into as printPrev.pdf; the same path is read back for the
     * preview and for the all-pages DS print.
     */
    private String FilePath;
    /**
     * One rendered bitmap per PDF page, in page order, filled by mHandler on the UI thread and
     * read by the print jobs on the print thread.
     */
    private ArrayList<Bitmap> bitmaps;
    private ProgressBar mProgressBar;
    private TextView Tstxt;

    /**
     * Log tag used by getPdfPageCount.
     */
    protected String TAG="LorleNix";
    /**
     * The Bluetooth pipe for DS printers. It is kept open across a print job and is nulled after
     * the status poll or an I/O error closes it, so the next DS job opens a fresh one.
     */
    Pipe pipe;
    /**
     * Print jobs run one after another on this thread, so the Bluetooth I/O and the waits for the
     * printer do not block the UI thread.
     */
    private Handler printHandler;

    /**
     * Views are looked up only after setContentView, and the print thread is started before any
     * click can post a job to printHandler. The download runs while the preview waits; until
     * mHandler renders the pages, bitmaps is null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarFullTransparent();
        setAndroidNativeLightStatusBar(this, true);
        onePermission();
        setContentView(R.layout.activity_pdf_preview);
        printBtn = findViewById(R.id.PrintBtn);
        allPrintBtn = findViewById(R.id.allPrintBtn);
        prvBtn = findViewById(R.id.prvBtn);
        nextBtn = findViewById(R.id.nextBtn);
        retBtn = findViewById(R.id.retBtn);
        imageView = findViewById(R.id.imageView);

        Intent intent = this.getIntent();
        Bundle bundle = intent.getExtras();
        // getExtras must not be null here, since both the URL and the starting page index come
        // from it.
        PdfUrl = bundle.getString("PDFUrl");
        CurrPage = bundle.getInt("Pages");
        mProgressBar = findViewById(R.id.progressBar);
        Tstxt=findViewById(R.id.stext);
        // External storage root plus download/. The permission request above is asynchronous and
        // does not delay the download started next.
        FilePath = Environment.getExternalStorageDirectory() + "/download/";
        new downloadPDFThread().start();
        // A single HandlerThread runs jobs in the order they are posted, so pressing print twice
        // queues the second job behind the first.
        HandlerThread printThread = new HandlerThread("print");
        printThread.start();
        printHandler = new Handler(printThread.getLooper());

        // Turns Bluetooth on if it is off, so that a printer connection can be attempted later.
        if(!BluetoothUtil.getBlueToothStatus(PdfPreviewActivity.this))
        {
            BluetoothUtil.setBlueToothStatus(PdfPreviewActivity.this, true);
        }



        //上一页
        prvBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Guarded so index 0 is never decremented; reaching 0 then disables prev.
                if (CurrPage > 0) {
                    CurrPage--;
                    imageView.setImageBitmap(bitmaps.get(CurrPage));
                }
                if (CurrPage == 0) {
                    prvBtn.setEnabled(false);
                }
                // Re-enables next whenever the new page is not the last; e.g. with 5 pages and
                // CurrPage 3, next stays usable.
                if (Pages - 1 > CurrPage) {
                    nextBtn.setEnabled(true);
                }
            }
        });

        //下一页
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (CurrPage < Pages) {
                    CurrPage++;
                    imageView.setImageBitmap(bitmaps.get(CurrPage));
                }
                // Disables next on the last index, Pages - 1; e.g. with 3 pages, moving from 1 to
                // 2 disables it.
                if (CurrPage == (Pages - 1)) {
                    nextBtn.setEnabled(false);
                }
                // Prev is enabled whenever the document has more than one page, since after a
                // forward step CurrPage is at least 1.
                if (Pages - 1 > 0) {
                    prvBtn.setEnabled(true);
                }
            }
        });

        //本页打印
        printBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Code 1 prints the page shown at the moment the message is handled.
                sHandler.sendEmptyMessage(1);
            }
        });
        //统一打印
        allPrintBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Code 0 prints every rendered page.
                sHandler.sendEmptyMessage(0);
            }
        });

        //返回
        retBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns to the caller with RESULT_CANCELED and no data.
                setResult(RESULT_CANCELED, null);
                finish();
            }
        });


    }

    /**
     * quitSafely lets jobs already posted to the print thread run to completion and then stops its
     * looper, so a job in progress is not cut off.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        printHandler.getLooper().quitSafely();
    }

    // 打印处理程序
    boolean printerIdle=true;
    /**
     * Message codes: 0 prints all pages, 1 prints the current page, both on the print thread, and
     * any other value, 3 in this file, hides the progress bar and status text after a job or an
     * early return.
     */
    private Handler sHandler = new Handler(){
        // Runs on the UI thread, because the handler is created there during construction; this is
        // why the progress views can be touched directly.
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                //统一打印
                if (!printerIdle) {
                    ToastUtils.showLong(PdfPreviewActivity.this, "打印机忙，请稍后重试！");
                    return;
                }
                mProgressBar.setVisibility(View.VISIBLE);
                Tstxt.setText("正在打印...");
                Tstxt.setVisibility(View.VISIBLE);
                // The job runs on the print thread, and its completion comes back as code 3.
                printHandler.post(() -> AllPrints());
            } else if (msg.what == 1) {
                mProgressBar.setVisibility(View.VISIBLE);
                Tstxt.setText("正在打印...");
                Tstxt.setVisibility(View.VISIBLE);
                // CurrPage is copied now so that paging while the job waits in the queue does not
                // change which page is printed.
                int page = CurrPage;
                printHandler.post(() -> PrintCurrPage(page));
            } else {
                // Code 3, sent by both print jobs when they finish or return early.
                Tstxt.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.GONE);
                return;
            }
        }
    };

    /**
     * Prints one page on the print thread. It reads the printer row, chooses a driver from the
     * first token of the name, scales the page bitmap to that printer's width, and sends it in
     * strips or as one image. An Exception anywhere is logged, and the method still ends by
     * sending code 3.
     */
    private void PrintCurrPage(int currPage) {
        try{
            // 获取蓝牙打印机
            DatabaseHelper dbHelper = new DatabaseHelper(this, "YjjDb");
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // Only the row with id 1 is read; if several rows came back the last would win, and
            // with none the name stays empty and the setup dialog is shown. The model is taken
            // from oldname, not name.
            Cursor cursor = db.query("printInfo", new String[]{"id", "oldname", "address", "name"}, "id=?", new String[]{"1"}, null, null, null);
            String name = "";
            String address = "";
            while (cursor.moveToNext()) {
                address = cursor.getString(cursor.getColumnIndex("address"));
                name = cursor.getString(cursor.getColumnIndex("oldname"));
            }
            cursor.close();
            dbHelper.close();

            //没有蓝牙打印机,提示设置
            if (name==null||name.isEmpty()) {
                // The dialog must be built on the UI thread, so it is posted there; its OK button
                // opens BluetoothActivity to pick a printer.
                runOnUiThread(() -> new AlertDialog.Builder(this)
                        .setTitle("打印提示")
                        .setMessage("请先设置打印机")
                        .setIcon(R.mipmap.ic_launcher)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(PdfPreviewActivity.this, BluetoothActivity.class);
                                startActivity(intent);
                            }
                        })
                        .create()
                        .show());

                // Hides the progress views before this early return, because the final send at the
                // end is skipped.
                sHandler.sendEmptyMessage(3);
                return;
            }

            // Dash and underscore both act as separators; e.g. "CC4-01" becomes ["CC4", "01"] and
            // str[0] is "CC4".
            String[] str = name.replace("-", "_").split("_");

            //获取当前页位图
            Bitmap pageimage = bitmaps.get(currPage);

            // These four models need an exact first token, while AB and DS below only need the
            // token to start with those letters.
            if (str[0].equals("CC3") || str[0].equals("CC4")|| str[0].equals("CS4")|| str[0].equals("HDT334")) {
                zp_cpcl_BluetoothPrinter bp = new zp_cpcl_BluetoothPrinter(PdfPreviewActivity.this);
                // A failed connect only shows a toast; the printing calls below still run.
                if (!bp.connect(address)) {
                    Toast.makeText(PdfPreviewActivity.this, "打印机连接失败！", Toast.LENGTH_LONG).show();
                }
                Bitmap bitmap;
                if (str[0].equals("CC3")) {
                    // Target widths in pixels are 600 for CC3 and 825 for the others; fitBitmap
                    // keeps the aspect ratio.
                    bitmap = fitBitmap(pageimage, 600);
                } else {
                    bitmap = fitBitmap(pageimage, 825);
                }

                // Each strip is sent as its own page setup and print. Worked example: a 595 x 842
                // point page renders at 1606 x 2273; scaled to 825 wide it is about 1168 tall, so
                // 600-pixel strips give ceil(1.95) = 2 pieces and the HDT334's 120-pixel strips
                // give ceil(9.73) = 10.
                int stripHeight = 600;
                if (str[0].equals("HDT334")) stripHeight = 120;

                List<ImagePiece> pieces = ImageSplitter.split(bitmap, 1, (int) Math.ceil(bitmap.getHeight() / (double) stripHeight));

                for (int l = 0; l < pieces.size(); l++) {
                    bp.pageSetup(pieces.get(l).bitmap.getWidth(), pieces.get(l).bitmap.getHeight());
                    bp.drawGraphic(0, 0, 0, 0, pieces.get(l).bitmap);
                    bp.print(0, 0);
                }

                int state;
                // Waits 3 s, then reads the status. A -1 ends the loop with a 1 s pause and a
                // disconnect; otherwise it reads up to two more times and disconnects after the
                // second. So the connection is closed after at most three status reads.
                Thread.sleep(3000);
                state = bp.GetStatus();
                int z = 0;
                while (z < 2) {
                    if (state == -1) {
                        Thread.sleep(1000);
                        bp.disconnect();
                        break;
                    } else {
                        state = bp.GetStatus();
                        z++;
                        if (z > 1) {
                            bp.disconnect();
                        }
                    }
                }


            } else {
                // Starts-with test: any first token beginning with AB takes this path.
                if (str[0].indexOf("AB") == 0) {
                    // Scaled by 0.93 and then fitted to 825 wide, so the final width is 825
                    // whatever the first scale. Strips here are 1024 pixels tall; e.g. a page 1168
                    // pixels tall gives 2 pieces.
                    Bitmap bitmap_1 = bitMapScale(pageimage, 0.93f);
                    Bitmap bitmap_2 = fitBitmap(bitmap_1, 825);
                    List<ImagePiece> pieces = ImageSplitter.split(bitmap_2, 1, (int) Math.ceil(bitmap_2.getHeight() / 1024.0));

                    final ZQPrinterSDK prn = new ZQPrinterSDK();
                    //不使用BLE
                    prn.EnableBLE(false);
                    //设置字符集
                    prn.SetCharacterSet("gb2312");

                    //连接
                    if (prn.Prn_Connect(address, PdfPreviewActivity.this) != 0) {
                        //连接失败
                        Toast.makeText(PdfPreviewActivity.this, "打印机连接失败！", Toast.LENGTH_LONG).show();
                    } else {
                        //保存设置
                        SharedPreferences shared = getSharedPreferences("com.example.zqprintersdkdemo_preferences", Context.MODE_PRIVATE);
                        // The connected address is saved under DefaultPort only when the connect
                        // returned 0.
                        SharedPreferences.Editor edit = shared.edit();
                        edit.putString("DefaultPort", address);
                        edit.commit();
                    }

                    //打印
                    prn.Prn_SetAlignment(1);
                    // Alignment 1 is set for a single page; AllPrints uses 0.
                    for (int l = 0; l < pieces.size(); l++) {
                        prn.Prn_PrintBitmap(pieces.get(l).bitmap, 0);
                    }
                    // Disconnects right after the last strip is sent.
                    prn.Prn_Disconnect();
                } else if (str[0].indexOf("DS") == 0) {
                    // DS 打印
                    try {
                        // 打开蓝牙设备
                        if (pipe == null)
                            pipe = new BluetoothPipe(address);
                        // 使用指定的设备打开打印机进行打印
                        ESCP Printer = new ESCP(pipe);
                        // Page length is set once before printing; the product is 994.654, rounded
                        // to 995.
                        Printer.setPageLenOnce(Math.round(42.20f * 23.57f));

                        // Widens the page by 105 pixels, e.g. 1606 becomes 1711 wide at a scale of
                        // about 1.065; the whole page goes as one bitmap followed by a form feed.
                        Bitmap bitmap = fitBitmap(pageimage, pageimage.getWidth() + 105);
                        Printer.printBitmap(bitmap, 0, 0);
                        Printer.formFeed();

                        // 轮询打印机状态，空闲或超过3次后关闭连接
                        int i = 0;
                        int count = 0;
                        // Polls every 2 s. The loop ends when the status text contains either
                        // marker at an index above 0, or on the fourth poll (count > 3), so it
                        // waits about 8 s at most; each of those exits closes the pipe.
                        while (i == 0) {

                            String buftext = "";
                            try {
                                buftext = Printer.getBtDevStatus();
                                int idx1 = buftext.indexOf("缓冲非空");
                                int idx2 = buftext.indexOf("设备不忙");
                                Thread.sleep(2000);
                                count++;
                                if (idx1 > 0 || idx2 > 0 || count > 3) {
                                    // Sets the flag that the all-pages handler checks before
                                    // starting a job.
                                    printerIdle = true;

                                    pipe.close();
                                    pipe = null;

                                    i = 1;
                                }

                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                break;
                            }
                        }

                    } catch (IOException ex) {
                        ex.printStackTrace();
                        // The error may come from opening the pipe itself, in which case pipe is
                        // still null here.
                        if (pipe != null) {
                            pipe.close();
                            pipe = null;
                        }
                        Toast.makeText(PdfPreviewActivity.this, "打印机连接失败！", Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Reached when the first token matches none of the known models.
                    Toast.makeText(PdfPreviewActivity.this, "打印机没有设置!\n或者不支持此蓝牙打印机。", Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Sent after every path except the early return above, including after a caught Exception.
        sHandler.sendEmptyMessage(3);


    }

    /**
     * Prints every page on the print thread. It uses the same printer lookup and model choice as
     * PrintCurrPage, but opens one connection for all pages. The CC, CS, HDT334 and AB paths use
     * the preview bitmaps, while the DS path renders the file again.
     */
    private void AllPrints() {
        try {
            // 获取蓝牙打印机
            DatabaseHelper dbHelper = new DatabaseHelper(this, "YjjDb");
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // Same id 1 lookup as PrintCurrPage, with oldname as the model.
            Cursor cursor = db.query("printInfo", new String[]{"id", "oldname", "address", "name"}, "id=?", new String[]{"1"}, null, null, null);
            String name = "";
            String address = "";
            while (cursor.moveToNext()) {
                address = cursor.getString(cursor.getColumnIndex("address"));
                name = cursor.getString(cursor.getColumnIndex("oldname"));
            }
            cursor.close();
            dbHelper.close();

            //没有蓝牙打印机,提示设置
            if (name==null||name.isEmpty()) {
                runOnUiThread(() -> new AlertDialog.Builder(this)
                        .setTitle("打印提示")
                        .setMessage("请先设置打印机")
                        .setIcon(R.mipmap.ic_launcher)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(PdfPreviewActivity.this, BluetoothActivity.class);
                                startActivity(intent);
                            }
                        })
                        .create()
                        .show());

                // Hides the progress views before this early return.
                sHandler.sendEmptyMessage(3);
                return;
            }

            String[] str = name.replace("-", "_").split("_");





            // One connection carries the strips of every page, and the status poll and disconnect
            // run once after the last page.
            if (str[0].equals("CC3") || str[0].equals("CC4") || str[0].equals("CS4")|| str[0].equals("HDT334")) {
                zp_cpcl_BluetoothPrinter bp = new zp_cpcl_BluetoothPrinter(PdfPreviewActivity.this);
                if (!bp.connect(address)) {
                    Toast.makeText(PdfPreviewActivity.this, "打印机连接失败！", Toast.LENGTH_LONG).show();
                }
                // Pages are sent in index order, and each is scaled and split on its own; e.g.
                // three pages 1168 pixels tall give 6 strips at 600 pixels.
                for (int k = 0; k < bitmaps.size(); k++) {
                    Bitmap bitmap;

                    if (str[0].equals("CC3")) {
                        bitmap = fitBitmap(bitmaps.get(k), 600);
                    } else {
                        bitmap = fitBitmap(bitmaps.get(k), 825);
                    }

                    int stripHeight=600;
                    if(str[0].equals("HDT334")) stripHeight=120;

                    List<ImagePiece> pieces = ImageSplitter.split(bitmap, 1, (int) Math.ceil(bitmap.getHeight() / (double) stripHeight));

                    for (int l = 0; l < pieces.size(); l++) {
                        bp.pageSetup(pieces.get(l).bitmap.getWidth(), pieces.get(l).bitmap.getHeight());
                        bp.drawGraphic(0, 0, 0, 0, pieces.get(l).bitmap);
                        bp.print(0, 0);
                    }
                }

                // Same poll as the single-page path, at most three status reads, ending in a
                // disconnect.
                int state;
                Thread.sleep(3000);
                state = bp.GetStatus();
                int z = 0;
                while (z < 2) {
                    if (state == -1) {
                        Thread.sleep(1000);
                        bp.disconnect();
                        break;
                    } else {
                        state = bp.GetStatus();
                        z++;
                        if (z > 1) {
                            bp.disconnect();
                        }
                    }
                }


            } else {
                // Unlike the single-page path, pages here are fitted straight to 825 without the
                // 0.93 pre-scale, and alignment is 0.
                if (str[0].indexOf("AB") == 0) {
                    final ZQPrinterSDK prn = new ZQPrinterSDK();
                    //不使用BLE
                    prn.EnableBLE(false);
                    //设置字符集
                    prn.SetCharacterSet("gb2312");

                    if (prn.Prn_Connect(address, PdfPreviewActivity.this) != 0) {
                        //连接失败
                        Toast.makeText(PdfPreviewActivity.this, "打印机连接失败！", Toast.LENGTH_LONG).show();
                    } else {
                        //保存设置
                        SharedPreferences shared = getSharedPreferences("com.example.zqprintersdkdemo_preferences", Context.MODE_PRIVATE);
                        SharedPreferences.Editor edit = shared.edit();
                        edit.putString("DefaultPort", address);
                        edit.commit();
                    }

                    // All pages share the one connection opened above.
                    for (int k = 0; k < bitmaps.size(); k++) {

                        Bitmap bitmap = bitmaps.get(k);
                        bitmap = fitBitmap(bitmap, 825);
                        List<ImagePiece> pieces = ImageSplitter.split(bitmap, 1, (int) Math.ceil(bitmap.getHeight() / 1024.0));

                        //打印
                        prn.Prn_SetAlignment(0);
                        for (int l = 0; l < pieces.size(); l++) {
                            prn.Prn_PrintBitmap(pieces.get(l).bitmap, 0);
                        }
                    }
                    // A separate thread also calls Prn_Disconnect 5 s later, besides the call on
                    // the print thread right after it.
                    new Thread(){
                        @Override
                        public void run() {
                            super.run();
                            try {
                                Thread.sleep(5000);
                                prn.Prn_Disconnect();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }.start();
                        prn.Prn_Disconnect();
                } else if (str[0].indexOf("DS") == 0) {

                    // DS 打印
                    try {
                        // 打开蓝牙设备
                        if (pipe == null)
                            pipe = new BluetoothPipe(address);

                        // The DS branch renders the previewed PDF again instead of using the
                        // preview bitmaps.
                        ArrayList<Bitmap> Listbp = pdfToBitmap(new File(FilePath + "printPrev.pdf"));

                        // 使用指定的设备打开打印机进行打印
                        ESCP Printer = new ESCP(pipe);
                        // Same page length as the single-page path, set once for the whole job.
                        Printer.setPageLenOnce(Math.round(42.20f * 23.57f));

                        // Each page gets its own form feed, so the pages are fed one at a time.
                        for (int k = 0; k < Listbp.size(); k++) {
                            Bitmap bitmap = Listbp.get(k);
                            bitmap = fitBitmap(bitmap, bitmap.getWidth() + 105);
                            Printer.printBitmap(bitmap, 0, 0);
                            Printer.formFeed();
                        }


                        // 轮询打印机状态，空闲或超过3次后关闭连接
                        int i = 0;
                        int count = 0;
                        // Same poll as the single-page DS path; it runs once after all pages are
                        // sent.
                        while (i == 0) {

                            String buftext = "";
                            try {
                                buftext = Printer.getBtDevStatus();
                                int idx1 = buftext.indexOf("缓冲非空");
                                int idx2 = buftext.indexOf("设备不忙");
                                Thread.sleep(2000);
                                count++;
                                if (idx1 > 0 || idx2 > 0 || count > 3) {
                                    printerIdle = true;

                                    pipe.close();
                                    pipe = null;
                                    i = 1;
                                }

                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                break;
                            }
                        }

                    } catch (IOException ex) {
                        ex.printStackTrace();
                        // 打开蓝牙设备出错
                        if (pipe != null) {
                            pipe.close();
                            pipe = null;
                        }
                        Toast.makeText(PdfPreviewActivity.this, "打印机连接失败！", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(PdfPreviewActivity.this, "打印机没有设置!\n或者不支持此蓝牙打印机。", Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Reached after every path except the early return above.
        sHandler.sendEmptyMessage(3);
    }

    /**
     * Network I/O runs on its own thread because it is not allowed on the UI thread. A result of 0
     * counts as success and becomes message 1; any other value becomes message 0.
     */
    class downloadPDFThread extends Thread {
        public void run() {
            HttpDownloader httpDownloader = new HttpDownloader();
            int result = httpDownloader.downloadFiles(PdfUrl, FilePath, "printPrev.pdf");
            System.out.println("下载结果：" + result);
            if (result == 0) {
                mHandler.sendEmptyMessage(1);
            } else {
                mHandler.sendEmptyMessage(0);
            }
        }
    }

    /**
     * Runs on the UI thread. On success it renders the PDF, sets the navigation buttons around
     * CurrPage, and shows that page. On failure, or when the PDF renders no page, it disables
     * printing and shows a toast.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                File FPath = new File(FilePath + "printPrev.pdf");
                bitmaps = pdfToBitmap(FPath);
                if (bitmaps.isEmpty()) {
                    // An empty list, which pdfToBitmap returns on any rendering error or below
                    // Lollipop, is sent through the failure branch as code 0.
                    sendEmptyMessage(0);
                    return;
                }
                printBtn.setEnabled(true);
                allPrintBtn.setEnabled(true);
                printBtn.setEnabled(true);
                //首页
                if (bitmaps.size() > 0 && CurrPage == 0) {
                    prvBtn.setEnabled(false);
                } else {
                    prvBtn.setEnabled(true);
                }
                // Next is disabled when the starting page is the last one, e.g. 4 pages and
                // CurrPage 3.
                if (bitmaps.size() == CurrPage + 1) {
                    nextBtn.setEnabled(false);
                } else {
                    nextBtn.setEnabled(true);
                }
                mProgressBar.setVisibility(View.GONE);
                imageView.setImageBitmap(bitmaps.get(CurrPage));
                // Pages is set only here, after the first page is shown.
                Pages = bitmaps.size();
            } else {
                // Code 0 comes from a failed download or an empty render; prevBtn is left in its
                // current state.
                if (msg.what == 0) {
                    mProgressBar.setVisibility(View.GONE);
                    printBtn.setEnabled(false);
                    allPrintBtn.setEnabled(false);
                    printBtn.setEnabled(false);
                    nextBtn.setEnabled(false);
                    Toast.makeText(PdfPreviewActivity.this, "报表文件下载出错", Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    /**
     * Opens the file with PdfiumCore, stores the core and document in the fields below, and
     * returns the page count, or -1 if opening fails. It must run before pdfToBitmap(double, int),
     * which reads those fields.
     */
    protected int getPdfPageCount(File pdffile) {
        try {

            ParcelFileDescriptor parcelFileDescriptor = ParcelFileDescriptor
                    .open(pdffile, ParcelFileDescriptor.MODE_READ_ONLY);
            if (parcelFileDescriptor == null) {
                Log.e(TAG, "pdfToBitmap: " + pdffile.getPath());
                Log.e(TAG, "pdfToBitmap: " + parcelFileDescriptor);
                return -1;
            }
            pdfiumCore = new PdfiumCore(this);
            pdfDocument = pdfiumCore.newDocument(parcelFileDescriptor);
            int i = pdfiumCore.getPageCount(pdfDocument);

            Log.e(TAG, "pdfToBitmap: " + i);
            return i;

        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * 放大缩小图片，按目标宽度等比缩放。原图不回收：它可能是仍在预览的页面
     */
    public static Bitmap fitBitmap(Bitmap bitmap, int w) {
        // Scale is the target width over the current width, applied to both axes; e.g. 1606 x 2273
        // fitted to 825 uses 0.5137 and gives about 825 x 1168. Filtering is on, so downscaled
        // text is smoothed.
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        Matrix matrix = new Matrix();
        float scale = ((float) w) / width;

        matrix.postScale(scale, scale);
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }

    /**
     * Set by getPdfPageCount and read by pdfToBitmap(double, int); both stay null until
     * getPdfPageCount runs.
     */
    PdfiumCore pdfiumCore = null;
    PdfDocument pdfDocument = null;

    /**
     * 使用pdfium按比例渲染页面
     *
     * @param scale     缩放比例参数
     * @param pageIndex 页索引
     */
    protected Bitmap pdfToBitmap(double scale, int pageIndex) {
        // Only page index 0 is rendered; any higher index returns null, as does a negative page
        // count.
        if (pageIndex > 0 || pdfiumCore.getPageCount(pdfDocument) < 0) {
            return null;
        }

        pdfiumCore.openPage(pdfDocument, pageIndex);
        int width = (int) (pdfiumCore.getPageWidth(pdfDocument, pageIndex) * scale);
        int height = (int) (pdfiumCore.getPageHeight(pdfDocument, pageIndex) * scale);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        pdfiumCore.renderPageBitmap(pdfDocument, bitmap, pageIndex, 0, 0,
                width, height, true);


        // The document is closed after rendering, so a second call needs getPdfPageCount to open
        // it again.
        if (null != pdfDocument) {
            pdfiumCore.closeDocument(pdfDocument);
        }
        return bitmap;
    }

    //pdf转换图片
    private ArrayList<Bitmap> pdfToBitmap(File file) {
        // Renders each page with the platform PdfRenderer. Below Lollipop the list stays empty; on
        // any Exception a partial list is cleared rather than returned. The descriptor is closed
        // by the try-with-resources.
        ArrayList<Bitmap> bitmapList = new ArrayList<>();
        try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                PdfRenderer pdfRenderer = new PdfRenderer(fd);
                int pageCount = pdfRenderer.getPageCount();
                Log.e("test_sign", "图片de 张数： " + pageCount);
                for (int i = 0; i < pageCount; i++) {
                    PdfRenderer.Page page = pdfRenderer.openPage(i);
                    // Pages render at 2.7 times their point size with fractions truncated; e.g.
                    // 595 x 842 becomes 1606 x 2273.
                    int width = (int) (page.getWidth() * 2.7);
                    int height = (int) (page.getHeight() * 2.7);
                    // ARGB_8888 uses 4 bytes a pixel, so a 1606 x 2273 page takes about 14.6 MB,
                    // and every page stays in memory for the life of the preview.
                    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    // Filled white first, so areas the page leaves untouched come out opaque white
                    // rather than transparent.
                    canvas.drawColor(Color.WHITE);
                    canvas.drawBitmap(bitmap, 0, 0, null);
                    page.render(bitmap, new Rect(0, 0, width, height), null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    bitmapList.add(bitmap);
                    page.close();
                }
                pdfRenderer.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            bitmapList.clear();
        }
        return bitmapList;
    }

    //权限申请
    private void onePermission() {
        // RxPermissions emits a single Boolean that is true only if every listed permission is
        // granted; false shows a toast. The request does not block onCreate.
        new RxPermissions(this).request(

                Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {
                        Log.e("TAG", "{accept}granted=" + aBoolean);
                        if (!aBoolean) {
                            Toast.makeText(PdfPreviewActivity.this, "您没有授权该权限，请在设置中打开授权,否则本系统无法提供所有的服务。", Toast.LENGTH_SHORT).show();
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

    //实现沉浸式状态栏
    protected void setStatusBarFullTransparent() {

        // On Lollipop and later the status bar becomes transparent and the layout extends under
        // it; on KitKat only the translucent flag is available.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            //布局延伸到状态栏下
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //19表示4.4
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }


    /**
     * setSystemUiVisibility replaces the whole flag set, so this overrides the flags set in
     * setStatusBarFullTransparent. With dark true the status bar icons are drawn dark, and
     * LAYOUT_FULLSCREEN is kept either way.
     */
    private static void setAndroidNativeLightStatusBar(Activity activity, boolean dark) {
        View decor = activity.getWindow().getDecorView();
        if (dark) {
            //状态栏字体深色
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        } else {
            //状态栏字体浅色
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    //缩放位图
    public Bitmap bitMapScale(Bitmap bitmap,float sx) {
        // Scales both axes by sx with filtering; e.g. 0.93 turns a page 1606 pixels wide into
        // about 1494.
        Matrix m = new Matrix();
        m.postScale(sx, sx);   //长和宽放大缩小的比例
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
    }
}
