/*
 * Creates the printInfo table on the first open of the named database. Because id is an integer
 * primary key, writers can replace the row with id 1 in place. onUpgrade does nothing while
 * VERSION stays 1.
 */
package com.lorlenix.yijingjing.Sql;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 打印机设置数据库：表 printInfo 的第 1 行是当前使用的蓝牙打印机
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final int VERSION = 1;

    public DatabaseHelper(Context context, String name) {
        // A null factory gives the default cursors; VERSION is compared with the stored schema
        // version to decide whether onCreate or onUpgrade runs.
        super(context, name, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table printInfo(id integer primary key, oldname varchar(100), address varchar(20), name varchar(100))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
