/*
 * Shows the user's downloaded issues as a grid, keeps their progress current and lets the user
 * delete a chosen set of them. The database helper delivers saved download records to
 * onDBDownloadContextCallback, which fills mDownloadList, and the download manager reports
 * progress to onDownloadCallback, which redraws single cells. mStatus switches between browsing,
 * where tapping a cell opens the reader, and edit mode, where taps mark cells and mOPTick counts
 * the marked ones. A confirmed delete removes each marked record from the database, stops its
 * download thread and deletes its folder on a background thread. Both callbacks are registered on
 * each resume and removed in onDestroy.
 */
package com.raldavan.kind.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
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
import com.raldavan.business.IRaldavanBusinessInterface;
import com.raldavan.business.RaldavanDownLoadManager;
import com.raldavan.kind.config.AppHelper;
import com.raldavan.kind.config.FusionField;
import com.raldavan.kind.db.IDBCallBackInterface;
import com.raldavan.kind.db.RaldavanDPDownloadUtil;
import com.raldavan.kind.model.DownloadItemModel;
import com.raldavan.kind.model.DownloadModel;
import com.raldavan.kind84_15.R;
import com.raldavan.util.DataCleanManager;
import com.raldavan.util.Debug;
import com.raldavan.util.LogUtil;
import com.raldavan.widget.MyToast;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 下载管理页面
 */
