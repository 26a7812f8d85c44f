package com.selneno.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

/**
 * Keeps the debug log lines in a database table, when a database is given.
 */
public class DbLogWriter
{
    public static void write(SQLiteDatabase database, String line)
    {
        if (database == null)
            return;

        database.execSQL("CREATE TABLE IF NOT EXISTS debug_log (time INTEGER, line TEXT)");
        ContentValues values = new ContentValues();
        values.put("time", System.currentTimeMillis());
        values.put("line", line);
        database.insert("debug_log", null, values);
    }
}
