/*
 * Loads the option lists for the house-selection cascade and hands them to a SelectHomeInfoView.
 * getCity fetches the top level, and getLouPan fetches one lower level chosen by type, building
 * the endpoint path from the parent id. Both subscribe on the io scheduler and observe on the
 * Android main thread, so view callbacks run on the UI thread. Each subscription is registered
 * through the base presenter's addDisposable.
 */
package com.renvizo.xmej.module.register.presenter;

import android.content.Context;

import com.blankj.utilcode.util.LogUtils;
import com.ixbenor.baselibrary.mvp.BasePresenter;
import com.renvizo.xmej.entity.HomeDetailResult;
import com.renvizo.xmej.module.register.constract.SelectHomeInfoView;
import com.renvizo.xmej.network.ApiFactory;
import com.renvizo.xmej.network.ProgressSubscriber;
import com.renvizo.xmej.network.SubscriberOnNextListener;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class SelectHomeDetailPresenter extends BasePresenter<SelectHomeInfoView> {

    public SelectHomeDetailPresenter(Context context, SelectHomeInfoView view) {
        super(context, view);
    }

    public void getCity() {
        addDisposable(ApiFactory.getInstance().getMainApiService()
                .getCity()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new ProgressSubscriber<HomeDetailResult>(new SubscriberOnNextListener<HomeDetailResult>() {
                    @Override
                    public void onError(int code, String errorMsg) {
                        view.onFailure("失败");
                    }

                    @Override
                    public void onNext(HomeDetailResult homeDetailResult) {
                        // In getCity, a false isS() and a request error send the same failure text
                        // to the view.
                        if (homeDetailResult.isS()) {
                            LogUtils.d("获取城市列表");
                            view.onSuccess(homeDetailResult.getCity());
                        } else {
                            view.onFailure("失败");
                        }
                    }
                }, context)));
    }

    /**
     * The type picks both the endpoint and the list read from the reply: 1 uses getLp, 2 uses
     * getBan and 3 uses getRoom. For example, cId 7 with type 2 requests "/api/ban/sel_ban/7" and
     * passes getBan() to the view.
     */
    public void getLouPan(long cId, int type) {
        // The default path is the type-1 one, so a type outside 1 to 3 still sends that request.
        // The switch in onNext then matches nothing, and the view gets no callback on success.
        String url = "/api/loupan/sel_lp/" + cId;
        switch (type) {
            case 1:
                url = "/api/loupan/sel_lp/" + cId;
                break;
            case 2:
                url = "/api/ban/sel_ban/" + cId;
                break;
            case 3:
                url = "/api/room/sel_room/" + cId;
                break;
        }


        addDisposable(ApiFactory.getInstance().getMainApiService()
                .getHomeDetail(url)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new ProgressSubscriber<HomeDetailResult>(new SubscriberOnNextListener<HomeDetailResult>() {
                    @Override
                    public void onError(int code, String errorMsg) {
                        view.onFailure("获取数据失败");
                    }

                    @Override
                    public void onNext(HomeDetailResult homeDetailResult) {
                        // Unlike getCity, a request error and a false isS() give the view
                        // different failure texts here.
                        if (homeDetailResult.isS()) {
                            LogUtils.d("获取数据列表");
                            switch (type) {
                                case 1:
                                    view.onSuccess(homeDetailResult.getLp());
                                    break;
                                case 2:
                                    view.onSuccess(homeDetailResult.getBan());
                                    break;
                                case 3:
                                    view.onSuccess(homeDetailResult.getRoom());
                                    break;
                            }
                        } else {
                            view.onFailure("失败");
                        }
                    }
                }, context)));

    }
}