@SuppressLint("NewApi") 
public class RaldavanKindDownloadActivity
        extends BaseActivity
        implements View.OnClickListener, IRaldavanBusinessInterface.IDownloadCallback, IDBCallBackInterface.IDBDownloadContextCallback {

	/** The Constant TAG. */
	private final static String TAG = RaldavanKindDownloadActivity.class.getName();

	/** The gird view_ download. */
	private GridView downloadGridView = null;

	/** The page adatper. */
	private DownloadAdapter mDownloadAdapter = null;

	/** 下载数据 */
	private List<DownloadModel> mDownloadList = new ArrayList<DownloadModel>();
	/** 编辑 */
	private Button mTVEdit = null;
	/**
	 * Built lazily by doEdit; every path that dismisses it also sets it to null, so a fresh popup
	 * is inflated each time deletion is confirmed.
	 */
	private PopupWindow mPopupWindow = null;
	/**
	 * 0 is browse mode and 1 is edit mode; while editing, each DownloadModel.status is 1 for
	 * unmarked and 2 for marked.
	 */
	private int mStatus = 0;
	private Button mTVBack = null;
	private Button mtvCancle ;//取消编辑状态
	//下载结果提示
	private TextView downloadResultTextview = null;

	/** The op tick. */
	private int mOPTick = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Debug.print(TAG + ",[onCreate]");

		setContentView(R.layout.activity_download);

	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(this);
		LogUtil.record(23, "Out", "");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Views and data are set up on every resume rather than once, so records are reloaded from
		// the database and callbacks re-registered each time the page comes back; an existing
		// adapter is reused.
		initViews();
		initDatas();
		MobclickAgent.onPageStart(TAG);
		MobclickAgent.onResume(this);
		LogUtil.record(23, "In", "");
	}

	// 这个是当 清单文件中加上android:configChanges="orientation|keyboardHidden"后系统调用的方法，其中参数newConfig记录着新系统的设置
	// 它会在屏幕横竖屏切换时被调用
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		/**
		 * 重新计算每项的父容器大小
		 */
		int weight = getResources().getInteger(R.integer.main_fragment_type_weight);
		// Fits weight + 1 columns with 20 px gaps; for example, a 1080 px screen with weight 2
		// gives (1080 - 4 * 20) / 3 = 333.3, cast to 333.
		float mMinwidth = (AppHelper.getScreenWidth(getApplicationContext())  - (weight + 2) * 20) / (float)(weight + 1);
		 
		downloadGridView.setColumnWidth((int)mMinwidth);
		// A new adapter is set so every cell is inflated and bound again at the new column width.
		if(mDownloadAdapter != null){
			mDownloadAdapter = null;
			mDownloadAdapter = new DownloadAdapter();
			downloadGridView.setAdapter(mDownloadAdapter);
		}
	}

	/**
	 * On click.<br>
	 * 点击事件的处理
	 * 
	 * @param v
	 *            the v
	 */
	@Override
	public void onClick(View v) {

		switch (v.getId()) {

			case R.id.base_btn_back:

				finish();

				break;

			case R.id.base_tv_config:
				
				// Edit mode is entered only when there is at least one record; otherwise a toast
				// says there is nothing.
				if(mDownloadList.size() > 0){
					doEdit();					
				}else {					
					MyToast.makeText(this,
							getResources().getString(R.string.download_content_null), Toast.LENGTH_SHORT)
							.show();
				}
				break;
			case R.id.base_tv_config_other:
				// Item statuses are left as they are; getView hides the marks once mStatus is 0,
				// and doEdit resets every item to 1 before the next edit session.
				mStatus = 0;
				mTVEdit.setBackgroundResource(R.drawable.button_selector_delete);
				mtvCancle.setVisibility(View.INVISIBLE);
				mDownloadAdapter.notifyDataSetChanged();
				break;
			default:

				break;
		}

	}

	private void doEdit() {
		// The same button has two roles: the first press enters edit mode, a press while editing
		// asks to delete the marked items.
		if (mStatus == 0) {
			mStatus = 1;
			// The mark count starts at zero because every item is reset to unmarked just below.
			mOPTick = 0;
			mTVEdit.setBackgroundResource(R.drawable.button_selector_confirm);
			mtvCancle.setVisibility(View.VISIBLE);
			
			for (int i = 0; i < mDownloadList.size(); i++) {
				mDownloadList.get(i).status = 1;
			}
			mDownloadAdapter.notifyDataSetChanged();
		} else {
			// With nothing marked, only a toast is shown and no popup opens.
			if (mOPTick <= 0) {
				MyToast.makeText(this,
						getResources().getString(R.string.download_no_operate), Toast.LENGTH_SHORT)
						.show();
			} else {
				if (mPopupWindow == null) {
					// 初始化PopupWindow
					View view = LayoutInflater.from(this).inflate(
							R.layout.dialog_op, null);
					mPopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
					// 使其聚集 要想监听菜单里控件的事件就必须要调用此方法
					mPopupWindow.setFocusable(true);

					final RelativeLayout rl = (RelativeLayout) view
							.findViewById(R.id.popupwindows_container);
					rl.setFocusable(true);
					rl.setFocusableInTouchMode(true);
					// The container takes focus so it receives the back key; returning false
					// leaves the event unconsumed after the popup is dismissed.
					rl.setOnKeyListener(new View.OnKeyListener() {

						@Override
						public boolean onKey(View v, int keyCode, KeyEvent event) {
							Debug.print(TAG + ",[onKey]" + ",初始化界面");
							if (event.getAction() == KeyEvent.ACTION_DOWN) {
								switch (keyCode) {

									case KeyEvent.KEYCODE_BACK:

										if (mPopupWindow != null) {
											mPopupWindow.dismiss();
											mPopupWindow = null;											
										}
										return false;
								}
							}
							return false;
						}
					});
					
					TextView tvTitle ;
					tvTitle = (TextView) rl.findViewById(R.id.item_reader_delete_title);
					tvTitle.setText(getString(R.string.download_delete_tip));
					// 确定
					Button sure = (Button) rl.findViewById(R.id.item_reader_delete_sure);
					sure.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Debug.print(TAG + " ,确定删除");
							// mStatus is not reset here, because the activity finishes at the end
							// of this handler.
							mOPTick = 0;			
							mTVEdit.setBackgroundResource(R.drawable.button_selector_confirm);
							int size = mDownloadList.size();
							List<DownloadModel> mTempList = new ArrayList<DownloadModel>();
							// Marked items are collected first: each one's database record is
							// deleted and its download thread stopped while the list is walked by
							// index, and removal waits for a second pass so indices do not shift
							// during this loop.
							for (int i = 0; i < size; i++) {
								// 选中的删除
								if (2 == mDownloadList
										.get(i).status) {
									RaldavanDPDownloadUtil.getInstance()
											.DBDeleteDownloadContext(
													mDownloadList
															.get(i).item.item.issueid);
									// 停止当前下载
									RaldavanDownLoadManager
											.getInstance()
											.exitThread(
												mDownloadList.get(i).item.item.issueid);
									mTempList.add(mDownloadList.get(i));
								}
							}
							// 清除本地存储空间
							for (int i = 0; i < mTempList.size(); i++) {
								// For each collected item, deletion of its local folder starts and
								// the item leaves the list.
								if (mDownloadList.contains(mTempList.get(i))) {
									doChearDownload(mTempList.get(i).item.item.issueid);
									mDownloadList.remove(mTempList.get(i));
								}
							}

							mDownloadAdapter.notifyDataSetChanged();
							if (mPopupWindow != null) {
								mPopupWindow.dismiss();
								mPopupWindow = null;
							}
							MyToast.makeText(
									RaldavanKindDownloadActivity.this,
									getResources().getString(R.string.download_delete_success),
									Toast.LENGTH_SHORT).show();
							// Passing the back button to onClick closes the page through the same
							// finish path as the back button.
							RaldavanKindDownloadActivity.this.onClick((Button)findViewById(R.id.base_btn_back));
						}
					});
					Button cancle = (Button) rl.findViewById(R.id.item_reader_delete_cancle);
					cancle.setOnClickListener(new Button.OnClickListener() {
						@Override
						public void onClick(View v) {
							Debug.print(TAG + " ,取消删除");
							// Cancelling only closes the popup; edit mode and the current marks
							// stay.
							if (mPopupWindow != null) {
								mPopupWindow.dismiss();
								mPopupWindow = null;
							}
						}
					});
				}
				// 显示PopupWindow
				mPopupWindow.showAtLocation(
						(View) this.findViewById(R.id.download_ll_container), Gravity.CENTER,
						0, 0);
			}
		}
	}

	/**
	 * Finish.
	 */
	@Override
	public void finish() {

		super.finish();
		// 设置动画，返回时有一个往右划出的效果
		overridePendingTransition(R.anim.push_right_in,
				R.anim.push_right_out);

	}

	@Override
	protected void onDestroy () {
		super.onDestroy();
		// Unregistering keeps the singleton manager and database helper from calling back into
		// this destroyed activity.
		RaldavanDownLoadManager.getInstance().removeIDownloadCallback(this);
		RaldavanDPDownloadUtil.getInstance().removeIDBDownloadContextCallback(this);
		if(mPopupWindow != null){
			mPopupWindow.dismiss();
			mPopupWindow = null;
		}
	}
	
	@Override
	public void initViews() {

		Debug.print(TAG + ",[initViews]" + ",初始化界面");
		// 获取界面控件

		mTVBack = (Button) findViewById(R.id.base_btn_back);
		mTVBack.setOnClickListener(this);
		mTVEdit = (Button) findViewById(R.id.base_tv_config);
		mTVEdit.setText(R.string.download_text_delete);
		mTVEdit.setBackgroundResource(R.drawable.button_selector_delete);
		mTVEdit.setVisibility(View.VISIBLE);
		mTVEdit.setOnClickListener(this);

		TextView mTVTitle = (TextView) findViewById(R.id.base_tv_title);

		mTVTitle.setText(getString(R.string.download));

		
		// Hidden until doEdit enters edit mode.
		mtvCancle = (Button) findViewById(R.id.base_tv_config_other);
		mtvCancle.setVisibility(View.INVISIBLE);
		mtvCancle.setBackgroundResource(R.drawable.button_selector_cancle);
		mtvCancle.setText(R.string.download_text_cancle);
		mtvCancle.setOnClickListener(this);
		
		downloadResultTextview = (TextView) findViewById(R.id.download_result_textview);
		
		// The notice is shown by default and hidden only when the database callback returns at
		// least one record; tapping it closes the page.
		downloadResultTextview.setText(Html.fromHtml(getResources().getString(R.string.download_result_exception_notice)));
		downloadResultTextview.setVisibility(View.VISIBLE);
		downloadResultTextview.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
		// 下载列表Gridview
		downloadGridView = (GridView) findViewById(R.id.downloadGridview);

		/**
		 * 动态计算每项的父容器大小
		 */
		int weight = getResources().getInteger(R.integer.main_fragment_type_weight);
		float mMinwidth = (AppHelper.getScreenWidth(getApplicationContext())  - (weight + 2) * 20) / (float)(weight + 1);
		downloadGridView.setColumnWidth((int)mMinwidth);
		downloadGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		downloadGridView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(android.widget.AdapterView<?> parent, View view,
											int position, long id) {
						Debug.print(TAG + " onItemClick mStatus=" + mStatus);
						// In browse mode the tapped issue opens in the reader, with "from" set to
						// 1.
						if (mStatus == 0) {
							Intent intent = new Intent(RaldavanKindDownloadActivity.this,
									RaldavanKindReaderMainActivity.class);  
							intent.putExtra("classitem", mDownloadList.get(position).item.item);
							//标记是否从下载界面进入
							intent.putExtra("from", 1);
							startActivity(intent);
							overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
						} else if (mStatus == 1) {
							// Toggling keeps mOPTick equal to the number of marked items: marking
							// two cells and unmarking one leaves 1.
							if (mDownloadList.get(position).status == 1) {
								mDownloadList.get(position).status = 2;
								mOPTick++;
							} else if (mDownloadList.get(position).status == 2) {
								mDownloadList.get(position).status = 1;
								mOPTick--;
							}

							if (mOPTick > 0) {
								mTVEdit.setBackgroundResource(R.drawable.button_selector_confirm);
							} else {
								mTVEdit.setBackgroundResource(R.drawable.button_selector_confirm);
							}
							mDownloadAdapter.notifyDataSetChanged();
						}
					}
				});

		// Gridview 适配器
		if (mDownloadAdapter == null) {
			mDownloadAdapter = new DownloadAdapter();
		}
		downloadGridView.setAdapter(mDownloadAdapter);

	}

	/**
	 * 删除已下载期数文件
	 */
	protected void doChearDownload(int issueid) {
		Debug.print(TAG + ",doChearDownload");
		// Runs on a new thread; by this point the record is already gone from the database and the
		// list.
		new Thread(new ClearDownloadSizeRunnable(issueid)).start();
	}

	// 删除已下载杂志的本地文件
	private class ClearDownloadSizeRunnable implements Runnable {
		private int mIssueid;

		public ClearDownloadSizeRunnable(int issueid) {
			mIssueid = issueid;
		}

		public void run() {
			// The folder path is the manager's storage directory plus "/" plus the issue id.
			DataCleanManager.deleteFolderFile(
					RaldavanDownLoadManager.getStorageDirectory() + "/"
							+ mIssueid, false);
		}
	}

	/**
	 * Inits the datas.<br>
	 * 设置回调并加载下载记录
	 */
	@Override
	public void initDatas() {

		// Progress updates from the download manager now arrive in onDownloadCallback.
		RaldavanDownLoadManager.getInstance().setIDownloadCallback(this);

		// 数据库操作类设置回调
		RaldavanDPDownloadUtil.getInstance().setIDBDownloadContextCallback(this);

		// 获取数据库下载记录
		RaldavanDPDownloadUtil.getInstance().DBGetDownloadContext();

	}

	@Override
	public void onDownloadCallback(int status, int pre, int issueid) {
		Debug.print(TAG + ",onDownloadCallback");
		// Reports with status -1 are ignored; otherwise every list entry with that issue id gets
		// the new percentage and its cell is refreshed.
		if (status != -1) {
			for (int i = 0; i < mDownloadList.size(); i++) {
				if ((issueid) == mDownloadList.get(i).item.item.issueid) {
					mDownloadList.get(i).item.progress = pre;
					mDownloadAdapter.updateItemView(i);
				}
			}
		}
	}

	@Override
	public void onDBDownloadContextCallback(int errorcode,
			List<DownloadItemModel> list) {
		Debug.print(TAG + ",onDBDownloadContextCallback");
		// A null or empty result keeps the current list and shows the notice.
		if (list != null && list.size() > 0) {
			mDownloadList.clear();
			// Records are added in reverse order, so a database list A, B, C is shown as C, B, A.
			for (int i = list.size()-1; i>=0 ;i--) {
				DownloadModel downloadModel = new DownloadModel();
				downloadModel.item = list.get(i);
				mDownloadList.add(downloadModel);
			}
			mDownloadAdapter.notifyDataSetChanged();
			downloadResultTextview.setVisibility(View.GONE);

		} else {
			downloadResultTextview.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 处理Gridview绑定适配器时item的UI
	 */
	public class DownloadAdapter extends BaseAdapter {

		@Override
		public int getCount() {

			return mDownloadList.size();

		}

		@Override
		public Object getItem(int position) {

			return mDownloadList.get(position);
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A recycled view already carries its ViewHolder as its tag, so child lookups happen
			// only when a cell is first inflated.
			View view = convertView;//用于多个viewHolder
			ViewHolder holder = null;

			// 初始化列表Item的布局id 加载到view上
			if (convertView == null) {

				view = LayoutInflater.from(RaldavanKindDownloadActivity.this).inflate(
						R.layout.item_download, null);

				holder = ViewHolder.fromView(view);
				view.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag(); //getTag表示获取转换前的View中的 viewHolder对象

			}

			// 下载数据
			DownloadModel dm = mDownloadList.get(position);
			if (dm != null && dm.item != null) {
				// 百分比
				if (100 == dm.item.progress) {
					holder.rl_process.setVisibility(View.GONE);
				} else {
					holder.rl_process.setVisibility(View.VISIBLE);
				}
				// A toll of 0 shows the free badge.
				if (dm.item.item.toll == 0) {
					holder.imgFree.setVisibility(View.VISIBLE);
				} else {
					holder.imgFree.setVisibility(View.GONE);
				}
				// The cover URL joins the download server, the issue path, the app type id twice
				// and the issue id, ending in cover_small.mg.
				String url = FusionField.getdownload_server()+dm.item.item.path+"/"+AppHelper.getAppTypeId()+"/"+AppHelper.getAppTypeId()+"-"+dm.item.item.issueid+"/cover_small.mg";
				RaldavanDownLoadManager
						.getInstance()
						.loadCoverBitmap(
								url,
								dm.item.item.issueid,
								holder.imgView);
				
				holder.tv_process.setText(String.format(
						getResources().getString(R.string.downloading),
						dm.item.progress));
				// 书名
				holder.tv_name.setText(dm.item.item.issuename);
				// 默认封面
				holder.imgView.setBackgroundResource(R.drawable.temp);
				// 是否选中
				if (mStatus == 1) {
					// In edit mode each cell shows its mark, a normal or pressed drawable for
					// status 1 or 2.
					holder.imgSelect.setVisibility(View.VISIBLE);
					if (dm.status == 1) {
						holder.imgSelect
								.setBackgroundResource(R.drawable.btn_selecte_normal);
					} else if (dm.status == 2) {
						holder.imgSelect
								.setBackgroundResource(R.drawable.btn_selecte_pressed);
					}
				} else {
					holder.imgSelect.setVisibility(View.GONE);
				}
			}

			return view;
		}

		/**
		 * Update item view.
		 *
		 * @param itemPosition
		 *            the item position
		 */
		public void updateItemView(int itemPosition) {
			// 获取上一级父容器(GridView)
			if (null == downloadGridView
					|| 0 == downloadGridView.getChildCount()) {
				// Nothing is drawn when the grid has no child views yet.
				return;
			}
			// 可视区域中第一个item获取到的position
			int visiblePosition = downloadGridView.getFirstVisiblePosition();
			// 根据选中的itemPosition 获取相对应的View
			View view = downloadGridView.getChildAt(itemPosition
					- visiblePosition);

			// Grid children cover only the visible cells, so the child index is the position minus
			// the first visible position; item 6 with first visible 4 is child 2, and a negative
			// index means the cell is off screen.
			if (null != view && itemPosition - visiblePosition >= 0) {

				DownloadModel model = mDownloadList.get(itemPosition);
				// 通过Key取出相应的控件 绑定到View 控件上
				ViewHolder holder = (ViewHolder) view.getTag();
				
				if (model.item.item.toll == 0) {
					holder.imgFree.setVisibility(View.VISIBLE);
				} else {
					holder.imgFree.setVisibility(View.GONE);
				}
				// Unlike getView, this cover URL is filled in from a template on the page server
				// and loaded with ImageLoader.
				String url = "{pageServer}/{path}/{magazineid}/{magazineid}-{issueid}/cover_small.mg".
						replace("{pageServer}",FusionField.getpage_server()).
						replace("{path}",model.item.item.path).
						replace("{magazineid}",""+AppHelper.getAppTypeId()).
						replace("{issueid}",""+model.item.item.issueid);
				//用ImageLoader刷新图片
				ImageLoader.getInstance().displayImage(url, holder.imgView);
				holder.tv_process.setText(String.format(
						getResources().getString(R.string.downloading),
						model.item.progress));
				// This also makes the grid rebind all of its cells through getView.
				notifyDataSetChanged();
			}
		}
	}

	/**
	 * 下载页View持有者
	 */
	static final class ViewHolder {

		/** The component name. */
		public TextView tv_name;////文件名

		public TextView tv_process;////当前下载百分比

		/** The component img. */
		public ImageView imgView;////封面

		/** The component select. */
		public ImageView imgSelect;////编辑情况下ok

		/** The rl_process. */
		public RelativeLayout rl_process;////进度条
		
		public ImageView imgFree;////免费
		
		private ViewHolder(TextView name, TextView process, ImageView img,ImageView select, RelativeLayout rl_process, ImageView imgFree) {

			this.tv_name = name;
			this.tv_process = process;
			this.imgView = img;
			this.imgSelect = select;
			this.rl_process = rl_process;
			this.imgFree = imgFree;
		}

		/**
		 * Looks up the six child views of an item_download layout once so getView can reuse them.
		 */
		public static ViewHolder fromView(View view) {
			return new ViewHolder((TextView) view.findViewById(R.id.item_download_name),
					(TextView) view.findViewById(R.id.downloading_progress_tv), (ImageView) view.findViewById(R.id.item_download_convert),
					(ImageView) (view.findViewById(R.id.item_download_selector)),
					(RelativeLayout) view.findViewById(R.id.item_downloading_bg),
					(ImageView) (view.findViewById(R.id.item_download_free)));
		}
	}

}
