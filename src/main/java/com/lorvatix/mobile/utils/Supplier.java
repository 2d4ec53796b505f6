/*
 * Produces a value of type T on demand through get.
 */
package com.lorvatix.mobile.utils;

public interface Supplier<T> {
	public T get();
}
