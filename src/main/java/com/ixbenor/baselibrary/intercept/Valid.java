/*
 * Pairs a boolean test, check(), with an action, doValid(). The shown code sets no order for
 * calling them.
 */
package com.ixbenor.baselibrary.intercept;

public interface Valid {
    boolean check();

    void doValid();
}
