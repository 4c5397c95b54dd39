/*
 * Shows publication years in a list beside a pull-to-refresh grid of that year's issues, and opens
 * a reader activity when an issue is tapped. initViews registers the fragment as a callback on the
 * HTTP and database singletons. It then seeds the list with the current year, asks the database
 * for cached issues and asks the server for the year list. Replies arrive in the on…Callback
 * methods, which refill the shared lists mListDatas and mListYearContext and request the issues
 * for a year; database fallbacks go through mHandler. onDestroy unregisters the callbacks and
 * closes the progress dialog.
 */
package com.raldavan.kind.fragment;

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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.raldavan.base.BaseFragment;
import com.raldavan.business.IRaldavanBusinessInterface;
import com.raldavan.business.RaldavanDownLoadManager;
import com.raldavan.business.RaldavanHttpUtil;
import com.raldavan.kind.activity.RaldavanKindReaderMainActivity;
import com.raldavan.kind.activity.RaldavanKindReaderMainLandscapeActivity;
import com.raldavan.kind.config.AppHelper;
import com.raldavan.kind.config.FusionField;
import com.raldavan.kind.db.IDBCallBackInterface;
import com.raldavan.kind.db.RaldavanDPYearContextUtil;
import com.raldavan.kind.db.RaldavanDPYearUtil;
import com.raldavan.kind.model.ClassContextItemModel;
import com.raldavan.kind.model.YearContextItemModel;
import com.raldavan.kind.model.YearContextResponeModel;
import com.raldavan.kind.model.YearItemModel;
import com.raldavan.kind.model.YearResponeModel;
import com.raldavan.kind84_15.R;
import com.raldavan.util.DateTimeUtil;
import com.raldavan.util.Debug;
import com.raldavan.widget.ProgressDialog;
import com.raldavan.widget.PullToRefreshBase;
import com.raldavan.widget.PullToRefreshGridView;
import com.umeng.analytics.MobclickAgent;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

