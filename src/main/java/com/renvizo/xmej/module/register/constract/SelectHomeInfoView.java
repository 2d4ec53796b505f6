/*
 * View callbacks for a home-detail lookup: the fetched HomeDetailBean list, or a failure message.
 */
package com.renvizo.xmej.module.register.constract;

import com.ixbenor.baselibrary.mvp.IView;
import com.renvizo.xmej.entity.HomeDetailBean;

import java.util.List;

public interface SelectHomeInfoView extends IView {
    void onSuccess(List<HomeDetailBean> data);

    void onFailure(String message);
}
