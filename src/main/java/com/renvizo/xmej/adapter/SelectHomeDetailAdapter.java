/*
 * Shows a list of HomeDetailBean names. A tap reports the item's name and id through one
 * SetDataListener callback chosen by type, then pops the activity's fragment back stack.
 * addSetDataListener must be called before any tap, and setData replaces the whole list and
 * redraws it.
 */
package com.renvizo.xmej.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.renvizo.xmej.R;
import com.renvizo.xmej.entity.HomeDetailBean;
import com.renvizo.xmej.module.register.SetDataListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 城市、楼盘、单元、房间选择列表；点击一项后回传名称和id并返回上一页
 */
public class SelectHomeDetailAdapter extends RecyclerView.Adapter<SelectHomeDetailAdapter.ViewHolder> {

    private FragmentActivity activity;
    /**
     * Starts empty, so getItemCount returns 0 before setData. Passing null to setData would make
     * getItemCount throw.
     */
    private List<HomeDetailBean> mData = new ArrayList<>();
    private SetDataListener setDataListener;
    /**
     * 0:城市    1:楼盘     2:单元       3:房间
     */
    private int type;

    public SelectHomeDetailAdapter(FragmentActivity activity) {
        this.activity = activity;
    }

    /**
     * type stays 0 until this is called, so a tap before then goes to the setCity branch on a null
     * listener.
     */
    public void addSetDataListener(SetDataListener setDataListener, int type) {
        this.setDataListener = setDataListener;
        this.type = type;
    }

    public void setData(List<HomeDetailBean> data) {
        mData = data;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.item_select_home_detail, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int position) {
        // bean is captured when the row is bound, so the click reports the item shown in this row.
        final HomeDetailBean bean = mData.get(position);
        viewHolder.tv_name.setText(bean.getNam());
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A type outside 0 to 3 calls no callback, but the back stack is still popped.
                switch (type) {
                    case 0:
                        setDataListener.setCity(bean.getNam(), bean.getId());
                        break;
                    case 1:
                        setDataListener.setLp(bean.getNam(), bean.getId());
                        break;
                    case 2:
                        setDataListener.setUnit(bean.getNam(), bean.getId());
                        break;
                    case 3:
                        setDataListener.setRoom(bean.getNam(), bean.getId());
                        break;
                }
                activity.getSupportFragmentManager().popBackStack();
            }
        });
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView tv_name;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tv_name = itemView.findViewById(R.id.tv_name);
        }
    }
}
