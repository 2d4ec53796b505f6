/*
 * View contract for phone verification: one callback pair for the reserved-number list, one for
 * submitting the verification data.
 */
package com.renvizo.xmej.module.register.constract;

import com.ixbenor.baselibrary.mvp.IView;
import com.renvizo.xmej.entity.ValidCkBean;

import java.util.List;

public interface PhoneVerificView extends IView {
    void onSuccess(List<String> data);

    void onFailure(String message);

    void onSubmitSuccess(ValidCkBean result);

    void onSubmitFailure(String message);
}
