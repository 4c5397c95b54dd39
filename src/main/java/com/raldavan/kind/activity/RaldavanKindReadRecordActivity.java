/*
 * Shows the user's recently read issues from the local database as a grid of covers, in the
 * reverse of the order the database callback delivers them. initDatas registers this activity as
 * the recent-reader callback and requests the records. onDBRecentReaderCallback then stores the
 * list in mReadRecordList and binds ReadRecordAdapter, which reads that same list for every row.
 * The clear button opens a confirm dialog. Confirming deletes all records after a short delay on
 * myHandler, then sends HANDLE_UPDATE_UI so the handler empties the list and refreshes the grid.
 * Tapping a cover opens the reader for that issue.
 */
package com.raldavan.kind.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.raldavan.base.BaseActivity;
import com.raldavan.business.RaldavanDownLoadManager;
import com.raldavan.kind.config.AppHelper;
import com.raldavan.kind.config.FusionField;
import com.raldavan.kind.db.IDBCallBackInterface;
import com.raldavan.kind.db.RaldavanDPRecentReaderUtil;
import com.raldavan.kind.model.ClassContextItemModel;
import com.raldavan.kind84_15.R;
import com.raldavan.util.Debug;
import com.raldavan.util.LogUtil;
import com.raldavan.widget.MyToast;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RaldavanKindReadRecordActivity extends BaseActivity implements
		View.OnClickListener,AdapterView.OnItemClickListener,IDBCallBackInterface.IDBRecentReaderCallback{
	
	private static final String TAG = RaldavanKindReadRecordActivity.class.getName();
	
	private Button btnBack,tvClearRecord;
	private TextView tvTitle,tvReadRecord;
	private GridView readRecordGridView = null;
	private ReadRecordAdapter mReadRecordAdapter = null;
	/**
	 * The adapter's backing list. The DB callback replaces it wholesale and the clear handler
	 * empties it; the adapter holds no copy of its own.
	 */
	private List<ClassContextItemModel> mReadRecordList = new ArrayList<ClassContextItemModel>();
	/**
	 * The message the clear step sends once the database rows are deleted.
	 */
	private static final int HANDLE_UPDATE_UI = 0 ;
	
	/**
	 * on create 
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Debug.print(TAG + ",[onCreate]");
		setContentView(R.layout.activity_recent_read_record);
		initViews();
		initDatas();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Ends the page and session tracking started in onResume, and logs "Out" under code 21.
		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(this);
		LogUtil.record(21, "Out", "");
			
	}	

	@Override
	protected void onResume() {
		super.onResume();
		
		MobclickAgent.onPageStart(TAG); //标记当前页面
		MobclickAgent.onResume(this);
		LogUtil.record(21, "In", "");
			
	}

	/**
	 * configuration changed
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The width is recomputed on a configuration change so the columns follow the new screen
		// width.
		int weight = getResources().getInteger(R.integer.main_fragment_type_weight);
		// 根据list column ,得到列表每个元素的宽度 ，动态设置给gridview
		float mMinwidth = (AppHelper.getScreenWidth(getApplicationContext())-(weight+2)*20)/(float)(weight+1); //获取G列表试图中的Item的大小
		readRecordGridView.setColumnWidth((int) mMinwidth);
		// 更新数据源 adpater
		if(mReadRecordAdapter != null){
			mReadRecordAdapter = null ;
			mReadRecordAdapter = new ReadRecordAdapter() ;
			readRecordGridView.setAdapter(mReadRecordAdapter);
		}
			
	}
	
	/**
	 * Created during activity construction with the no-argument Handler, so it is tied to the main
	 * thread's looper; both the delayed delete and the UI refresh run there.
	 */
	public Handler myHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			
			switch(msg.what){
			
			// Runs after the database delete. It shows the success toast, empties the backing list
			// and rebinds the adapter so the grid shows no items.
			case HANDLE_UPDATE_UI:
				MyToast.makeText(RaldavanKindReadRecordActivity.this, getString(R.string.recent_read_record_clear_success), Toast.LENGTH_SHORT).show();
				mReadRecordList.clear();
				readRecordGridView.setAdapter(mReadRecordAdapter);
				// mReadRecordAdapter is non-null here: the dialog opens only when the list has
				// items, and the list gets items only in the callback that creates the adapter.
				mReadRecordAdapter.notifyDataSetChanged();
				break;
			}
		}
		
	};

	@Override
	public void onClick(View v) {
		Debug.print(TAG + ",[onClick]");
		switch(v.getId()){
		case R.id.base_btn_back:
			finish();
			break;
		case R.id.base_tv_config:
			doClearRecentAll();
			break;
		}
	
	}
	
	private void doClearRecentAll(){
		Debug.print(TAG + ",[doClearRecentAll]");
		// The confirm dialog opens only when records are loaded; otherwise a toast says there is
		// nothing to clear.
		if(mReadRecordList!=null && mReadRecordList.size()>0){
			showClearDialog(this);
		}else{
			MyToast.makeText(this, getString(R.string.recent_read_record_clear_null), Toast.LENGTH_SHORT).show();
		}
	}
	
	public void showClearDialog(Context context){
		// Built with the Translucent_NoTitle style, and the title feature is also turned off
		// before show.
		Dialog clearCacheDialog = new ClearCacheDialog(context, R.style.Translucent_NoTitle);
		clearCacheDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		clearCacheDialog.show();
	}
	
	private class ClearCacheDialog extends Dialog{

		public ClearCacheDialog(Context context) {
			super(context);
		}
		
		public ClearCacheDialog(Context context,int theme){
			super(context , theme);
		}
		
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.item_dialog_defineself);
			// The dialog can be closed only through its two buttons, not by touching outside it.
			setCanceledOnTouchOutside(false);
			Button btnConfirm = (Button)findViewById(R.id.clear_cache_dialog_confirm);
			Button btnCancel = (Button)findViewById(R.id.clear_cache_dialog_cancel);
			TextView tvNotice = (TextView)findViewById(R.id.clear_cache_dialog_notice);
			tvNotice.setText(RaldavanKindReadRecordActivity.this.getString(R.string.recent_read_record_clear));
			btnConfirm.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					//清除数据库中的记录
					myHandler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							
							RaldavanDPRecentReaderUtil.getInstance().DBDeleteAllReadRecordContext();
							// The UI update goes through a message rather than a direct call, so
							// the toast and list clear happen in handleMessage.
							myHandler.sendEmptyMessage(HANDLE_UPDATE_UI);
							
							LogUtil.record(21, "history_clear", "");
						}
						
					}, 200);
					
					ClearCacheDialog.this.dismiss();
				}
			});
			btnCancel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ClearCacheDialog.this.dismiss();
				}
			});
		}
		
		
	}

	
	/**
	 * init data in views
	 */
	@Override
	public void initViews() {
		Debug.print(TAG + ",[initViews]");
		btnBack = (Button)findViewById(R.id.base_btn_back);
		tvTitle = (TextView)findViewById(R.id.base_tv_title);
		tvClearRecord = (Button)findViewById(R.id.base_tv_config);
		btnBack.setOnClickListener(this);
		tvTitle.setText(getString(R.string.recentReadRecord));
		tvClearRecord.setVisibility(View.VISIBLE);
		tvClearRecord.setBackgroundResource(R.drawable.button_selector_delete);
		tvClearRecord.setText(R.string.clear_record);
		tvClearRecord.setOnClickListener(this);
		//数据
		tvReadRecord = (TextView)findViewById(R.id.recent_read_record_result_textview);
		readRecordGridView = (GridView)findViewById(R.id.recnet_read_record_gridview);
		
		int weight = getResources().getInteger(R.integer.main_fragment_type_weight);
		// 根据list column ,得到列表每个元素的宽度 ，动态设置给gridview
		float mMinwidth = (AppHelper.getScreenWidth(getApplicationContext())-(weight+2)*20)/(float)(weight+1); //获取G列表试图中的Item的大小
		readRecordGridView.setColumnWidth((int) mMinwidth);
		readRecordGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		readRecordGridView.setOnItemClickListener(this);
	}
	
	/**
	 * 初始化数据：从本地数据库中取出数据，填充到View中
	 */
	@Override
	public void initDatas() {
		Debug.print(TAG + ",[initDatas]");
		// The callback is set before the query so that the result reaches
		// onDBRecentReaderCallback.
		RaldavanDPRecentReaderUtil.getInstance().setDBRecentReaderCallback(this);
		RaldavanDPRecentReaderUtil.getInstance().DBGetReadRecordContext();
		
	}
	
	/**
	 * gridview onitemclick 方法
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this,RaldavanKindReaderMainActivity.class);
		// The model itself is passed as the "classitem" extra. That putExtra call compiles only
		// because ClassContextItemModel is Serializable or Parcelable.
		intent.putExtra("classitem", mReadRecordList.get(position));
		startActivity(intent);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out); // 切换动画
	}
	
	/**
	 * 数据库查询 接口回调
	 */
	@Override
	public void onDBRecentReaderCallback(int errorcode,List<ClassContextItemModel> list) {
		Debug.print(TAG + ",[onDBRecentReaderCallback]");
		// A null list is ignored with no change on screen. An empty list shows the no-record
		// notice text instead of the grid.
		if(list!=null){
			if(list.size()>0){
				// The delivered list is reversed in place, then becomes the backing list itself.
				Collections.reverse(list);
				if(mReadRecordAdapter == null){
					mReadRecordAdapter = new ReadRecordAdapter();
				}
				mReadRecordList = list;
				readRecordGridView.setAdapter(mReadRecordAdapter);
				mReadRecordAdapter.notifyDataSetChanged();
			}else{
				tvReadRecord.setVisibility(View.VISIBLE);
				tvReadRecord.setText(getResources().getString(R.string.read_record_result_exception_notice));
			}
		}
	}
	
	/**
	 * 历史阅读适配器
	 *
	 */
	public class ReadRecordAdapter extends BaseAdapter{

		/**
		 * Reads from the backing list, so the grid follows mReadRecordList after each
		 * notifyDataSetChanged or setAdapter.
		 */
		@Override
		public int getCount() {
			return mReadRecordList.size();
		}

		@Override
		public Object getItem(int position) {
			return mReadRecordList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the row id; no stable id comes from the model.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// A ViewHolder keeps references to children views to avoid unneccessary calls
            // to findViewById() on each row.
            ViewHolder holder;

            // When convertView is not null, we can reuse it directly, there is no need
            // to re-inflate it. We only inflate a new View when the convertView supplied
            // by the GridView is null.
            if (view == null) {
                // Rows reuse the download item layout; its progress area is hidden for every
                // record below.
                view = LayoutInflater.from(RaldavanKindReadRecordActivity.this).inflate(R.layout.item_download, null);

                // Creates a ViewHolder and store references to the children views
                // we want to bind data to.
                holder = ViewHolder.fromView(view);

                // Bind the data efficiently with the holder.
                view.setTag(holder);
            } else {
                // Get the ViewHolder back to get fast access to the TextView
                // and the ImageView.
                holder = (ViewHolder) view.getTag();
            }
            // Guards against a position beyond the current list, for example while the list is
            // being replaced.
            if(position < mReadRecordList.size()){
            	ClassContextItemModel sContext = mReadRecordList.get(position);
            	if(sContext!=null){
            		holder.tv_name.setText(sContext.issuename);
            		holder.rl_process.setVisibility(View.GONE);
            		// A toll of 0 shows the free badge; any other value hides it, which matters
            		// because recycled rows keep the previous visibility.
            		if(sContext.toll==0){
        				holder.imgFree.setVisibility(View.VISIBLE);
        			}else{
        				holder.imgFree.setVisibility(View.GONE);
        			}
            		// String.replace substitutes every occurrence, so both {magazineid} slots get
            		// the app type id. For example, path "p", type id 5 and issueid 9 give
            		// ".../p/5/5-9/cover_small.mg".
            		String url = "{pageServer}/{path}/{magazineid}/{magazineid}-{issueid}/cover_small.mg"
            				.replace("{pageServer}", FusionField.getpage_server())
            				.replace("{path}", sContext.path)
            				.replace("{magazineid}", ""+AppHelper.getAppTypeId())
            				.replace("{issueid}", ""+sContext.issueid);
            		// The cover is loaded by URL and issueid straight into the row's image view.
            		RaldavanDownLoadManager.getInstance().loadCoverBitmap(url, sContext.issueid, holder.imgView);
            	}
            }
            
            
			return view;
		}
		
	}
	
	/**
	 * Caches the six child views looked up once per inflated row, so recycled rows skip
	 * findViewById.
	 */
	final static class ViewHolder {
        public TextView tv_name;
        public TextView tv_process;
        public ImageView imgView;
        public ImageView imgSelect;
        public RelativeLayout rl_process;
        public ImageView imgFree;

        private ViewHolder(TextView tvName,TextView tvProcess,ImageView view,ImageView iv,RelativeLayout rl,ImageView imgFree) {
            tv_name = tvName;
            tv_process = tvProcess;
            imgView = view;
            imgSelect = iv;
            rl_process = rl;
            this.imgFree = imgFree;
        }

        /**
         * Creates a ViewHolder and store references to the children views we want to bind data to.
         */
        public static ViewHolder fromView(View view) {
            return new ViewHolder((TextView) view.findViewById(R.id.item_download_name),
            		(TextView) view.findViewById(R.id.downloading_progress_tv),
            		(ImageView) view.findViewById(R.id.item_download_convert),
            		(ImageView) view.findViewById(R.id.item_download_selector),
            		(RelativeLayout)view.findViewById(R.id.item_downloading_bg),
            		(ImageView)view.findViewById(R.id.item_download_free)
                    );
        }
    }
	
}
