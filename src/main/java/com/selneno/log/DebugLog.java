package com.selneno.log;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.selneno.db.DbLogWriter;

@SuppressWarnings({"WeakerAccess", "UnusedReturnValue", "unused"})
public class DebugLog
{
	private static boolean enabled	= false;
	private static SQLiteDatabase database;

	private static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

	// Index 3 of the stack trace is the method that called this logger, skipping getStackTrace,
	// this method and the thread frame.
	public static void logCaller()
	{
		String method;

		StackTraceElement elements[] = Thread.currentThread().getStackTrace();

		// Logcat output depends on the enabled flag, but the database write always happens.
		if (enabled)
			Log.d(elements[3].getClassName(), elements[3].getMethodName());

		method = elements[3].getClassName() + " --- " + elements[3].getMethodName();
		DbLogWriter.write(database, method);
	}


	public static void setEnabled(boolean debugging)
	{
		enabled = debugging;
	}


	// Writes to logcat regardless of the enabled flag and does not write to the database.
	public static void logException(Exception exception)
	{
		StackTraceElement elements[] = Thread.currentThread().getStackTrace();
		String method = elements[3].getMethodName() + " --- " + exception.toString();

		Log.d(elements[3].getClassName(), method);

		Log.e(elements[3].getMethodName() + " --- ", exception.toString(), exception);
	}


	public static void logMessage(String message)
	{
		String method;
		StackTraceElement elements[] = Thread.currentThread().getStackTrace();

		if (enabled)
			Log.d(elements[3].getClassName(), elements[3].getMethodName() + " --- " + message);

		method = elements[3].getClassName() + " --- " + elements[3].getMethodName();
		DbLogWriter.write(database, method + " --- " + message);
	}


}
