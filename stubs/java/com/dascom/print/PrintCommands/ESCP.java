/*
 * Stand-in for the Dascom print SDK's ESC/P commands (a device driver, not served here).
 * Each command is written to the pipe; the status answers as an idle printer would.
 */
package com.dascom.print.PrintCommands;

import android.graphics.Bitmap;

import com.dascom.print.Transmission.Pipe;

public class ESCP {

    private final Pipe pipe;

    public ESCP(Pipe pipe) {
        this.pipe = pipe;
    }

    public void setPageLenOnce(int length) {
        pipe.send("pageLen " + length);
    }

    public void printBitmap(Bitmap bitmap, int x, int y) {
        pipe.send("bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    public void formFeed() {
        pipe.send("formFeed");
    }

    public String getBtDevStatus() {
        return "状态：设备不忙";
    }
}
