/*
 * Shows the table of contents of one issue and sends the chosen page back to the screen that
 * opened it. On creation it reads the issue from the "classitem" extra and shows a progress
 * dialog. It then registers itself with the database and HTTP helpers and asks the database for
 * the catalog. If the database gives an error, nothing, or an empty list, a handler message starts
 * a server request instead; that callback either fills the list or shows a toast and closes after
 * two seconds. Tapping a non-heading entry stores its absolute page in FusionField.gMapIndexPager,
 * sets RESULT_OK and finishes.
 */
package com.raldavan.kind.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.raldavan.base.BaseActivity;
import com.raldavan.business.IRaldavanBusinessInterface;
import com.raldavan.business.RaldavanHttpUtil;
import com.raldavan.kind.config.AppHelper;
import com.raldavan.kind.config.FusionField;
import com.raldavan.kind.db.IDBCallBackInterface;
import com.raldavan.kind.db.RaldavanDPCatalogUtil;
import com.raldavan.kind.model.CatalogItemModel;
import com.raldavan.kind.model.CatalogModel;
import com.raldavan.kind.model.ClassContextItemModel;
import com.raldavan.kind84_15.R;
import com.raldavan.util.Debug;
import com.raldavan.util.LogUtil;
import com.raldavan.widget.MyToast;
import com.raldavan.widget.ProgressDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class RaldavanKindCatalogActivity extends BaseActivity implements IRaldavanBusinessInterface.IHttpCatalogCallback, IDBCallBackInterface.IDBCatalogCallback {
    private static final String TAG = RaldavanKindCatalogActivity.class.getName();
    private CatalogAdapter mCatalogAdapter = null;
    private ListView listView = null;
    /**
     * Backing list shared by the adapter and the click listener; callbacks refill it in place with
     * clear and addAll, so the adapter's reference never changes.
     */
    private List<CatalogItemModel> mListDatas = new ArrayList<CatalogItemModel>();
    private ClassContextItemModel mClassItemModel = null;
    private ProgressDialog progressDialog = null;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.print(TAG + ",[onCreate]");
        this.setContentView(R.layout.activity_catalog);
        this.initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters from both singleton helpers so a catalog result that arrives late is not
        // delivered to a destroyed activity.
        RaldavanHttpUtil.getInstance().removeCallbacks(this);
        RaldavanDPCatalogUtil.getInstance().removeCatalogCallBack(this);
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void initViews() {
        Debug.print(TAG + ",[initViews]");
        // The issue chosen by the caller; its issueid, magazineid and start are used for the
        // lookups and for the page offset below.
        mClassItemModel = this.getIntent().getParcelableExtra("classitem");

        listView = (ListView) this.findViewById(R.id.activity_menu_listview);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Debug.print(TAG + " position:" + position);
                CatalogItemModel sContext = mListDatas.get(position);
                // Level 0 entries are section headings without a target page, so tapping them does
                // nothing.
                if (sContext.level != 0) {
                    Intent intent = new Intent();
                    // The stored page is the catalog page plus the issue's start offset, keyed by
                    // issue id; for example page 5 with start 2 stores 7. The result intent itself
                    // carries no extras, so the page travels only through this shared map.
                    FusionField.gMapIndexPager.put(mClassItemModel.issueid, sContext.page + mClassItemModel.start);
                    RaldavanKindCatalogActivity.this.setResult(Activity.RESULT_OK, intent);
                    LogUtil.record(11, "read_menuclick", mClassItemModel.issueid + ";" + (sContext.page + mClassItemModel.start));
                    MobclickAgent.onEvent(RaldavanKindCatalogActivity.this, "read_menuclick");
                    RaldavanKindCatalogActivity.this.finish();
                }
            }
        });
        if (mClassItemModel != null) {
            ((TextView) findViewById(R.id.catalog_title)).setText(mClassItemModel.magazinename + "-" + mClassItemModel.issuename);
        }
        this.findViewById(R.id.catalog_cancel_container).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                RaldavanKindCatalogActivity.this.finish();
            }
        });

        mCatalogAdapter = new CatalogAdapter();
        listView.setAdapter(mCatalogAdapter);
        // The dialog stays up until a callback delivers a non-empty catalog or the HTTP callback
        // gives up.
        progressDialog = ProgressDialog.createDialog(RaldavanKindCatalogActivity.this);
        progressDialog.setMessage(getString(R.string.catalog_loading_tip));
        progressDialog.show();

        // Both callbacks are registered before the database request is made, so a reply that
        // arrives immediately still finds a listener.
        RaldavanHttpUtil.getInstance().setHttpCatalogCallback(this);
        RaldavanDPCatalogUtil.getInstance().setCatalogCallBack(this);
        RaldavanDPCatalogUtil.getInstance().DBGetCatalog(mClassItemModel.issueid);
    }

    @Override
    public void initDatas() {
    }

    @Override
    public void finish() {
        super.finish();
        // Every exit, including the delayed one from back(), goes through here and plays the
        // slide-out animation.
        this.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(TAG);
        MobclickAgent.onPause(this);
        LogUtil.record(11, "Out", "");
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(TAG);
        MobclickAgent.onResume(this);
        LogUtil.record(11, "In", "");
    }

    @Override
    public void onHttpCatalogCallback(int errorcode, CatalogModel item) {
        // The server is the last source tried, so the dialog is dismissed whatever the outcome.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // An errorcode of -1 or a null model is handled like an empty catalog: a toast, then a
        // delayed close.
        if (item != null && (errorcode != -1)) {
            if (item.data == null || item.data.size() == 0) {
                MyToast.makeText(RaldavanKindCatalogActivity.this, getString(R.string.catalog_empty_tip), Toast.LENGTH_SHORT).show();
                back();
            } else {
                mListDatas.clear();
                mListDatas.addAll(item.data);
                mCatalogAdapter.notifyDataSetChanged();
            }
        } else {
            MyToast.makeText(RaldavanKindCatalogActivity.this, getString(R.string.catalog_empty_tip), Toast.LENGTH_SHORT).show();
            back();
        }
    }

    /**
     * Delays finish by 2000 ms so the empty-catalog toast can be read first; the Handler is bound
     * to the looper of the thread calling back().
     */
    private void back() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                RaldavanKindCatalogActivity.this.finish();
            }
        }, 2000);
    }

    /**
     * Message id for the handler below, which is created during field initialisation. Posting the
     * message defers the server request to the handler's looper instead of running it inside the
     * database callback.
     */
    private static final int HANDLE_GETCATALOG = 1;
    //本地没有目录时从服务器获取
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLE_GETCATALOG:
                    RaldavanHttpUtil.getInstance().doGetCatalogFromServer(mClassItemModel.magazineid, mClassItemModel.issueid);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onDBCatalogCallback(int errorcode, CatalogModel item) {
        Debug.print(TAG + ",onDBCatalogCallback");
        // Falls back to the server on an error code, a null model, or a model with no entries;
        // only a non-empty list is shown directly, and in every fallback case the dialog stays up.
        if (errorcode == -1 || item == null) {
            mHandler.sendEmptyMessage(HANDLE_GETCATALOG);
        } else {
            if (item.data != null && item.data.size() > 0) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                mListDatas.clear();
                mListDatas.addAll(item.data);
                mCatalogAdapter.notifyDataSetChanged();
            } else {
                mHandler.sendEmptyMessage(HANDLE_GETCATALOG);
            }
        }
    }

    /**
     * Reads mListDatas directly, so notifyDataSetChanged after a refill is enough to redraw; the
     * position doubles as the item id.
     */
    public class CatalogAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mListDatas.size();
        }

        @Override
        public Object getItem(int position) {
            return mListDatas.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolderMenuItem holder = null;
            View view;
            // Inflates a row only when no recycled view is offered; recycled rows carry their
            // holder in the tag, which avoids repeated findViewById calls.
            if (convertView == null) {
                view = LayoutInflater.from(AppHelper.appContext).inflate(R.layout.item_menu, null);
                holder = ViewHolderMenuItem.fromView(view);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolderMenuItem) view.getTag();
            }

            // Out-of-range positions and null entries leave the recycled row as it was.
            if (position < mListDatas.size()) {
                CatalogItemModel sContext = mListDatas.get(position);
                if (sContext != null) {
                    // Headings show only their title in the context colour and use a background
                    // without a pressed state. Other levels are indented by four spaces and show
                    // the raw catalog page, without the start offset.
                    if (sContext.level == 0) {
                        holder.content.setText(sContext.title);
                        holder.content.setTextColor(parent.getContext().getResources().getColor(R.color.front_context));
                        holder.page.setVisibility(View.GONE);
                        view.setBackgroundResource(R.drawable.listview_item_selector_nostatus);
                    } else {
                        holder.page.setVisibility(View.VISIBLE);
                        holder.page.setText(String.valueOf(sContext.page));
                        holder.content.setTextColor(parent.getContext().getResources().getColor(R.color.front_tip));
                        holder.content.setText("    " + sContext.title);
                        view.setBackgroundResource(R.drawable.listview_item_selector_menu);
                    }
                }
            }
            return view;
        }
    }

    /**
     * Caches the title and page TextViews of an item_menu row.
     */
    public final static class ViewHolderMenuItem {
        public TextView content;
        public TextView page;

        private ViewHolderMenuItem(final TextView con, final TextView page) {
            this.content = con;
            this.page = page;
        }

        public static ViewHolderMenuItem fromView(final View view) {
            return new ViewHolderMenuItem((TextView) view.findViewById(R.id.item_menu_content), (TextView) view.findViewById(R.id.item_menu_page));
        }
    }
}
