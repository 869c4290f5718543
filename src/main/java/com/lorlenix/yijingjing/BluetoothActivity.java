/*
 * Reads the saved printer from the database and shows it, then fills a list from the adapter's
 * bonded devices and writes the tapped device back before closing. The database read comes first,
 * so the current printer still shows when onCreate stops early because Bluetooth is off or nothing
 * is paired. In both of those cases a long toast explains why and the list gets no adapter.
 */
package com.lorlenix.yijingjing;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lorlenix.yijingjing.Sql.DatabaseHelper;
import com.lorlenix.yijingjing.util.BluetoothUtil;
import com.lorlenix.yijingjing.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 打印机设置：列出已配对的蓝牙设备，选中的设备存为 printInfo 第 1 行
 */
public class BluetoothActivity extends AppCompatActivity {

    /**
     * Kept in the same order as the list rows, so the click position indexes straight into it
     * without a lookup by name or address.
     */
    private final List<BluetoothDevice> devices = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth);

        TextView printerText = findViewById(R.id.printerText);
        ListView deviceList = findViewById(R.id.deviceList);

        DatabaseHelper dbHelper = new DatabaseHelper(this, "YjjDb");
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Projection order fixes the columns: getString(0) is name and getString(1) is address;
        // when no row has id 1, moveToFirst is false and the unset text shows.
        Cursor cursor = db.query("printInfo", new String[]{"name", "address"}, "id=?", new String[]{"1"}, null, null, null);
        if (cursor.moveToFirst()) {
            printerText.setText("当前打印机：" + cursor.getString(0) + " " + cursor.getString(1));
        } else {
            printerText.setText("当前打印机：未设置");
        }
        cursor.close();

        // Returning here leaves the ListView without an adapter, so nothing can be picked until
        // the screen is opened again with Bluetooth on.
        if (!BluetoothUtil.getBlueToothStatus(this)) {
            ToastUtils.showLong(this, "蓝牙未打开，请先打开蓝牙！");
            return;
        }
        devices.addAll(BluetoothAdapter.getDefaultAdapter().getBondedDevices());
        if (devices.isEmpty()) {
            ToastUtils.showLong(this, "没有已配对的蓝牙设备，请先配对打印机！");
            return;
        }
        List<String> items = new ArrayList<>();
        for (BluetoothDevice device : devices) {
            // Each row reads name, newline, address.
            items.add(device.getName() + "\n" + device.getAddress());
        }
        deviceList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, items));
        deviceList.setOnItemClickListener((parent, view, position, id) -> {
            BluetoothDevice device = devices.get(position);
            String name = device.getName();
            // replace into deletes any existing row with id 1 before inserting, so repeated
            // choices keep a single row; the device name fills both oldname and name.
            dbHelper.getWritableDatabase().execSQL(
                    "replace into printInfo(id, oldname, address, name) values(1, ?, ?, ?)",
                    new Object[]{name, device.getAddress(), name});
            ToastUtils.showShort(this, "打印机已设置为：" + name);
            // Finishing right after saving returns to whichever screen started this one.
            finish();
        });
    }
}
