/*
 * Stand-in for the CPCL Bluetooth printer SDK (a device driver, not served here).
 * It connects to any well-formed Bluetooth address and keeps what it is sent, in order,
 * in SENT for tests to read; GetStatus answers -1, an idle printer with nothing pending.
 */
package zpCPCLSDK.zpCPCLSDK;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class zp_cpcl_BluetoothPrinter {

    public static final List<String> SENT = Collections.synchronizedList(new ArrayList<>());

    public zp_cpcl_BluetoothPrinter(Context context) {
    }

    public boolean connect(String address) {
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            return false;
        }
        SENT.add("connect " + address);
        return true;
    }

    public void pageSetup(int width, int height) {
        SENT.add("pageSetup " + width + "x" + height);
    }

    public void drawGraphic(int x, int y, int width, int height, Bitmap bitmap) {
        SENT.add("bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    public void print(int horizontal, int skip) {
        SENT.add("print");
    }

    public void feed() {
        SENT.add("feed");
    }

    public int GetStatus() {
        return -1;
    }

    public void disconnect() {
        SENT.add("disconnect");
    }
}
