/*
 * Loads a native library when the class initializes and exposes one native string lookup.
 */
package com.zensarix.manager.util;

public class JniUtil {
	static {
		System.loadLibrary("jniTest");
	}

	public native String getBuildProp(String key);
}
