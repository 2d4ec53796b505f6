/*
 * Shows one level of the home address (city, lp, unit or room) as a list to pick from. The caller
 * sets the level and the parent id before the views are built. initData picks the toolbar title
 * and the presenter request by level. onSuccess sorts the answer by initial letter before handing
 * it to the adapter, which is given the SetDataListener. For the city and lp levels a side letter
 * bar jumps to a letter, and scrolling updates the letter shown on the bar.
 */
package com.renvizo.xmej.module.register.fragment;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.ToastUtils;
import com.lzj.sidebar.SideBarLayout;
import com.ixbenor.baselibrary.mvp.BaseFragment;
import com.renvizo.xmej.R;
import com.renvizo.xmej.adapter.SelectHomeDetailAdapter;
import com.renvizo.xmej.entity.HomeDetailBean;
import com.renvizo.xmej.module.ToolbarContentChanger;
import com.renvizo.xmej.module.register.SetDataListener;
import com.renvizo.xmej.module.register.constract.SelectHomeInfoView;
import com.renvizo.xmej.module.register.presenter.SelectHomeDetailPresenter;
import com.renvizo.xmej.utils.PandaUtil;

import java.util.ArrayList;
import java.util.List;

public class SelectHomeDetailedFragment extends BaseFragment implements SelectHomeInfoView{
    private SetDataListener setDataListener;
    private SelectHomeDetailPresenter presenter;
    private RecyclerView recycle_view;
    private LinearLayoutManager layoutManager;
    private SelectHomeDetailAdapter adapter;
    private ToolbarContentChanger toolbarContentChanger;
    private SideBarLayout sideBarLayout;
    /**
     * 0:城市    1:楼盘     2:单元       3:房间
     */
    private int mHomeInfoType;
    /**
     * Parent id for the lp, unit and room requests; it is -1 until setRequestValue is called and
     * must be set before initData.
     */
    private long requestId = -1;
    /**
     * Replaced by the sorted list in each onSuccess, and indexed by both the sidebar jump and the
     * scroll listener with adapter positions.
     */
    private List<HomeDetailBean> mData = new ArrayList<>();

    public SelectHomeDetailedFragment(SetDataListener setDataListener) {
        this.setDataListener = setDataListener;
    }

    /**
     * Must be called before initViews and initData, which both read the type; e.g. 2 shows the
     * unit list without a sidebar.
     */
    public void setHomeInfoType(int homeInfoType) {
        this.mHomeInfoType = homeInfoType;
    }
    @Override
    protected void initViews() {

        recycle_view = rootView.findViewById(R.id.recycle_view);
        layoutManager = new  LinearLayoutManager(activity);
        recycle_view.setLayoutManager(layoutManager);
        adapter = new SelectHomeDetailAdapter(activity);
        // The adapter receives the type with the listener, so the type must already be set here.
        adapter.addSetDataListener(setDataListener,mHomeInfoType);
        recycle_view.setAdapter(adapter);

        sideBarLayout = rootView.findViewById(R.id.sideBarLayout);
        // Only the city and lp levels get the letter bar; unit and room lists hide it below.
        if (mHomeInfoType == 0 || mHomeInfoType == 1) {
            sideBarLayout.setSideBarLayout(new SideBarLayout.OnSideBarLayoutListener() {
                @Override
                public void onSideBarScrollUpdateItem(String letter) {
                    // Jumps to the first item whose initial letter matches the tapped one; mData
                    // is empty until the first onSuccess, so a tap before then finds nothing.
                    for (int i = 0; i < mData.size(); i++) {
                        if (letter.equals(PandaUtil.getFirstZiMu(mData.get(i).getNam()))) {
                            recycle_view.smoothScrollToPosition(i);
                            break;
                        }
                    }
                }

            });

            recycle_view.addOnScrollListener(new RecyclerView.OnScrollListener() {
                /* 记录rv当前的滚动状态，-1 表示停止后不再更新侧边栏 */
                private int mScrollState = RecyclerView.SCROLL_STATE_IDLE;

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // Any new state, such as a fresh drag, replaces -1, so bar updates resume.
                    this.mScrollState = newState;
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    if (mScrollState == -1) {
                        return;
                    } else {
                        // Falls back to position 0 when the layout manager is not a
                        // LinearLayoutManager.
                        int firstVisItemPosition = 0;
                        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                        if (layoutManager instanceof LinearLayoutManager) {
                            LinearLayoutManager manager = (LinearLayoutManager) layoutManager;
                            firstVisItemPosition = manager.findFirstVisibleItemPosition();
                        }

                        String first = PandaUtil.getFirstZiMu(mData.get(firstVisItemPosition).getNam());
                        sideBarLayout.OnItemScrollUpdateText(first);
                        // Once a scroll ends in idle, one last update runs, and later onScrolled
                        // calls are skipped until the state changes again.
                        if (mScrollState == RecyclerView.SCROLL_STATE_IDLE) {
                            mScrollState = -1;
                        }
                    }
                }


            });
        } else {
            sideBarLayout.setVisibility(View.GONE);
        }

    }

    @Override
    protected void initData() {
        presenter = new SelectHomeDetailPresenter(activity, this);
        // Type 0 loads all cities; types 1 to 3 pass requestId and the type number itself to
        // getLouPan, e.g. type 3 calls getLouPan(requestId, 3).
        switch (mHomeInfoType) {
            case 0:
                toolbarContentChanger.setToolbarTitle("城市选择");
                presenter.getCity();
                break;
            case 1:
                toolbarContentChanger.setToolbarTitle("楼盘选择");
                presenter.getLouPan(requestId, 1);
                break;
            case 2:
                toolbarContentChanger.setToolbarTitle("单元选择");
                presenter.getLouPan(requestId, 2);
                break;
            case 3:
                toolbarContentChanger.setToolbarTitle("房间选择选择");
                presenter.getLouPan(requestId, 3);
                break;
            // Any other type sets no title and sends no request.
            default:
                break;
        }
    }


    public void setRequestValue(long requestId) {
        this.requestId = requestId;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        toolbarContentChanger = (ToolbarContentChanger) context;
    }

    @Override
    public void onSuccess(List<HomeDetailBean> data) {
        // Sorting walks LETTERS in order and appends every bean whose initial matches, so if
        // LETTERS lists A before B, names starting B, A, B come out A, B, B; beans whose initial
        // is not in LETTERS are left out.
        mData = new ArrayList<>();
        for (int i = 0; i < PandaUtil.LETTERS.length; i++) {
            for (HomeDetailBean bean : data) {
                String firstZiMu = PandaUtil.getFirstZiMu(bean.getNam());
                if (PandaUtil.LETTERS[i].equals(firstZiMu)) {
                    mData.add(bean);
                }
            }
        }
        // The adapter gets the sorted list, so its positions match mData for the sidebar and
        // scroll listeners.
        adapter.setData(mData);

    }

    @Override
    public void onFailure(String message) {
        ToastUtils.showLong(message);
    }

    @Override
    protected int setRootLayoutId() {
        return R.layout.fragment_select_home_detail_layout;
    }
}
