/*
 * Base presenter that keeps a context and a view and observes a lifecycle owner. Subscriptions
 * passed to addDisposable are collected in a CompositeDisposable. When the owner is destroyed,
 * onDestroy disposes them all and drops the view, so view is null afterwards.
 */
package com.ixbenor.baselibrary.mvp;

import android.content.Context;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

public class BasePresenter<V extends IView> implements DefaultLifecycleObserver {
    protected Context context;
    private CompositeDisposable mDisposables = new CompositeDisposable();
    protected V view;

    public BasePresenter(Context mContext, V mView) {
        this.context = mContext;
        this.view = mView;
    }

    public void addDisposable(Disposable disposable) {
        this.mDisposables.add(disposable);
    }

    @Override
    public void onCreate(LifecycleOwner owner) {
    }

    @Override
    public void onStart(LifecycleOwner owner) {
    }

    @Override
    public void onResume(LifecycleOwner owner) {
    }

    @Override
    public void onPause(LifecycleOwner owner) {
    }

    @Override
    public void onStop(LifecycleOwner owner) {
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        // clear disposes the current entries but keeps the container usable for later additions.
        this.mDisposables.clear();
        this.view = null;
    }
}
