/*
 * Asks the server for the latest version of the app and reports the answer to a LoginView. The app
 * is identified by its package name and the platform string "Android". The request runs on the io
 * scheduler and results arrive on the Android main thread, so the view callbacks can touch the UI.
 */
package com.renvizo.xmej.module.home.presenter;

import android.content.Context;

import com.ixbenor.baselibrary.mvp.BasePresenter;
import com.renvizo.xmej.entity.VersionResult;
import com.renvizo.xmej.module.login.constract.LoginView;
import com.renvizo.xmej.network.ApiFactory;
import com.renvizo.xmej.network.ProgressSubscriber;
import com.renvizo.xmej.network.SubscriberOnNextListener;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class UpdateVersionPresenter extends BasePresenter<LoginView> {
    public UpdateVersionPresenter(Context context, LoginView view) {
        super(context, view);
    }

    public void getVersionInfo() {
        addDisposable(ApiFactory.getInstance().getMainApiService().
                checkVersion("com.renvizo.xmej", "Android")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new ProgressSubscriber<>(new SubscriberOnNextListener<VersionResult>() {
                    @Override
                    public void onNext(VersionResult result) {
                        // isS() decides the branch; a false flag and a transport error both end in
                        // onGetVersionFailure, with the server msg or the error message.
                        if (result.isS()) {
                            view.onGetVersionSuccess(result);
                        } else {
                            view.onGetVersionFailure(result.getMsg());
                        }
                    }

                    @Override
                    public void onError(int type, String message) {
                        view.onGetVersionFailure(message);
                    }
                }, context)));
    }

}
