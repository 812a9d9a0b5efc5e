/*
 * Looks the method up by name on every run, so a missing or non-public method fails only when run
 * is called.
 */
package com.selverel.libs.utils;

import java.lang.reflect.InvocationTargetException;

/**
 * Runs the public no-argument method of the given name on an object.
 */
public class FunctionRunner implements Runnable {
	Object obj;
	String method;

	public FunctionRunner(Object obj, String method) {
		this.obj = obj;
		this.method = method;
	}

	@Override
	public void run() {
		try {
			obj.getClass().getMethod(method).invoke(obj);
		} catch (InvocationTargetException e) {
			// Rethrows with the method's own exception as the cause, not the reflection wrapper;
			// other reflective failures, such as a missing method, are wrapped as they are.
			throw new RuntimeException(e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}
}
