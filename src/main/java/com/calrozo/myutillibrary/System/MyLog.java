/*
 * Sends error, warning, debug and info messages to a registered logger when one has been set, and
 * otherwise to Android's Log under one fixed tag. Every message first gets a prefix with the file,
 * line, short class name and method of a stack frame chosen by addStackTrace.
 */
package com.calrozo.myutillibrary.System;

import android.util.Log;

public class MyLog
{
	public static final String	TAG	= "DP24";
	/**
	 * Held statically for all callers; setting it to null sends all output back to Log.
	 */
	private static CrashlyticsLogger mCrashlyticsLogger;

	public interface CrashlyticsLogger {
		void log(int priority, String message);
	}

	public static void setCrashlyticsLogger(CrashlyticsLogger logger) {
		mCrashlyticsLogger = logger;
	}

	public static void e(String msg)
	{
		final String finalMsg = addStackTrace(msg);
		if (mCrashlyticsLogger != null) {
			mCrashlyticsLogger.log(Log.ERROR, finalMsg);
		} else {
			Log.e(TAG, finalMsg);
		}
	}

	public static void w(String msg)
	{
		final String finalMsg = addStackTrace(msg);
		if (mCrashlyticsLogger != null) {
			mCrashlyticsLogger.log(Log.WARN, finalMsg);
		} else {
			Log.w(TAG, finalMsg);
		}
	}

	public static void d(String msg)
	{
		final String finalMsg = addStackTrace(msg);
		if (mCrashlyticsLogger != null) {
			mCrashlyticsLogger.log(Log.DEBUG, finalMsg);
		} else {
			Log.d(TAG, finalMsg);
		}
	}

	public static void i(String msg)
	{
		final String finalMsg = addStackTrace(msg);
		if (mCrashlyticsLogger != null) {
			mCrashlyticsLogger.log(Log.INFO, finalMsg);
		} else {
			Log.i(TAG, finalMsg);
		}
	}

	private static String addStackTrace(String msg)
	{
		String message = msg;
		StackTraceElement[] stack = Thread.currentThread().getStackTrace();
		// Takes the frame at index 4, which lies above this method and the e, w, d or i call that
		// reached it. A stack shorter than five frames leaves msg without a prefix.
		if(stack.length>=5)
		{
			StackTraceElement ste = stack[4];
			message = "[("+ste.getFileName()+":"+ste.getLineNumber()+")"+getShortClassName(ste.getClassName())+"."+ste.getMethodName()+"] "+message;
		}
		return message;
	}

	private static String getShortClassName(String longClassName)
	{
		// Keeps the text after the last dot, so "a.b.Foo" gives "Foo". With no dot, lastIndexOf
		// returns -1 and the whole name is kept.
		int pos = longClassName.lastIndexOf(".");
		return longClassName.substring(pos+1,longClassName.length());
	}
}
