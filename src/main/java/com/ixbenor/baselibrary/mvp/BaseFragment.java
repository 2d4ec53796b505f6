/*
 * Base fragment that inflates its layout once and reuses it. It runs initViews and then initData
 * after every view creation. Presenters passed to attachPresenter observe the fragment's own
 * lifecycle.
 */
package com.ixbenor.baselibrary.mvp;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public abstract class BaseFragment extends Fragment {
    protected FragmentActivity activity;
    public View rootView;

    protected abstract void initData();

    protected abstract void initViews();

    protected abstract int setRootLayoutId();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // rootView is kept across onCreateView calls, so a recreated view returns the same
        // inflated tree and initViews and initData run on it again.
        if (this.rootView == null) {
            this.rootView = inflater.inflate(setRootLayoutId(), container, false);
        }
        return this.rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
        initData();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host context is not a FragmentActivity.
        this.activity = (FragmentActivity) context;
    }

    protected void attachPresenter(BasePresenter... presenters) {
        for (BasePresenter basePresenter : presenters) {
            getLifecycle().addObserver(basePresenter);
        }
    }
}