public class RaldavanKindFragment extends BaseFragment implements View.OnClickListener,
		IRaldavanBusinessInterface.IHttpYearCallback, IRaldavanBusinessInterface.IHttpYearContextCallback,
		IDBCallBackInterface.IDBYearContextCallback, IDBCallBackInterface.IDBYearCallback {

	/**
	 * Used both as the prefix of debug output and as the page name reported to MobclickAgent in
	 * onResume and onPause.
	 */
	private String TAG = RaldavanKindFragment.class.getName();

	// years
	private ListView mListView = null;
	/**
	 * Years backing YearsAdapter; positions in the list view index straight into this list, and
	 * mListviewCurrentPoint must stay within its size.
	 */
	private List<Integer> mListDatas = null;
	private YearsAdapter mYearsAdapter = null;

	// context
	private LinearLayout mLinearLayout = null;
	private PullToRefreshGridView mPullToRefreshGridView = null;
	private GridView mGridView = null;
	private IssueAdapter mIssueAdapter = null;
	/**
	 * Issues backing IssueAdapter; it is cleared and refilled in place, so the adapter always
	 * reads the current contents.
	 */
	private List<YearContextItemModel> mListYearContext = new ArrayList<YearContextItemModel>();

	private TextView mTVMagazineCount = null;

	/**
	 * Position of the selected year; starts at 0 and drives both the highlight in YearsAdapter and
	 * which year a pull-to-refresh reloads.
	 */
	private int mListviewCurrentPoint = 0;

	/**
	 * Message codes for mHandler, sent from the database callbacks.
	 */
	private static final int HANDLE_GETYEARCONTEXTFROMSERVER = 1;
	private static final int HANDLE_GETYEARFROMSERVER = 2;

	/**
	 * Grid column width in pixels, recomputed whenever the layout weight is read.
	 */
	private float mMinwidth = 0;
	private float mMinHeight = 0;

	/**
	 * One dialog shared by the initial load and by year taps; onHttpYearContextCallback and
	 * onDestroy dismiss it and reset it to null.
	 */
	private ProgressDialog progressDialog = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_raldavan, container, false);

		initViews(view);

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unhooks this fragment from the singletons it registered with, so replies arriving later
		// don't reach views that are gone.
		RaldavanHttpUtil.getInstance().removeCallbacks(this);
		RaldavanDPYearContextUtil.getInstance().removeDBYearContextCallback(this);
		RaldavanDPYearUtil.getInstance().removeDBYearCallback(this);
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The weight comes from a resource that can differ per configuration, so it is read again
		// after a rotation.
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mLinearLayout.getLayoutParams();
		layoutParams.weight = getResources().getInteger(
				R.integer.main_fragment_type_weight);
		mLinearLayout.setLayoutParams(layoutParams);

		// Column width is the screen width minus (weight + 2) gaps of 20, split into weight + 1
		// columns; for example a width of 1080 with weight 2 gives (1080 − 80) / 3 ≈ 333.
		mMinwidth = (AppHelper.getScreenWidth(getActivity()
				.getApplicationContext()) - (layoutParams.weight + 2) * 20)
				/ (layoutParams.weight + 1);
		mGridView.setColumnWidth((int) mMinwidth);
		mGridView.setMinimumHeight(100);
		// A fresh adapter makes the grid rebuild its item views at the new width; this only
		// happens once a first adapter exists.
		if (mIssueAdapter != null) {
			mIssueAdapter = null;
			mIssueAdapter = new IssueAdapter();
			mGridView.setAdapter(mIssueAdapter);
		}
	}

	private void initViews(View view) {
		
		new AppHelper.AddAliasTask("GUEST","RALDAVAN_USERGROUP").execute();
		
		mTVMagazineCount = (TextView) view.findViewById(R.id.raldavan_magazine_tick);
		// Shows the stored issue total until onHttpYearCallback replaces it with the server's sum.
		mTVMagazineCount.setText(String .valueOf(FusionField.getSingleTotal()));

		// Registered before initListView, which starts requests whose results come back through
		// these callbacks; the database year callback is registered only later, on a server
		// failure.
		RaldavanHttpUtil.getInstance().setHttpYearCallback(this);
		RaldavanHttpUtil.getInstance().setHttpYearContextCallback(this);
		RaldavanDPYearContextUtil.getInstance().setDBYearContextCallback(this);

		// initListView runs first, so the adapter that initPullListView attaches is whatever
		// mIssueAdapter is at that point, possibly one built by onDBYearContextCallback from
		// cached data.
		initListView(view);
		initPullListView(view);
		mListView.setItemChecked(mListviewCurrentPoint, true);
	}

	private void initPullListView(View view) {
		mLinearLayout = (LinearLayout) view
				.findViewById(R.id.main_fragment_pulllist_container);
		mPullToRefreshGridView = (PullToRefreshGridView) view
				.findViewById(R.id.raldavan_refresh_grid);
		mPullToRefreshGridView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

					@Override
					public void onRefresh() {

						// The refresh indicator is closed at once; a pull from the top then
						// re-requests the issues of the selected year.
						mPullToRefreshGridView.onRefreshComplete();

						if (mPullToRefreshGridView.hasPullFromTop()) {
							// 返回当前选择的年份
							int year = mListDatas.get(mListviewCurrentPoint);

							RaldavanHttpUtil.getInstance()
									.doGetYearContextFromServer(
											AppHelper.getAppTypeId(), year);
						}

					}
				});
		mGridView = mPullToRefreshGridView.getRefreshableView();
		mGridView.setAdapter(mIssueAdapter);
		mGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		mGridView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				goRaldavanKindReaderMainActivity(position);
			}

			private void goRaldavanKindReaderMainActivity(int position) {
				Intent intent = null;
				// Grid positions map directly onto mListYearContext.
				YearContextItemModel item = mListYearContext.get(position);

				// Copies the issue into the model passed as the "classitem" extra; magazine id and
				// name come from the app rather than from the issue.
				ClassContextItemModel ccim = new ClassContextItemModel();
				ccim.issueid = item.issueid;
				ccim.issuename = item.issuename;
				ccim.count = item.count;
				ccim.start = item.start;
				ccim.price0 = item.price0;
				ccim.price1 = item.price1;
				ccim.guid = item.guid;
				ccim.magazineid = AppHelper.getAppTypeId();
				ccim.path = item.path;
				ccim.toll = item.toll;
				ccim.magazinename = getResources().getString(R.string.app_name);

				// With the landscape flag off, the portrait reader is always used; otherwise the
				// reader matches the current orientation.
				if (FusionField.getReaderLandFlag()==false) {
					intent = new Intent(getActivity(),
							RaldavanKindReaderMainActivity.class);
				} else {
					if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
						intent = new Intent(getActivity(),
								RaldavanKindReaderMainLandscapeActivity.class);
					} else if (getActivity().getResources()
							.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
						intent = new Intent(getActivity(),
								RaldavanKindReaderMainActivity.class);
					}
				}
				intent.putExtra("classitem", ccim);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.push_right_in,
						R.anim.push_right_out);
			}
		});

		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mLinearLayout.getLayoutParams();
		layoutParams.weight = getResources().getInteger(
				R.integer.main_fragment_type_weight);
		mLinearLayout.setLayoutParams(layoutParams);

		// Same column-width formula as onConfigurationChanged.
		mMinwidth = (AppHelper.getScreenWidth(getActivity()
				.getApplicationContext()) - (layoutParams.weight + 2) * 20)
				/ (layoutParams.weight + 1);

		AppHelper.getScreenWidth(getActivity()
				.getApplicationContext());
		float mDisplay = AppHelper.mDisplay;
		float mheight = getResources().getDimension(R.dimen.main_item_height);
		mGridView.setColumnWidth((int) mMinwidth);
	}

	private void initListView(View view) {
		Debug.print(TAG + ",[initListViewDatas]");
		mListView = (ListView) view.findViewById(R.id.raldavan_listview);

		// The current year is added first, so index 0 is valid before the server replies.
		if (mListDatas == null)
			mListDatas = new ArrayList<Integer>();
 
		int year = Integer.valueOf(DateTimeUtil.getYear());
		mListDatas.add(year);
		// Requests cached issues for the current year; the result arrives in
		// onDBYearContextCallback.
		RaldavanDPYearContextUtil.getInstance().DBGetYearContext(
				AppHelper.getAppTypeId(), year);

		if (mYearsAdapter == null)
			mYearsAdapter = new YearsAdapter();
		mListView.setAdapter(mYearsAdapter);
		mListView.setItemChecked(mListviewCurrentPoint, true);
		
		mListView
				.setOnItemClickListener(new ListView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						// A tap on the year already selected does nothing; otherwise the selection
						// moves, a dialog is shown and that year's issues are requested from the
						// server.
						if (mListviewCurrentPoint != position) {

							mListviewCurrentPoint = position;
							// 更新条目
							mListView.setItemChecked(position, true);
							// 返回当前选择的年份
							int year = mListDatas.get(position);
							progressDialog = ProgressDialog
									.createDialog(getActivity());
							progressDialog
									.setMessage(getString(R.string.image_loading));
							progressDialog.show();

							RaldavanHttpUtil.getInstance()
									.doGetYearContextFromServer(
											AppHelper.getAppTypeId(), year);

						}

					}
				});
		mListView.setItemChecked(mListviewCurrentPoint, true);

		// This dialog stays up until the first issue-list reply reaches onHttpYearContextCallback.
		progressDialog = ProgressDialog.createDialog(getActivity());
		progressDialog.setMessage(getString(R.string.image_loading));
		progressDialog.show();
		// The year list reply arrives in onHttpYearCallback.
		RaldavanHttpUtil.getInstance().doGetYearFromServer(
				AppHelper.getAppTypeId());

	}

	/**
	 * Both cases end by requesting the issues of the first year in mListDatas.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Sent when the database held no cached issues.
			case HANDLE_GETYEARCONTEXTFROMSERVER:

				int year = mListDatas.get(0);
				RaldavanHttpUtil.getInstance().doGetYearContextFromServer(
						AppHelper.getAppTypeId(), year);
				break;

			// Sent after years were reloaded from the database, so the list is refreshed first.
			case HANDLE_GETYEARFROMSERVER:
				mYearsAdapter.notifyDataSetChanged();
				// 默认选择第一个
				int year1 = mListDatas.get(0);
				RaldavanHttpUtil.getInstance().doGetYearContextFromServer(
						AppHelper.getAppTypeId(), year1);
				break;
			}

		};
	};

	/**
	 * Rows show the years in mListDatas; the row id is simply the position.
	 */
	public class YearsAdapter extends BaseAdapter {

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

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ViewHolder holder = null;
			if (view == null) {
				view = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.item_year, null);
				holder = ViewHolder.fromView(view);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			// Recycled rows can carry either style, so both the selected and the unselected look
			// are set explicitly.
			if (position < mListDatas.size()) {
				// 手动设置选中年份的高亮样式
				if (mListviewCurrentPoint == position) {
					view.setBackgroundColor(getResources().getColor(
							R.color.bg_light_gray));
					holder.tv_title.setTextColor(getResources().getColor(
							R.color.background_tab));
					holder.iv_line.setVisibility(View.VISIBLE);
				} else {
					view.setBackgroundColor(getResources().getColor(
							R.color.background_gray));
					holder.tv_title.setTextColor(getResources().getColor(
							R.color.txt_gray));
					holder.iv_line.setVisibility(View.GONE);
				}
				Integer year = mListDatas.get(position);
				if (year != null) {
					holder.tv_title.setText(String.valueOf(year));
				}
			}
			return view;
		}
	}

	public static final class ViewHolder {
		public TextView tv_title;
		public View iv_line;

		private ViewHolder(TextView title, View line) {
			this.tv_title = title;
			this.iv_line = line;
		}

		public static ViewHolder fromView(View view) {
			return new ViewHolder((TextView) view
					.findViewById(R.id.item_year_context), view
					.findViewById(R.id.item_year_line));
		}
	}

	/**
	 * Grid cells for the issues in mListYearContext, each with a title, a cover image and a free
	 * badge.
	 */
	public class IssueAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mListYearContext.size();
		}

		@Override
		public Object getItem(int position) {
			return mListYearContext.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			IssueViewHolder holder = null;
			if (view == null) {
				view = LayoutInflater.from(AppHelper.appContext).inflate(
						R.layout.item_issue, null);
				holder = IssueViewHolder.fromView(view);
				view.setTag(holder);
			} else {
				holder = (IssueViewHolder) view.getTag();
			}

			if (position < mListYearContext.size()) {

				YearContextItemModel sContext = mListYearContext.get(position);
				if (sContext != null) {
					holder.tv_title.setText(sContext.issuename);

					// A toll of 0 marks a free issue and shows the badge.
					if (sContext.toll == 0) // 免费
						holder.imgFree.setVisibility(View.VISIBLE);
					else
						holder.imgFree.setVisibility(View.GONE);

					// Each time the first cell is bound, its price0 is stored as the market price.
					if (position == 0) {
						FusionField.setMarket_price(sContext.price0);
					}

					// String.replace swaps every occurrence, so both magazineid slots get the same
					// id; with server S, path p, id 15 and issue 300 the result is
					// S/p/15/15-300/cover_small.mg.
					String url = "{pageServer}/{path}/{magazineid}/{magazineid}-{issueid}/cover_small.mg";

					url = url.replace("{pageServer}",
							FusionField.getpage_server());
					url = url.replace("{path}", sContext.path);
					url = url.replace("{magazineid}", ""
							+ AppHelper.getAppTypeId());
					url = url.replace("{issueid}", "" + sContext.issueid);

					// Cover loading is handed to the download manager together with the issue id
					// and the target view.
					RaldavanDownLoadManager.getInstance().loadCoverBitmap(url,
							sContext.issueid, holder.imgView);

				}
			}
			return view;
		}
	}

	public static final class IssueViewHolder {
		public TextView tv_title;
		public ImageView imgView;
		public ImageView imgFree;

		private IssueViewHolder(TextView title, ImageView image, ImageView free) {
			this.tv_title = title;
			this.imgView = image;
			this.imgFree = free;
		}

		/**
		 * The title uses the same view id as the year rows.
		 */
		public static IssueViewHolder fromView(View view) {
			return new IssueViewHolder(
					(TextView) view.findViewById(R.id.item_year_context),
					(ImageView) view.findViewById(R.id.item_year_convert),
					(ImageView) view.findViewById(R.id.item_free));
		}
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void onResume() {
		super.onResume();

		// Page tracking is paired with onPageEnd in onPause.
		MobclickAgent.onPageStart(TAG);
	}

	@Override
	public void onPause() {
		super.onPause();
		
		MobclickAgent.onPageEnd(TAG);
	}

	@Override
	public void onHttpYearCallback(int errorcode, YearResponeModel item) {
		// Only an HTTP 200 reply with a non-empty list replaces the years; an empty list leaves
		// the current years in place.
		if (errorcode == HttpURLConnection.HTTP_OK && item != null) {
			if (item.data != null && item.data.size() > 0) {
				mListDatas.clear();
				int nCount = 0;

				for (int i = 0; i < item.data.size(); i++) {

					YearItemModel yim = item.data.get(i);
					mListDatas.add(yim.year);
					// The total is the sum of each year's count; for example counts 12 and 10 give
					// 22.
					nCount += yim.count;
				}
				FusionField.setSingleTotal(nCount); 
				mTVMagazineCount.setText(String .valueOf(nCount));
				// 数据
				mYearsAdapter.notifyDataSetChanged();
				// Years are cached so the failure path below can reload them.
				RaldavanDPYearUtil.getInstance().DBInsertYears(
						AppHelper.getAppTypeId(), item.data);

				// The issue request is for index 0, whatever mListviewCurrentPoint holds.
				int year = mListDatas.get(0);
				RaldavanHttpUtil.getInstance().doGetYearContextFromServer(
						AppHelper.getAppTypeId(), year);
			}
		} else {
			// On failure a toast is shown and the cached years are loaded; onDBYearCallback then
			// continues through mHandler.
			AppHelper.showToastCenter("服务器数据异常");
			RaldavanDPYearUtil.getInstance().setDBYearCallback(this);
			RaldavanDPYearUtil.getInstance().DBGetYears(AppHelper.getAppTypeId());

		}

	}

	@Override
	public void onHttpYearContextCallback(int errorcode,
			YearContextResponeModel item) {
		Debug.print(TAG + "onHttpYearContextCallback  ");
		// Closed before the result is checked, so a failed reply still clears the refresh state
		// and the dialog.
		mPullToRefreshGridView.onRefreshComplete();
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		// On failure or empty data the grid keeps its previous issues.
		if (errorcode == HttpURLConnection.HTTP_OK && item != null && item.data != null
				&& item.data.size() > 0) {
			mListYearContext.clear();
			mListYearContext.addAll(item.data);
			// 数据更新
			if (mIssueAdapter == null) {
				mIssueAdapter = new IssueAdapter();
				mGridView.setAdapter(mIssueAdapter);
			} else {
				mIssueAdapter.notifyDataSetChanged();
			}
			mGridView.smoothScrollToPosition(0);

			// The issues are cached under the year that is currently selected.
			int year = mListDatas.get(mListviewCurrentPoint);
			RaldavanDPYearContextUtil.getInstance().DBInsertYearContext(item,
					AppHelper.getAppTypeId(), getString(R.string.app_name),
					year);
		}

	}

	@Override
	public void onDBYearContextCallback(int errorcode,
			YearContextResponeModel item) {

		Debug.print(TAG + "onDBYearContextCallback  ");
		// A non-empty cache fills the list and builds a new adapter that is not attached here; an
		// empty cache makes mHandler fetch the first year's issues from the server.
		if (item.data != null && item.data.size() > 0) {
			mListYearContext.clear();
			mListYearContext.addAll(item.data);
			mIssueAdapter = new IssueAdapter();
		} else {
			mHandler.sendEmptyMessage(HANDLE_GETYEARCONTEXTFROMSERVER);
		}
	}

	@Override
	public void onDBYearCallback(int error, List<YearItemModel> items) {
		Debug.print(TAG + ", onDBYearCallback");
		// An empty result keeps the existing years; the handler message is sent either way, so the
		// list refreshes and the first year's issues are requested.
		if (items.size() > 0) {
			mListDatas.clear();
			for (int i = 0; i < items.size(); i++)
				mListDatas.add(items.get(i).year);
		}

		mHandler.sendEmptyMessage(HANDLE_GETYEARFROMSERVER);
	}
}
