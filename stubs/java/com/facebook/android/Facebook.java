package com.facebook.android;

/**
 * Stand-in for the Facebook SDK's Facebook class: only the call the SDK makes. It keeps the
 * package name that resources are read from.
 */
public class Facebook {
	private static String resPackageName;

	public static void setResPackageName(String packageName) {
		resPackageName = packageName;
	}
}
