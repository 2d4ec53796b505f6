/*
 * Runs the house-selection step of registration as a four-level cascade: city, then the level
 * shown in tv_lp_name, then unit, then room. Each row click opens one shared
 * SelectHomeDetailedFragment, which reports the pick back through the SetDataListener setters.
 * Those setters write the id into both a field and the arguments Bundle, and show the name.
 * Picking a higher level clears every level below it, in the text views and in the Bundle alike.
 * The next button passes the Bundle on to PhoneVerificationFragment with whatever keys are set.
 */
package com.renvizo.xmej.module.register.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.ixbenor.baselibrary.mvp.BaseFragment;
import com.renvizo.xmej.R;
import com.renvizo.xmej.module.ToolbarContentChanger;
import com.renvizo.xmej.module.register.SetDataListener;
import com.renvizo.xmej.module.register.activity.RegisterActivity;

public class SelectHomeInfoFragment extends BaseFragment implements View.OnClickListener, SetDataListener {

    private static String TAG = "SelectHomeInfoFragment";

    private ToolbarContentChanger toolbarContentChanger;
    private RelativeLayout rl_city;
    private RelativeLayout rl_lou_pan;
    private RelativeLayout rl_unit;
    private RelativeLayout rl_room;
    private TextView tv_city_name;
    private TextView tv_lp_name;
    private TextView tv_dan_name;
    private TextView tv_room_name;
    private Button btn_next;
    private RegisterActivity registerActivity;
    private SelectHomeDetailedFragment detailedFragment;

    /**
     * Bundle received from the previous step. initData must have filled it with non-null arguments
     * before any click or setter runs, since they all read or write it.
     */
    private Bundle arguments;
    /**
     * Ids of the latest picks, used as the request value when the next level is opened.
     */
    private long cityId;
    private long lpId;
    private long unitId;
    private long roomId;


    @Override
    protected int setRootLayoutId() {
        return R.layout.fragment_home_info_layout;
    }

    @Override
    protected void initViews() {
        toolbarContentChanger.setToolbarTitle("选择房屋信息");
        rl_city = rootView.findViewById(R.id.rl_city);
        rl_lou_pan = rootView.findViewById(R.id.rl_lou_pan);
        rl_unit = rootView.findViewById(R.id.rl_unit);
        rl_room = rootView.findViewById(R.id.rl_room);
        tv_city_name = rootView.findViewById(R.id.tv_city_name);
        tv_lp_name = rootView.findViewById(R.id.tv_lp_name);
        tv_dan_name = rootView.findViewById(R.id.tv_dan_name);
        tv_room_name = rootView.findViewById(R.id.tv_room_name);
        btn_next = rootView.findViewById(R.id.btn_next);
        // Passes arguments on, so the next screen sees any values from earlier steps plus
        // whichever of cid, lid, bid and rid are currently set.
        btn_next.setOnClickListener(view -> {
            PhoneVerificationFragment phoneVerificationFragment = new PhoneVerificationFragment();
            phoneVerificationFragment.setArguments(arguments);
            registerActivity.addFragment(phoneVerificationFragment);
        });
        rl_city.setOnClickListener(this);
        rl_lou_pan.setOnClickListener(this);
        rl_unit.setOnClickListener(this);
        rl_room.setOnClickListener(this);


    }

    @Override
    protected void initData() {
        arguments = getArguments();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both casts assume the host implements ToolbarContentChanger and is a RegisterActivity;
        // any other host throws ClassCastException. initViews uses toolbarContentChanger, so it
        // relies on onAttach having run first, as the fragment lifecycle does.
        toolbarContentChanger = (ToolbarContentChanger) context;
        registerActivity = (RegisterActivity) activity;
    }


    @Override
    public void onClick(View v) {
        // The detail fragment is created once, with this fragment as its listener, and reused for
        // every level. Each open only changes its type and request value.
        if (detailedFragment == null) {
            detailedFragment = new SelectHomeDetailedFragment(this);
        }
        // Levels are numbered 0 for city, 1 for rl_lou_pan, 2 for unit and 3 for room. The city
        // case sets no request value.
        int homeInfoType = 0;
        switch (v.getId()) {
            case R.id.rl_city:
                // Choosing the city again wipes all four levels, both the text and the Bundle
                // keys.
                resetSelectData(0);
                homeInfoType = 0;
                break;
            case R.id.rl_lou_pan:
                // The previous level is judged by its displayed text rather than its stored id, so
                // clearing the text via resetSelectData re-locks every later level.
                if (TextUtils.isEmpty(tv_city_name.getText())) {
                    ToastUtils.showLong("请选择城市");
                    return;
                }
                resetSelectData(1);
                homeInfoType = 1;
                detailedFragment.setRequestValue(cityId);
                break;
            case R.id.rl_unit:
                if (TextUtils.isEmpty(tv_lp_name.getText())) {
                    ToastUtils.showLong("请选择楼盘");
                    return;
                }
                // For example, clicking rl_unit keeps cid and lid but removes bid and rid, and
                // empties the unit and room text before the new choice is made.
                resetSelectData(2);
                homeInfoType = 2;
                detailedFragment.setRequestValue(lpId);
                break;
            // The room row has no reset because nothing lies below it, so a new room pick just
            // overwrites rid.
            case R.id.rl_room:
                if (TextUtils.isEmpty(tv_dan_name.getText())) {
                    ToastUtils.showLong("请选择单元");
                    return;
                }
                homeInfoType = 3;
                detailedFragment.setRequestValue(unitId);
                break;
        }
        detailedFragment.setHomeInfoType(homeInfoType);
        registerActivity.addFragment(detailedFragment);
    }

    /**
     * 重置选择的信息
     *
     * @param type
     */
    private void resetSelectData(int type) {
        // Types 0 to 2 clear from that level down. Any other value, such as 3, clears nothing.
        switch (type) {
            case 0:
                tv_city_name.setText("");
                tv_lp_name.setText("");
                tv_dan_name.setText("");
                tv_room_name.setText("");
                arguments.remove("cid");
                arguments.remove("lid");
                arguments.remove("bid");
                arguments.remove("rid");
                break;
            case 1:
                tv_lp_name.setText("");
                tv_dan_name.setText("");
                tv_room_name.setText("");
                arguments.remove("lid");
                arguments.remove("bid");
                arguments.remove("rid");
                break;
            case 2:
                tv_dan_name.setText("");
                tv_room_name.setText("");
                arguments.remove("bid");
                arguments.remove("rid");
                break;
        }
    }


    @Override
    public void setCity(String cityName, long cityId) {
        // Runs when the detail fragment reports a pick. Storing the id under its key keeps the
        // Bundle in step with the text view that gates the next level.
        arguments.putLong("cid", cityId);
        this.cityId = cityId;
        tv_city_name.setText(cityName);
        LogUtils.d(TAG, "选中的城市 = " + cityName);
    }

    @Override
    public void setLp(String lpName, long lpId) {
        arguments.putLong("lid", lpId);
        this.lpId = lpId;
        tv_lp_name.setText(lpName);
    }

    @Override
    public void setUnit(String unitName, long unitId) {
        arguments.putLong("bid", unitId);
        this.unitId = unitId;
        tv_dan_name.setText(unitName);
    }

    @Override
    public void setRoom(String roomName, long roomId) {
        arguments.putLong("rid", roomId);
        this.roomId = roomId;
        tv_room_name.setText(roomName);
    }
}
