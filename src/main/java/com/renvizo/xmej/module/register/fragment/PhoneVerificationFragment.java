/*
 * Lets a registering user confirm identity with an SMS code sent to one of the reserved numbers of
 * the chosen room. initData asks PhoneVerificPresenter for the numbers of the room id in the
 * arguments, and the adapter shows them as a single-choice list. The get-code button sends a code
 * to the picked number through SmsCodePresenter. Submit builds the registration map from the
 * arguments and has the code checked, and submitVerificInfo runs from onSmsCodeValidSuccess. A
 * successful submit saves the returned user and tells RegisterActivity to finish authentication.
 */
package com.renvizo.xmej.module.register.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.ixbenor.baselibrary.mvp.BaseFragment;
import com.renvizo.xmej.R;
import com.renvizo.xmej.entity.ValidCkBean;
import com.renvizo.xmej.module.ToolbarContentChanger;
import com.renvizo.xmej.module.login.constract.SmsCodeView;
import com.renvizo.xmej.module.login.presenter.SmsCodePresenter;
import com.renvizo.xmej.module.register.activity.RegisterActivity;
import com.renvizo.xmej.module.register.constract.PhoneVerificView;
import com.renvizo.xmej.module.register.presenter.PhoneVerificPresenter;
import com.renvizo.xmej.utils.AESUtil;
import com.renvizo.xmej.utils.PandaUtil;
import com.renvizo.xmej.widget.TFSmsCodeInputView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhoneVerificationFragment extends BaseFragment implements PhoneVerificView, SmsCodeView {
    private static String TAG = "PhoneVerificationFragment";
    private ToolbarContentChanger toolbarContentChanger;
    private TFSmsCodeInputView et_sms_code;
    private RecyclerView recycle_view;
    private Button btn_submit;
    private SelectPhoneAdapter adapter;
    private PhoneVerificPresenter presenter;
    /**
     * Holds the number tapped in the list, or the text passed to onFailure; both the get-code and
     * submit handlers read it.
     */
    private String selectedPhone;
    private Bundle bundle;
    private SmsCodePresenter smsCodePresenter;
    /**
     * Filled on each submit click and read later by onSmsCodeValidSuccess; it stays null until the
     * first submit.
     */
    private Map<String, String> map;

    @Override
    protected void initViews() {
        // toolbarContentChanger is set in onAttach, which must already have run for this call to
        // work.
        toolbarContentChanger.setToolbarTitle("手机号验证");
        et_sms_code = rootView.findViewById(R.id.et_sms_code);
        recycle_view = rootView.findViewById(R.id.recycle_view);
        btn_submit = rootView.findViewById(R.id.btn_submit);
        adapter = new SelectPhoneAdapter();
        recycle_view.setLayoutManager(new LinearLayoutManager(activity));
        recycle_view.setAdapter(adapter);

        et_sms_code.setLeftImage(R.drawable.login_validatecode);
        et_sms_code.setCleanImage(R.drawable.login_clean);
        et_sms_code.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.dp_18));
        et_sms_code.setHintText(getString(R.string.login_activity_hint_pls_input_sms_code));
        et_sms_code.setInputType(InputType.TYPE_CLASS_NUMBER);
        et_sms_code.setWaitTimeoutInSeconds(60);
        et_sms_code.setMaxLength(6);

    }

    @Override
    protected void initData() {
        presenter = new PhoneVerificPresenter(activity, this);
        smsCodePresenter = new SmsCodePresenter(activity, this);
        // Both presenters are attached so each can call back into this fragment through its view
        // interface.
        attachPresenter(presenter, smsCodePresenter);

        bundle = getArguments();
        // Bundle.getLong yields 0 when the key is absent, so a missing rid still sends a request
        // with 0.
        long rid = bundle.getLong("rid");
        LogUtils.d(TAG, "rid = " + rid);
        presenter.getReserve(rid);

        et_sms_code.setOnGetCodeButtonClickListener(new TFSmsCodeInputView.OnGetCodeButtonClickListener() {
            @Override
            public void onClick(Button button) {
                // Checks run in order: nothing picked shows one toast, a value not starting with
                // "1" shows another, and only then is a REGISTER code requested.
                if (TextUtils.isEmpty(selectedPhone)) {
                    ToastUtils.showLong("请选择一个手机号");
                } else if (!selectedPhone.startsWith("1")) {
                    ToastUtils.showLong("没有预留手机号");
                } else {
                    smsCodePresenter.getSmsCode(selectedPhone, SmsCodeView.Type.REGISTER);
                }
            }
        });

        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (TextUtils.isEmpty(et_sms_code.getText())) {
                    ToastUtils.showLong("请输入验证码");
                } else {
                    map = new HashMap<>();
                    // The submitted mobile comes from the "phone" argument and is encrypted with
                    // AESUtil, while the code check below uses selectedPhone; the ids are sent as
                    // decimal strings, e.g. cid 12 becomes "12".
                    String mobile = AESUtil.encrypt(bundle.getString("phone"));
                    LogUtils.d(TAG, "注册参数 = " + " mobile =" + mobile + ",cid = " + bundle.getLong("cid") + ",lid = " + bundle.getLong("lid")
                            + ",bid = " + bundle.getLong("bid") + ",rid = " + bundle.getLong("rid") + ",shenfen = " + bundle.getInt("shenfen"));
                    map.put("mobile", mobile);
                    map.put("cid", bundle.getLong("cid") + "");
                    map.put("lid", bundle.getLong("lid") + "");
                    map.put("bid", bundle.getLong("bid") + "");
                    map.put("rid", bundle.getLong("rid") + "");
                    map.put("shenfen", bundle.getInt("shenfen") + "");
                    // map is filled before this call, so onSmsCodeValidSuccess finds it populated
                    // when it submits.
                    smsCodePresenter.checkSmsCode(String.valueOf(selectedPhone), et_sms_code.getText().toString());
                }
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement ToolbarContentChanger; any other host makes this cast
        // throw ClassCastException.
        toolbarContentChanger = (ToolbarContentChanger) context;
    }

    @Override
    public void onSuccess(List<String> data) {
        adapter.setData(data);
    }

    @Override
    public void onFailure(String message) {
        // The message is stored as selectedPhone, so a later get-code click tests it with the
        // startsWith("1") rule.
        selectedPhone = message;
    }

    @Override
    public void onSubmitSuccess(ValidCkBean result) {
        ToastUtils.showLong(result.getMsg());
        // The returned user is saved before the activity is cast to RegisterActivity and told to
        // finish authentication.
        PandaUtil.saveUserInfo(result.getUser());
        ((RegisterActivity) getActivity()).finishAuthentication();
    }

    @Override
    public void onSubmitFailure(String message) {
        ToastUtils.showLong(message);
    }

    @Override
    public void onSmsCodeValidSuccess() {
        // Submission waits for the code check to pass; a failed check only shows the error toast.
        presenter.submitVerificInfo(map);
    }

    @Override
    public void onSmsCodeValidFailure(String errorMsg) {
        ToastUtils.showLong(errorMsg);
    }

    @Override
    public void onGetSmsCodeSuccess(Type type) {
        // The countdown starts only when the request succeeds; onGetSmsCodeFailure does nothing.
        et_sms_code.startCountDown();
    }

    @Override
    public void onGetSmsCodeFailure(String errorMsg, Type type) {

    }

    @Override
    protected int setRootLayoutId() {

        return R.layout.frament_phone_verific_layout;
    }

    /**
     * Single-choice list of reserved numbers; the booleans array holds the checked flag for each
     * row, by position.
     */
    private class SelectPhoneAdapter extends RecyclerView.Adapter<SelectPhoneAdapter.ViewHolder> {

        private List<String> mobiles = new ArrayList<>();
        private LayoutInflater inflater;
        private boolean[] booleans;

        public SelectPhoneAdapter() {
            inflater = getLayoutInflater();
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
            View view = inflater.inflate(R.layout.phone_item_layout, null);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {
            final String mobile = mobiles.get(i);
            viewHolder.rb_phone.setText(mobile);
            // booleans is created in setData, and before that getItemCount is 0, so no row binds
            // without it.
            viewHolder.rb_phone.setChecked(booleans[i]);
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                // The position is captured at bind time; notifyDataSetChanged after each click
                // rebinds every row, refreshing it.
                final int position = i;

                @Override
                public void onClick(View view) {
                    // Clearing every flag before setting one keeps exactly one row checked; e.g.
                    // tapping row 2 after row 0 leaves only booleans[2] true.
                    for (int j = 0; j < booleans.length; j++) {
                        booleans[j] = false;
                    }
                    booleans[position] = true;
                    selectedPhone = mobile;
                    notifyDataSetChanged();
                }
            });

        }

        @Override
        public int getItemCount() {
            return mobiles.size();
        }

        public void setData(List<String> data) {
            mobiles = data;
            // A new data set resets every flag to false; selectedPhone keeps its earlier value.
            booleans = new boolean[mobiles.size()];
            notifyDataSetChanged();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            RadioButton rb_phone;

            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                rb_phone = itemView.findViewById(R.id.rb_phone);
            }
        }
    }

}
