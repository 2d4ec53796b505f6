/*
 * Sends two registration requests through ApiFactory and reports each outcome to a
 * PhoneVerificView. getReserve fetches a list of phone numbers for a room id, and
 * submitVerificInfo posts the caller's form fields. Each call wraps its callback in a
 * ProgressSubscriber built with the presenter's context.
 */
package com.renvizo.xmej.module.register.presenter;

import android.content.Context;

import com.ixbenor.baselibrary.mvp.BasePresenter;
import com.renvizo.xmej.entity.PhoneResult;
import com.renvizo.xmej.entity.ValidCkBean;
import com.renvizo.xmej.module.register.constract.PhoneVerificView;
import com.renvizo.xmej.network.ApiFactory;
import com.renvizo.xmej.network.ProgressSubscriber;
import com.renvizo.xmej.network.SubscriberOnNextListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhoneVerificPresenter extends BasePresenter<PhoneVerificView> {

    public PhoneVerificPresenter(Context context, PhoneVerificView view) {
        super(context, view);
    }

    public void getReserve(long rId) {
        Map<String, String> map = new HashMap<>();
        // The id is sent as its decimal text, so 42 becomes "42".
        map.put("rid", rId + "");
        ApiFactory.getInstance().post("/zhixines/api/xiaoxi/telphone", map, PhoneResult.class, new ProgressSubscriber<PhoneResult>(new SubscriberOnNextListener<PhoneResult>() {
            @Override
            public void onNext(PhoneResult phoneNum) {
                List<String> mobiles = phoneNum.getMobile();
                // A reply without a mobile list and a failed request reach the view through the
                // same onFailure text, so the view cannot tell them apart.
                if (mobiles != null) {
                    view.onSuccess(mobiles);
                } else {
                    view.onFailure("未知");
                }
            }

            @Override
            public void onError(int code, String errorMsg) {
                view.onFailure("未知");
            }
        }, context));
    }

    public void submitVerificInfo(Map<String, String> map) {
        // The map is posted as given, so the caller must supply every field.
        ApiFactory.getInstance().post("/zhixines/api/xiaoxi/saveAuthenticationInfo", map, ValidCkBean.class, new ProgressSubscriber<ValidCkBean>(new SubscriberOnNextListener<ValidCkBean>() {
            @Override
            public void onNext(ValidCkBean result) {
                // Only a reply whose isS() is true counts as success. A false flag and a request
                // error both give the same failure text.
                if (result.isS()) {
                    view.onSubmitSuccess(result);
                } else {
                    view.onSubmitFailure("注册信息添加失败");
                }
            }
            @Override
            public void onError(int code, String errorMsg) {
                view.onSubmitFailure("注册信息添加失败");
            }
        }, context));
    }
}
