/*
 * Logs the calling method's class and name, optionally with a message, to logcat when enabled and
 * always through DbLogWriter to the static database; exceptions go to logcat only. Each entry
 * point finds its caller by walking the current stack trace with callerOf.
 */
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

	// The method that called this logger is the first frame after this class's own; the frames
	// before them differ between hosts (Android's stack starts with one more VM frame than the JVM's).
	private static StackTraceElement callerOf(StackTraceElement[] elements)
	{
		// Skip host frames up to the first DebugLog frame; every caller of callerOf is a DebugLog
		// method, so one exists.
		int i = 0;
		while (!elements[i].getClassName().equals(DebugLog.class.getName()))
			i++;
		// Skip every consecutive DebugLog frame, so a logger method calling another still reports
		// the outside caller.
		while (elements[i].getClassName().equals(DebugLog.class.getName()))
			i++;
		return elements[i];
	}


	public static void logCaller()
	{
		String method;

		StackTraceElement caller = callerOf(Thread.currentThread().getStackTrace());

		// The enabled flag gates only logcat output; the database write below happens either way.
		if (enabled)
			Log.d(caller.getClassName(), caller.getMethodName());

		method = caller.getClassName() + " --- " + caller.getMethodName();
		DbLogWriter.write(database, method);
	}


	public static void setEnabled(boolean debugging)
	{
		enabled = debugging;
	}


	public static void logException(Exception exception)
	{
		StackTraceElement caller = callerOf(Thread.currentThread().getStackTrace());
		String method = caller.getMethodName() + " --- " + exception.toString();

		// Unlike the other entry points, this ignores enabled and writes nothing to the database.
		Log.d(caller.getClassName(), method);

		Log.e(caller.getMethodName() + " --- ", exception.toString(), exception);
	}


	public static void logMessage(String message)
	{
		String method;
		StackTraceElement caller = callerOf(Thread.currentThread().getStackTrace());

		if (enabled)
			Log.d(caller.getClassName(), caller.getMethodName() + " --- " + message);

		method = caller.getClassName() + " --- " + caller.getMethodName();
		DbLogWriter.write(database, method + " --- " + message);
	}


}
