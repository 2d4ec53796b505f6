/*
 * Static helper class, not instantiable, that turns a null string into an empty one.
 */
package com.lorvatix.mobile.utils;

public class StringUtils {
	private StringUtils() {

	}

	public static String nullToEmpty(String raw) {
		return raw == null ? "" : raw;
	}
}
