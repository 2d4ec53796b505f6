/*
 * Shows the identity choices of registration and starts the next step. Each of the three identity
 * rows writes a distinct integer under "shenfen" into the arguments Bundle and opens
 * SelectHomeInfoFragment with it. The fourth row leaves registration for HomeActivity. A "flag" of
 * 2 in the arguments hides that fourth row.
 */
package com.renvizo.xmej.module.register.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ixbenor.baselibrary.mvp.BaseFragment;
import com.renvizo.xmej.R;
import com.renvizo.xmej.module.ToolbarContentChanger;
import com.renvizo.xmej.module.home.HomeActivity;
import com.renvizo.xmej.module.register.activity.RegisterActivity;

public class SelectIdentityFragment extends BaseFragment implements View.OnClickListener {

    private ToolbarContentChanger toolbarContentChanger;
    //业主
    private TextView tv_owner;
    //业主家人
    private TextView tv_owner_members;
    //租客
    private TextView tv_tenant;
    //开始逛逛
    private TextView tv_stroll;
    /**
     * Arguments from the previous step. They must be non-null, since initData reads them directly
     * and open writes into them.
     */
    private Bundle arguments;
    private RegisterActivity registerActivity;


    @Override
    protected int setRootLayoutId() {
        return R.layout.fragment_select_identity_layout;
    }

    @Override
    protected void initViews() {
        toolbarContentChanger.setToolbarTitle("选择身份");
        tv_owner = rootView.findViewById(R.id.tv_owner);
        tv_owner_members = rootView.findViewById(R.id.tv_owner_members);
        tv_tenant = rootView.findViewById(R.id.tv_tenant);
        tv_stroll = rootView.findViewById(R.id.tv_stroll);
        tv_owner.setOnClickListener(this);
        tv_owner_members.setOnClickListener(this);
        tv_tenant.setOnClickListener(this);
        tv_stroll.setOnClickListener(this);
    }

    @Override
    protected void initData() {
        arguments = getArguments();
        // A missing flag reads as 0 and keeps the stroll row visible. tv_stroll must already have
        // been found, so initViews has to run before initData.
        int flag = arguments.getInt("flag", 0);
        if (flag == 2) {
            tv_stroll.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        toolbarContentChanger = (ToolbarContentChanger) context;
        registerActivity = (RegisterActivity) activity;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_owner:
                open(1);
                break;
            case R.id.tv_owner_members:
                open(2);
                break;
            case R.id.tv_tenant:
                open(3);
                break;
            case R.id.tv_stroll:
                // Starts HomeActivity without finishing RegisterActivity or touching the
                // arguments.
                Intent intent = new Intent(registerActivity, HomeActivity.class);
                registerActivity.startActivity(intent);
                break;
        }
    }

    /**
     * Each call builds a new SelectHomeInfoFragment. Ids 1, 2 and 3 store 15, 16 and 17 under
     * "shenfen"; any other id leaves an earlier value in place before the Bundle is passed on.
     */
    public void open(int id) {
        SelectHomeInfoFragment selectHomeInfoFragment = new SelectHomeInfoFragment();
        switch (id) {
            case 1:
                arguments.putInt("shenfen", 15);
                break;
            case 2:
                arguments.putInt("shenfen", 16);
                break;
            case 3:
                arguments.putInt("shenfen", 17);
                break;
        }
        selectHomeInfoFragment.setArguments(arguments);
        registerActivity.addFragment(selectHomeInfoFragment);
    }
}
