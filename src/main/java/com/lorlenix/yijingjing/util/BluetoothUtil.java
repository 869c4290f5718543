/*
 * Reaches the Bluetooth adapter through the system BluetoothManager. A missing manager or adapter
 * reads as Bluetooth off, and on/off requests then do nothing.
 */
package com.lorlenix.yijingjing.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

public class BluetoothUtil {

    /**
     * 蓝牙是否已打开
     */
    public static boolean getBlueToothStatus(Context context) {
        BluetoothAdapter adapter = getAdapter(context);
        // False both on devices without an adapter and when the adapter is switched off.
        return adapter != null && adapter.isEnabled();
    }

    /**
     * 打开或关闭蓝牙
     */
    public static void setBlueToothStatus(Context context, boolean on) {
        BluetoothAdapter adapter = getAdapter(context);
        if (adapter == null) {
            return;
        }
        if (on) {
            // enable and disable only ask for the change, and the adapter's state follows later,
            // not by the time this returns.
            adapter.enable();
        } else {
            adapter.disable();
        }
    }

    private static BluetoothAdapter getAdapter(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }
}
