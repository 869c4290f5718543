/*
 * Stand-in for the ZQ printer SDK (a device driver, not served here).
 * Prn_Connect answers 0 for a well-formed Bluetooth address and -1 otherwise; what the
 * printer is sent is kept, in order, in SENT for tests to read.
 */
package com.zqprintersdk;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ZQPrinterSDK {

    public static final List<String> SENT = Collections.synchronizedList(new ArrayList<>());

    public void EnableBLE(boolean ble) {
    }

    public void SetCharacterSet(String charset) {
    }

    public int Prn_Connect(String address, Context context) {
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            return -1;
        }
        SENT.add("connect " + address);
        return 0;
    }

    public int Prn_SetAlignment(int alignment) {
        SENT.add("align " + alignment);
        return 0;
    }

    public int Prn_PrintBitmap(Bitmap bitmap, int mode) {
        SENT.add("bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight());
        return 0;
    }

    public int Prn_LineFeed(int lines) {
        SENT.add("feed " + lines);
        return 0;
    }

    public void Prn_Disconnect() {
        SENT.add("disconnect");
    }
}
