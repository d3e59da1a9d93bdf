/*
 * Gates all logging behind one static switch and tags each message with the calling file, method
 * and line number. Every level method builds a throwaway Throwable to read its caller's stack
 * frame, then sends the result to LogUtil.d, so all five levels end at the same call.
 */
package com.drarano.mydlink.util;

/**
 * Log统一控制类
 */
public class Logers {
	/**
	 * Starts false, so logging is on until setDebugEnabled(false) is called; it stores the inverse
	 * of what the setter and getter expose.
	 */
	private static boolean CLOSE;

	public static void setDebugEnabled(boolean flag) {
		CLOSE = !flag;
	}
	
	public static boolean getDebugEnabled()
	{
		return !CLOSE;
	}

	public static void v(String msg) {
		if (CLOSE)
			return;
		StackTraceElement[] traces = new Throwable().getStackTrace();
		// Index 0 is this method and index 1 is its caller, so the tag and line number belong to
		// the code that logged.
		StackTraceElement trace = traces[1];

		// The tag is the file name cut at its first dot, e.g. Foo.java gives Foo; the text becomes
		// [method][line]msg, e.g. [run][42]hello.
		LogUtil.d(trace.getFileName().split("\\.")[0], String.format("[%s][%d]%s", trace.getMethodName(), trace.getLineNumber(), msg));
	}

	public static void d(String msg) {
		if (CLOSE)
			return;
		StackTraceElement[] traces = new Throwable().getStackTrace();
		StackTraceElement trace = traces[1];

		LogUtil.d(trace.getFileName().split("\\.")[0], String.format("[%s][%d]%s", trace.getMethodName(), trace.getLineNumber(), msg));
	}

	public static void i(String msg) {
		if (CLOSE)
			return;
		StackTraceElement[] traces = new Throwable().getStackTrace();
		StackTraceElement trace = traces[1];

		LogUtil.d(trace.getFileName().split("\\.")[0],String.format("[%s][%d]%s", trace.getMethodName(), trace.getLineNumber(), msg));
	}

	public static void w(String msg) {
		if (CLOSE)
			return;
		StackTraceElement[] traces = new Throwable().getStackTrace();
		StackTraceElement trace = traces[1];

		LogUtil.d(trace.getFileName().split("\\.")[0], String.format("[%s][%d]%s", trace.getMethodName(), trace.getLineNumber(), msg));
	}

	public static void e(String msg) {
		if (CLOSE)
			return;
		StackTraceElement[] traces = new Throwable().getStackTrace();
		StackTraceElement trace = traces[1];

		LogUtil.d(trace.getFileName().split("\\.")[0], String.format("[%s][%d]%s", trace.getMethodName(), trace.getLineNumber(), msg));
	}

}
