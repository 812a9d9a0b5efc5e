/*
 * Static helpers for the main looper thread: a handler created at class load, a main-thread check,
 * and calls that wrap an object and method name in a FunctionRunner to post it to the main thread
 * or start it on a new thread.
 */
package com.selverel.libs.utils;

import android.os.Handler;
import android.os.Looper;

public class ThreadUtils
{
	static Handler uiHandler = null;

	static
	{
		init();
	}
	static void init()
	{
		uiHandler = new Handler(Looper.getMainLooper());
	}
	
	public static boolean isUIThread()
	{
        return Looper.getMainLooper().getThread().equals(Thread.currentThread());
    }
	public static Handler getMainHandler()
	{
		return uiHandler;
	}
	
	public static void callOnMain(Object obj, String method, int delayMillis)
	{
		// The delay is in milliseconds.
		getMainHandler().postDelayed(new FunctionRunner(obj,method), delayMillis);
	}
	public static Thread beginThread(Object obj, String method)
	{
		FunctionRunner runner = new FunctionRunner(obj,method);
		Thread thd = new Thread(runner);
		// The thread is started before it is returned.
		thd.start();
		return thd;
	}
	
}
