/*
 * Stand-in for the Dascom print SDK's Bluetooth connection (a device driver, not served here).
 * Opening succeeds for a well-formed Bluetooth address and throws IOException otherwise.
 */
package com.dascom.print.Transmission;

import android.bluetooth.BluetoothAdapter;

import java.io.IOException;

public class BluetoothPipe extends Pipe {

    public BluetoothPipe(String address) throws IOException {
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            throw new IOException("cannot connect to " + address);
        }
        send("open " + address);
    }
}
