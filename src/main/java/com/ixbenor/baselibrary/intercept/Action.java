/*
 * Declares a single callback with no arguments and no result, run through call().
 */
package com.ixbenor.baselibrary.intercept;

public interface Action {
    void call();
}
