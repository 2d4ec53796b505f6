/*
 * Lets an item swap with another, and CollectionUtils shuffles by calling it.
 */
package com.lorvatix.mobile.utils;

public interface Swapable<T> {
	public void swap(T other);
}
