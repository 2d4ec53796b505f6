/*
 * Uploads a door-opening record and only logs the outcome, never passing it to the HomeActivity
 * view. The caller's map is posted as parameters to the bluetooth open-record endpoint, and the
 * reply is parsed as BaseResult.
 */
package com.renvizo.xmej.module.home.presenter;

import android.content.Context;

import com.blankj.utilcode.util.LogUtils;
import com.ixbenor.baselibrary.mvp.BasePresenter;
import com.renvizo.xmej.entity.BaseResult;
import com.renvizo.xmej.module.home.HomeActivity;
import com.renvizo.xmej.network.ApiFactory;
import com.renvizo.xmej.network.ProgressSubscriber;
import com.renvizo.xmej.network.SubscriberOnNextListener;

import java.util.Map;

public class OpenDoorReportPresenter extends BasePresenter<HomeActivity> {
    private static final String TAG = "OpenDoorReportPresenter";

    public OpenDoorReportPresenter(Context context, HomeActivity view) {
        super(context, view);
    }


    /**
     * The request is registered with addDisposable, and a ProgressSubscriber built with this
     * context wraps the listener.
     */
    public void openDoorReport(Map<String, String> map) {
        addDisposable(ApiFactory.getInstance().post("/zhixines/api/user/bluetoothOpenRecord",
                map, BaseResult.class, new ProgressSubscriber<>(new SubscriberOnNextListener<BaseResult>() {
                    @Override
                    public void onNext(BaseResult result) {
                        // Only code 200 logs success; any other code is ignored without a message.
                        if (result.getCode() == 200) {
                            LogUtils.d(TAG, "开门信息已上传");
                        }
                    }

                    @Override
                    public void onError(int type, String message) {
                        // Failures are logged but not shown, so the user gets no feedback.
                        LogUtils.d(TAG, "开门信息上传失败");
                    }
                }, context)));
    }
}
