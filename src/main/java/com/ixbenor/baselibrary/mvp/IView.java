/*
 * Empty marker type that bounds BasePresenter's view parameter.
 */
package com.ixbenor.baselibrary.mvp;

public interface IView {
}
