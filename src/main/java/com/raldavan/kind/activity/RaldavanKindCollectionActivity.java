/*
 * Shows the user's favourited issues in a grid and lets them delete several at once. initDatas
 * registers for the database callback and requests the collection. The callback reverses the list,
 * adopts it as mCollectionList, and allocates selectedStatusList with one 0 per item. The edit
 * button first enters selection mode (mStatus 1), marking every item 1; taps then toggle items
 * between 1 and 2, and mPick keeps count of the 2s. Pressing edit again with at least one pick
 * opens a confirmation popup, and confirming deletes every item marked 2 from the database and the
 * list. In browse mode a tap opens the reader for that issue.
 */
package com.raldavan.kind.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.raldavan.base.BaseActivity;
import com.raldavan.business.RaldavanDownLoadManager;
import com.raldavan.kind.config.AppHelper;
import com.raldavan.kind.config.FusionField;
import com.raldavan.kind.db.IDBCallBackInterface;
import com.raldavan.kind.db.RaldavanDPCollectionUtil;
import com.raldavan.kind.model.ClassContextItemModel;
import com.raldavan.kind84_15.R;
import com.raldavan.util.Debug;
import com.raldavan.util.LogUtil;
import com.raldavan.widget.MyToast;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class RaldavanKindCollectionActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, IDBCallBackInterface.IDBCollectionCallback {
    private static final String TAG = RaldavanKindCollectionActivity.class.getName();
    private Button mbtnBack;
    private Button mtvCancle, mtvEdit;
    private TextView mtvTitle;
    private GridView collectionGridView = null;
    private ColloectionAdapter mColloectionAdapter = null;
    private List<ClassContextItemModel> mCollectionList = new ArrayList<ClassContextItemModel>();
    private TextView tvCollection = null;
    private int mStatus = 0; //0--非长按状态，1--可选中状态
    /**
     * Number of entries currently marked 2; the delete popup opens only when this is above zero.
     */
    private int mPick = 0;
    /**
     * Values: 0 means no checkbox is shown, 1 means shown and unchecked, 2 means checked. It is
     * sized to the list when the collection loads.
     */
    private int[] selectedStatusList;//存放是否选中的标识。
    /**
     * Created lazily on the first delete confirmation and set back to null whenever it is
     * dismissed, so the next request rebuilds it.
     */
    private PopupWindow mPopupWindow = null;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_collection);
        this.initViews();
        this.initDatas();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(TAG);
        MobclickAgent.onPause(this);
        LogUtil.record(22, "Out", "");
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(TAG);
        MobclickAgent.onResume(this);
        LogUtil.record(22, "In", "");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int weight = getResources().getInteger(R.integer.main_fragment_type_weight);
        // Column width is the screen width minus weight+2 gaps of 20 px, shared among weight+1
        // columns; for example a width of 1080 with weight 2 gives (1080-80)/3 = 333.33, truncated
        // to 333.
        float mMinwidth = (AppHelper.getScreenWidth(getApplicationContext()) - (weight + 2) * 20) / (float) (weight + 1);
        collectionGridView.setColumnWidth((int) mMinwidth);
        // The adapter is rebuilt and reattached only after data has loaded, so the grid re-lays
        // out its cells at the new column width.
        if (mColloectionAdapter != null) {
            mColloectionAdapter = null;
            mColloectionAdapter = new ColloectionAdapter();
            collectionGridView.setAdapter(mColloectionAdapter);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.base_btn_back:
                this.finish();
                break;
            case R.id.base_tv_config:
                // This guard also ensures selectedStatusList was allocated by the load callback
                // before doEditCollect loops over it.
                if (mCollectionList != null && mCollectionList.size() > 0) {
                    doEditCollect();
                } else {
                    MyToast.makeText(RaldavanKindCollectionActivity.this, getString(R.string.collection_null), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.base_tv_config_other:
                onCancelSelected();
                break;
            default:
                break;
        }
    }

    /**
     * Returns to browse mode; resetting every mark to 0 hides all checkboxes on the next redraw.
     */
    private void onCancelSelected() {
        mStatus = 0;
        mPick = 0;
        mtvEdit.setBackgroundResource(R.drawable.button_selector_delete);
        mtvCancle.setVisibility(View.INVISIBLE);
        if (selectedStatusList != null) {
            for (int i = 0; i < selectedStatusList.length; i++) {
                selectedStatusList[i] = 0;
            }
            mColloectionAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 操作收藏里面的删除等相关功能
     */
    private void doEditCollect() {
        // The first press only enters selection mode, with every item shown unchecked; a later
        // press with picks goes on to the confirmation popup.
        if (0 == mStatus) {
            mStatus = 1;
            for (int i = 0; i < selectedStatusList.length; i++) {
                selectedStatusList[i] = 1;
            }
            mColloectionAdapter.notifyDataSetChanged();
            mtvEdit.setBackgroundResource(R.drawable.button_selector_confirm);
            mtvCancle.setVisibility(View.VISIBLE);
            return;
        } else if (mPick <= 0) {//无选中项目，提示不能做操作
            MyToast.makeText(this, getResources().getString(R.string.download_no_operate), Toast.LENGTH_SHORT).show();
            return;
        }
        //删除状态提示
        if (mPopupWindow == null) {
            // The popup fills the screen and is focusable, so key events reach its container.
            @SuppressLint("InflateParams")
            final View view = LayoutInflater.from(this).inflate(R.layout.dialog_op, null);
            mPopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
            mPopupWindow.setFocusable(true);
            RelativeLayout rl = (RelativeLayout) view.findViewById(R.id.popupwindows_container);
            // 添加按键事件监听
            rl.setFocusable(true);
            rl.setFocusableInTouchMode(true);
            // Back dismisses the popup and clears the field. Returning false leaves the key event
            // unconsumed.
            rl.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    Debug.print(",[onKey],初始化界面");
                    if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode) == KeyEvent.KEYCODE_BACK && mPopupWindow != null) {//如果是按下操作
                        mPopupWindow.dismiss();
                        mPopupWindow = null;
                    }
                    return false;
                }
            });
            ((TextView) rl.findViewById(R.id.item_reader_delete_title)).setText(getString(R.string.download_delete_tip));

            Button sureBtn = (Button) rl.findViewById(R.id.item_reader_delete_sure);
            sureBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Debug.print(" ,确定删除");
                    mPick = 0;
                    int size = mCollectionList.size();
                    List<ClassContextItemModel> mTempList = new ArrayList<ClassContextItemModel>();
                    // Matches are collected first and removed in a second pass, so indexes into
                    // selectedStatusList stay aligned with mCollectionList throughout the scan.
                    for (int j = 0; j < size; j++) {
                        if (2 == selectedStatusList[j]) {//删除选中的收藏
                            //每次只操作一个删除
                            RaldavanDPCollectionUtil.getInstance().DBDeleteCollectionContext(mCollectionList.get(j).issueid);
                            mTempList.add(mCollectionList.get(j));
                        }
                    }
                    // Removal is by object, so each collected model is removed wherever it now
                    // sits in the list.
                    for (int j = 0; j < mTempList.size(); j++) {
                        if (mCollectionList.contains(mTempList.get(j))) {
                            mCollectionList.remove(mTempList.get(j));
                        }
                    }
                    for (int i = 0; i < selectedStatusList.length; i++) {
                        selectedStatusList[i] = 1;
                    }
                    mColloectionAdapter.notifyDataSetChanged();
                    LogUtil.record(12, "favor_del", "");
                    MobclickAgent.onEvent(RaldavanKindCollectionActivity.this, "favor_del");

                    if (mPopupWindow != null) {
                        mPopupWindow.dismiss();
                        mPopupWindow = null;
                    }
                    // Leaves selection mode and clears the marks after the deletion.
                    onCancelSelected();
                    MyToast.makeText(RaldavanKindCollectionActivity.this, getResources().getString(R.string.download_delete_success), Toast.LENGTH_SHORT).show();
                }
            });
            Button cancleBtn = (Button) rl.findViewById(R.id.item_reader_delete_cancle);
            cancleBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Debug.print(" ,取消删除");
                    if (mPopupWindow != null) {
                        mPopupWindow.dismiss();
                        mPopupWindow = null;
                    }
                }
            });
        }
        // Shows the popup centred over the container; a popup kept from an earlier open is reused
        // with its existing listeners.
        mPopupWindow.showAtLocation((View) findViewById(R.id.download_ll_container), Gravity.CENTER, 0, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPopupWindow != null) {
            mPopupWindow.dismiss();
            mPopupWindow = null;
        }
    }

    @Override
    public void initViews() {
        mbtnBack = (Button) findViewById(R.id.base_btn_back);
        mbtnBack.setOnClickListener(this);

        mtvTitle = (TextView) findViewById(R.id.base_tv_title);
        mtvTitle.setText(getString(R.string.collection));

        mtvEdit = (Button) findViewById(R.id.base_tv_config);
        mtvEdit.setText(R.string.collection_delete);
        mtvEdit.setVisibility(View.VISIBLE);
        mtvEdit.setBackgroundResource(R.drawable.button_selector_delete);
        mtvEdit.setOnClickListener(this);

        mtvCancle = (Button) findViewById(R.id.base_tv_config_other);
        mtvCancle.setVisibility(View.INVISIBLE);
        mtvCancle.setBackgroundResource(R.drawable.button_selector_cancle);
        mtvCancle.setText(R.string.collection_cancle);
        mtvCancle.setOnClickListener(this);

        tvCollection = (TextView) findViewById(R.id.collection_result_textview);

        collectionGridView = (GridView) findViewById(R.id.collection_gridview);
        int weight = getResources().getInteger(R.integer.main_fragment_type_weight);
        float mMinwidth = (AppHelper.getScreenWidth(getApplicationContext()) - (weight + 2) * 20) / (float) (weight + 1);
        collectionGridView.setColumnWidth((int) mMinwidth);
        collectionGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        collectionGridView.setOnItemClickListener(this);
    }

    @Override
    public void initDatas() {
        RaldavanDPCollectionUtil.getInstance().setDBCollectionCallback(this);
        RaldavanDPCollectionUtil.getInstance().DBGetCollection();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // In browse mode the item is passed to the reader under the "classitem" key.
        if (0 == mStatus) {
            Intent intent = new Intent(RaldavanKindCollectionActivity.this, RaldavanKindReaderMainActivity.class);
            intent.putExtra("classitem", mCollectionList.get(position));
            startActivity(intent);
            this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        } else if (1 == mStatus) {
            // Toggles only between 1 and 2 and adjusts mPick to match; entries still at 0 are
            // ignored.
            if (selectedStatusList[position] == 1) {
                selectedStatusList[position] = 2;
                mPick++;
            } else if (selectedStatusList[position] == 2) {
                selectedStatusList[position] = 1;
                mPick--;
            }
            mColloectionAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDBCollectionCallback(int errorcode, List<ClassContextItemModel> list) {
        Debug.print(TAG + ",[onDBRecentReaderCallback]");
        if (list != null) {
            if (list.size() > 0) {
                // Reverses the received list in place before adopting it by reference.
                Collections.reverse(list);
                if (mColloectionAdapter == null) {
                    mColloectionAdapter = new ColloectionAdapter();
                }
                mCollectionList = list;
                // Each new load replaces the marks with a fresh array of zeros, one per item.
                selectedStatusList = new int[mCollectionList.size()];
                for (int i = 0; i < mCollectionList.size(); i++) {//初始化选中状态都为0，控制列表背景不显示
                    selectedStatusList[i] = 0;
                }
                collectionGridView.setAdapter(mColloectionAdapter);
                mColloectionAdapter.notifyDataSetChanged();
            } else {
                tvCollection.setVisibility(View.VISIBLE);
                tvCollection.setText(getResources().getString(R.string.collection_result_exception_notice));
            }

        }
    }

    /**
     * Holds the views of the item_download layout, which is reused here for collection cells.
     */
    static final class CollectionHolder {
        public TextView tv_name;
        public TextView tv_process;
        public ImageView imgView;
        public ImageView imgSelect;
        public RelativeLayout rl_process;
        public ImageView imgFree;

        private CollectionHolder(final TextView name, final TextView process, final ImageView image, final ImageView select, final RelativeLayout rl, final ImageView free) {
            tv_name = name;
            tv_process = process;
            imgView = image;
            imgSelect = select;
            rl_process = rl;
            imgFree = free;
        }

        public static CollectionHolder fromView(final View view) {
            return new CollectionHolder((TextView) view.findViewById(R.id.item_download_name),
                    (TextView) view.findViewById(R.id.downloading_progress_tv),
                    (ImageView) view.findViewById(R.id.item_download_convert),
                    (ImageView) view.findViewById(R.id.item_download_selector),
                    (RelativeLayout) view.findViewById(R.id.item_downloading_bg),
                    (ImageView) view.findViewById(R.id.item_download_free));
        }
    }

    public class ColloectionAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Reads the current mCollectionList field, so the list reassigned in the load callback
            // is picked up without a new adapter.
            return mCollectionList.size();
        }

        @Override
        public Object getItem(int position) {
            return mCollectionList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            CollectionHolder holder;
            if (convertView == null) {
                view = LayoutInflater.from(RaldavanKindCollectionActivity.this).inflate(R.layout.item_download, null);
                holder = CollectionHolder.fromView(view);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (CollectionHolder) view.getTag();
            }
            ClassContextItemModel sContext = mCollectionList.get(position);
            if (sContext != null) {
                // The progress area of the shared layout is always hidden in this grid.
                holder.rl_process.setVisibility(View.GONE);
                holder.tv_name.setText(sContext.issuename);
                // A toll of 0 shows the free badge.
                if (sContext.toll == 0) {
                    holder.imgFree.setVisibility(View.VISIBLE);
                } else {
                    holder.imgFree.setVisibility(View.GONE);
                }

                // Fills the cover URL template with the page server, the item's path, the app type
                // id in both magazineid slots, and the issue id; for example, an id of 7 and an
                // issue of 42 give ".../7/7-42/cover_small.mg".
                String url = "{pageServer}/{path}/{magazineid}/{magazineid}-{issueid}/cover_small.mg".replace("{pageServer}", FusionField.getpage_server()).replace("{path}", sContext.path).replace("{magazineid}", AppHelper.getAppTypeId() + "").replace("{issueid}", sContext.issueid + "");
                RaldavanDownLoadManager.getInstance().loadCoverBitmap(url, sContext.issueid, holder.imgView);
                // The checkbox appears only in selection mode, with the normal or pressed drawable
                // chosen by mark 1 or 2.
                if (mStatus == 1) {//表示可选中状态
                    holder.imgSelect.setVisibility(View.VISIBLE);
                    if (selectedStatusList[position] == 1) {
                        holder.imgSelect.setBackgroundResource(R.drawable.btn_selecte_normal);
                    } else if (selectedStatusList[position] == 2) {
                        holder.imgSelect.setBackgroundResource(R.drawable.btn_selecte_pressed);
                    }
                } else {
                    holder.imgSelect.setVisibility(View.GONE);
                }
            }
            return view;
        }
    }
}
