/*
 * Runs the landscape magazine reader, which shows two page images side by side in each pager item.
 * The reader builds one big, small and download URL per page from the intent's issue model, and a
 * logged-in reader whose VIP end date is older than the server date gets only the first toll
 * pages. It also drives a whole-issue download (mDownloadStatus: 0 none, 1 downloading, 2 paused,
 * 3 done) and the collection toggle. The reading position is kept in FusionField.gMapIndexPager,
 * keyed by issueid. Setup runs onCreate, then initViews, then initDatas; database and download
 * results come back through the callback interfaces this class implements. Turning to portrait or
 * double-tapping a page hands over to RaldavanKindReaderMainActivity.
 */
package com.raldavan.kind.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.raldavan.base.BaseActivity;
import com.raldavan.business.IRaldavanBusinessInterface.IDownloadCallback;
import com.raldavan.business.IRaldavanBusinessInterface.IHttpCatalogCallback;
import com.raldavan.business.IViewDoubleClickInterface.OnDoubleClickListener;
import com.raldavan.business.RaldavanDownLoadManager;
import com.raldavan.business.RaldavanHttpUtil;
import com.raldavan.kind.config.AppHelper;
import com.raldavan.kind.config.FusionField;
import com.raldavan.kind.db.IDBCallBackInterface.IDBCollectionQueryCallback;
import com.raldavan.kind.db.IDBCallBackInterface.IDBDownloadFlagQueryCallback;
import com.raldavan.kind.db.RaldavanDPCollectionUtil;
import com.raldavan.kind.db.RaldavanDPDownloadUtil;
import com.raldavan.kind.db.RaldavanDPRecentReaderUtil;
import com.raldavan.kind.model.CatalogModel;
import com.raldavan.kind.model.ClassContextItemModel;
import com.raldavan.kind.model.ClassContextResponeModel;
import com.raldavan.kind84_15.R;
import com.raldavan.util.DataCleanManager;
import com.raldavan.util.Debug;
import com.raldavan.util.LogUtil;
import com.raldavan.util.NetUtil;
import com.raldavan.util.PreferenceUtils;
import com.raldavan.widget.CircleProgressBar;
import com.raldavan.widget.MyToast;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.DirectionalViewPager;
import uk.co.senab.photoview.DirectionalViewPager.OnPageChangeListener;

/**
 * 内容提要：阅读界面 功能：滑动浏览图片内容界面
 */
public class RaldavanKindReaderMainLandscapeActivity extends BaseActivity
		implements OnClickListener, OnPageChangeListener, OnDoubleClickListener, IDownloadCallback,
		IDBCollectionQueryCallback, IDBDownloadFlagQueryCallback, IHttpCatalogCallback {
	private static final String TAG = RaldavanKindReaderMainLandscapeActivity.class.getName();
	/**
	 * 打开此目录请求码
	 */
	public static final int STARTACTIVITY_CATALOG = 1;
	/**
	 * Request code for the login screen. It shares the value 2 with HANDLE_QUERY_DOWNLOAD_FLAG,
	 * but one is an activity request code and the other a Handler message what, so they never
	 * meet.
	 */
	private static final int STARTACTIVITY_LOGIN = 2;
	private static final int HANDLE_QUERY_DOWNLOAD_FLAG = 2;

	/**
	 * Pager position p shows list index 2p - mOffset on the left and 2p on the right. Example:
	 * position 2 shows indexes 3 and 4, which are pages 4 and 5.
	 */
	private static final int mOffset = 1;// 图片文件偏移量调节参数设置
	/**
	 * Set by OnDoubleClick just before finish(). onPause then saves mIndex for the left image, or
	 * mIndex + 1 for the right one.
	 */
	private int mClickStatus = 0;// 0表示横图命中左边点击事件 1表示横图命中右边点击事件
	private ReaderLandscapePagerAdapter mReaderLandscapePagerAdapter = null;
	private DirectionalViewPager mDirectionalViewPager = null;// 图片滑动容器
	private LinearLayout mLinearLayoutBottom = null;
	private LinearLayout mLinearLayoutOPContaier = null;// 底部操作容器
	private RelativeLayout mRelayCatalog = null;// 目录
	private RelativeLayout mRelayCollection = null;// 收藏
	private TextView tvCollection = null;
	private ImageView ivCollection = null;

	private CircleProgressBar mDownloadProgressBar = null;// 进度条
	private RelativeLayout mRLDownloadContainer = null;// 下载中的整个容器
	private ImageView mIVDownloadImg = null;// 下载中ImageView
	private TextView mTVDownloadText = null;// 下载文字TextView

	/**
	 * Changes in onClickDownload (0→1, 1→2, 2→1), in onDownloadCallback (failure →0, 100% →3) and
	 * in onQueryDownloadFlag, which restores 1, 2 or 3 from the database.
	 */
	private int mDownloadStatus = 0;// 0没有下载状态,1下载中，2暂停中,3下载完成
	private LinearLayout mLinearLayoutDone = null;// 完成

	private LinearLayout mLinearLayoutTop = null;
	private LinearLayout mLinearLayoutProcess = null;
	private ProgressBar mProgressBar = null;
	private TextView mTVCount = null;// 总页数
	private TextView mTVIndex = null;// 当前页数
	private TextView mTVDownloadTick = null;// 百分比
	private TextView mTVMagazineName = null;// 杂志名字
	/**
	 * Toggled by onLandViewClick; true while the bottom and top bars are visible.
	 */
	private boolean mIsReader = false;// true表示显示操作 False表示不显示操作
	/**
	 * Holds the big-image URL for each page, where index i is page i+1. Its size drives the
	 * adapter's getCount, and when count is 0 it holds a single empty entry.
	 */
	private List<String> mListURLs = new ArrayList<String>();
	private List<String> mListURLSmalls = new ArrayList<String>();
	/**
	 * Holds the same URLs as mListURLs, handed to RaldavanDownLoadManager.downloadImage. It stays
	 * empty when count is 0.
	 */
	private List<String> mListDownloads = new ArrayList<String>();
	private ClassContextItemModel mClassItemModel = null;
	/**
	 * 1-based number of the left page shown, or 1 for the cover spread. It maps to a pager
	 * position as mIndex / 2: mIndex 5 gives position 2, and position 2 sets mIndex back to 4.
	 */
	private int mIndex = 1;
	private PopupWindow mPopupWindow = null;// 弹出框
	/**
	 * Stays 0 only for normal entry. The value 1 comes from the intent or from onQueryDownloadFlag
	 * once a download record exists. Any non-zero value lifts the toll page limit, the network
	 * toasts and the paywall prompt on scrolling.
	 */
	private int mDownloadFrom = 0;// 0表示默认情况 1表示杂志点击进入
	private CheckLoginDialog mCheckLoginDialog = null;
	private CheckUserRoleDialog mCheckUserRoleDialog = null;
	private boolean mIsCollected = false;//是否是收藏
	/**
	 * Set by onPageSelected and cleared at the end of every onPageScrollStateChanged. The edge
	 * toasts use it to tell a drag that changed page from one that bounced at an end.
	 */
	private boolean mPager = false;//true表示刚刚切换了页面
	/**
	 * Is false right after reaching position 0 and true once the first-page toast has shown, so
	 * that toast appears at most once per arrival at the cover.
	 */
	private boolean mPagerSelected = false;//连续滑动时候标志位

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initViews must run after setContentView because it looks up every view. It also ends by
		// calling initDatas.
		setContentView(R.layout.activity_reader_landscape);
		Debug.print(TAG + " OnCreate");
		initViews(); // 初始化界面
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Both are process-wide singletons holding this activity as a callback; unregistering
		// stops them calling back into a destroyed activity.
		RaldavanHttpUtil.getInstance().removeCallbacks(this);
		RaldavanDownLoadManager.getInstance().removeIDownloadCallback(this);
		if (null != mPopupWindow) {
			mPopupWindow.dismiss();
			mPopupWindow = null;
		}
		if (null != mCheckLoginDialog) {
			mCheckLoginDialog.dismiss();
			mCheckLoginDialog = null;
		}
		if (null != mCheckUserRoleDialog) {
			mCheckUserRoleDialog.dismiss();
			mCheckUserRoleDialog = null;
		}
	}

	/**
	 * 初始化数据
	 */
	@Override
	public void initDatas() {
		// initDatas reads the intent, records the issue as recently read, starts the two
		// asynchronous database lookups, and then lays out the pages. The classitem extra must be
		// present because every later step reads mClassItemModel.
		mDownloadFrom = getIntent().getIntExtra("from", 0);//默认情况下=0:1表示杂志点击进入
		mClassItemModel = (ClassContextItemModel) getIntent().getParcelableExtra("classitem");
		// 插入或更新阅读表 最近阅读--杂志表
		ClassContextResponeModel modelList = new ClassContextResponeModel();
		modelList.data = new ArrayList<ClassContextItemModel>();
		modelList.data.add(mClassItemModel);
		// The old record is deleted before inserting, which keeps a single recent-reading row per
		// issueid.
		RaldavanDPRecentReaderUtil.getInstance().DBDeleteReadRecordContext(String.valueOf(mClassItemModel.issueid));
		RaldavanDPRecentReaderUtil.getInstance()
				.DBInsertReadRecordContext(modelList, String.valueOf(mClassItemModel.issueid));

		// 查收藏表
		RaldavanDPCollectionUtil.getInstance().setIDBCollectionQueryCallback(this);
		RaldavanDPCollectionUtil.getInstance().DBQueryCollectionContext(mClassItemModel.issueid);

		// 查询数据库是否存在下载信息
		// 异步查询
		RaldavanDPDownloadUtil.getInstance().setIDBDownloadFlagQueryCallback(this);
		RaldavanDPDownloadUtil.getInstance().DBQueryDownloadContext(mClassItemModel.issueid);

		mTVMagazineName.setText(mClassItemModel.magazinename);
		// initIndex positions the pager before InitURLs has set an adapter. InitURLs then repeats
		// the same positioning once the adapter exists.
		initIndex();
		InitURLs();
		showWIFIToast();// 显示网络提示
	}

	private void InitURLs() {
		// With no pages, a single empty URL keeps getCount at 1 (0/2 + 1), so position 0 can still
		// call mListURLs.get(0). The lists are not cleared on this path.
		if (0 == mClassItemModel.count) {
			mListURLs.add("");
			mListURLSmalls.add("");
		} else {
			mListURLs.clear();
			mListURLSmalls.clear();
			mListDownloads.clear();
			String strChallengcode = FusionField.getChallengcode();
			int pagersize = 0;
			// mClassItemModel.toll==0 表示免费刊
			if (mDownloadFrom == 0) {//默认来源
				if (mClassItemModel.toll == 0) {
					pagersize = mClassItemModel.count;
				} else {
					pagersize = mClassItemModel.toll;
				}
				if (FusionField.getIsLogined()) {
					// The first eight characters of the server time are parsed as an int and
					// compared numerically with getUserRoleEndtate(). A server time shorter than
					// eight characters or not numeric throws here.
					String datetime = FusionField.getServerTime().substring(0, 8);
					int dt = Integer.valueOf(datetime);
					if (FusionField.getUserRoleEndtate() >= dt) {// 在自定义模板VIP有效期
						pagersize = mClassItemModel.count;
					}
				} else {// 未登录用户，打开刊可以阅读全文资源
					pagersize = mClassItemModel.count;
				}
			} else {// 其他来源可阅读全部图片
				pagersize = mClassItemModel.count;
			}

			// i is the 1-based page number passed to filehash. The hash with a suffix names the
			// file under page_server/path/magazineid/magazineid-issueid/.
			for (int i = 1; i < (pagersize + 1); i++) {
				String strHash = FusionField.gReshash.filehash(String.valueOf(mClassItemModel.issueid),
						String.valueOf(mClassItemModel.magazineid), i, strChallengcode);
				String url = FusionField.getpage_server();
				String urlpage = url + mClassItemModel.path + "/" + mClassItemModel.magazineid + "/"
						+ mClassItemModel.magazineid + "-" + mClassItemModel.issueid + "/" + strHash + "_big.mg";
				mListURLs.add(urlpage);

				String urlsmall = url + mClassItemModel.path + "/" + mClassItemModel.magazineid + "/"
						+ mClassItemModel.magazineid + "-" + mClassItemModel.issueid + "/" + strHash + "_small.mg";
				mListURLSmalls.add(urlsmall);

				String urldown = url + mClassItemModel.path + "/" + mClassItemModel.magazineid + "/"
						+ mClassItemModel.magazineid + "-" + mClassItemModel.issueid + "/" + strHash + "_big.mg";
				mListDownloads.add(urldown);
			}
		}
		if (null == mReaderLandscapePagerAdapter) {
			mReaderLandscapePagerAdapter = new ReaderLandscapePagerAdapter();
		}
		// Setting the adapter again makes the pager rebuild its items from the lists just filled.
		mDirectionalViewPager.setAdapter(mReaderLandscapePagerAdapter);
		int pager;
		if (mIndex == 1) {
			pager = 0;
		} else {
			// Integer division: mIndex 2 or 3 both land on position 1, the spread holding pages 2
			// and 3.
			pager = mIndex / 2;
		}
		initProcess(mIndex);
		mDirectionalViewPager.setCurrentItem(pager, true);
	}

	/**
	 * Reads the stored page for this issue from the shared map, defaulting to 1, then moves the
	 * progress views and the pager there. It also runs after the catalog screen returns RESULT_OK,
	 * so any index stored there for this issue takes effect.
	 */
	private void initIndex() {
		Integer index = FusionField.gMapIndexPager.get(mClassItemModel.issueid);
		if (null == index) {
			mIndex = 1;
		} else {
			mIndex = index;
		}
		Debug.print(TAG + " 收到index====" + mIndex);
		int pager;
		if (mIndex == 1) {
			pager = 0;
		} else {
			pager = mIndex / 2;
		}
		initProcess(mIndex);
		mDirectionalViewPager.setCurrentItem(pager, true);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.item_reader_op_back: // 返回键
			finish();
			break;
		case R.id.item_reader_bottom_catalog_container_land: // 目录按钮
			goCatalogActivity();
			break;
		case R.id.item_reader_bottom_collection_container_land: // 收藏按钮
			doCollection();
			break;
		case R.id.item_reader_botom_opop_container_land: // 阅读细节--下载--下载中
			onClickDownload();
			break;
		default:
			break;
		}
	}

	/**
	 * 点击下载后的操作
	 */
	private void onClickDownloadOP() {
		Debug.print(TAG + " ,点击下载 操作");
	}

	/**
	 * Acts on mDownloadStatus. In state 0 it checks login and VIP before starting, in state 1 it
	 * pauses, in state 2 it resumes or restarts, and in state 3 it does nothing. The
	 * download-start analytics event is recorded in state 0 whether or not a download actually
	 * begins.
	 */
	private void onClickDownload() {
		Debug.print(TAG + " ,点击下载");
		if (mDownloadStatus == 0) {
			if (!FusionField.getIsLogined()) {// 登录对话框显示
				mCheckLoginDialog = new CheckLoginDialog(RaldavanKindReaderMainLandscapeActivity.this,
						R.style.Translucent_NoTitle);
				mCheckLoginDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				mCheckLoginDialog.show();
				LogUtil.record(9, "read_login","");
				MobclickAgent.onEvent(this, "read_login");
			} else {
				// 判断有效期 与当前服务器时间进行对比显示
				String datetime = FusionField.getServerTime().substring(0, 8);
				int dt = Integer.valueOf(datetime);
				if (FusionField.getUserRoleEndtate() >= dt) {
					// Rebuilds the lists to every page before downloading, so a reader limited to
					// toll pages still gets the whole issue.
					reInitURLs(getString(R.string.reader_payinfo_download));
					doClickDownload();
				} else {
					mCheckUserRoleDialog = new CheckUserRoleDialog(RaldavanKindReaderMainLandscapeActivity.this,
							R.style.Translucent_NoTitle, getString(R.string.reader_payinfo_download));
					mCheckUserRoleDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					mCheckUserRoleDialog.show();
				}
			}
			LogUtil.record(9, "read_downloadstart",  mClassItemModel.issueid + ";"+NetUtil.getNetworkState(RaldavanKindReaderMainLandscapeActivity.this));
			MobclickAgent.onEvent(this, "read_downloadstart");
		} else if (mDownloadStatus == 1) {
			// Pausing only happens when the manager reports this issue as downloading; otherwise
			// the state and label stay as they are.
			if (RaldavanDownLoadManager.getInstance().isDownloading(mClassItemModel.issueid)) {
				RaldavanDownLoadManager.getInstance().suspend(mClassItemModel.issueid);
				mDownloadStatus = 2;
				mTVDownloadText.setText(getString(R.string.reader_download_resume));
				mIVDownloadImg.setBackgroundResource(R.drawable.btn_download_stop);
				LogUtil.record(9, "read_downloadstop",  mClassItemModel.issueid + ";"+NetUtil.getNetworkState(RaldavanKindReaderMainLandscapeActivity.this));
				MobclickAgent.onEvent(this, "read_downloadstop");
			}
		} else if (mDownloadStatus == 2) {// 继续下载
			if (RaldavanDownLoadManager.getInstance().isSuspend(mClassItemModel.issueid)) {
				RaldavanDownLoadManager.getInstance().resume(mClassItemModel.issueid);
				LogUtil.record(9, "read_downloadresume",  mClassItemModel.issueid + ";"+NetUtil.getNetworkState(RaldavanKindReaderMainLandscapeActivity.this));
				MobclickAgent.onEvent(this, "read_downloadresume");
			} else {
				FusionField.gMapDownloadIssue.put(mClassItemModel.issueid, mClassItemModel.issueid);
				RaldavanDownLoadManager.getInstance().downloadImage(mListDownloads, mClassItemModel);
			}
			mDownloadStatus = 1;// 下载中
			mTVDownloadText.setText(getString(R.string.reader_download_ing));
			mIVDownloadImg.setBackgroundResource(R.drawable.btn_download_resume);
		}
	}

	private void doClickDownload() {
		PreferenceUtils.getInt("donwloadflag", 0);
		int downflag = 1;// 0表示用户没有下载权限;1表示用户有下载权限
		if (downflag == 0) {
			MyToast.makeText(this, getResources().getString(R.string.reader_right_tip), Toast.LENGTH_SHORT)
					.show();// 普通用户
		} else {
			// showWIFIToast returns false only for normal entry without a network connection,
			// which stops the download. A connection other than WIFI shows a warning and still
			// proceeds.
			if (showWIFIToast()) {
				mLinearLayoutDone.setVisibility(View.GONE);
				// gMapDownloadIssue marks this issue as having a download in progress;
				// onDownloadCallback and the delete popup remove the mark again.
				FusionField.gMapDownloadIssue.put(mClassItemModel.issueid, mClassItemModel.issueid);
				RaldavanHttpUtil.getInstance().doGetCatalogFromServer(mClassItemModel.magazineid, mClassItemModel.issueid);
				RaldavanDownLoadManager.getInstance().downloadImage(mListDownloads, mClassItemModel);
			}
		}
	}

	/**
	 * With an expired VIP it shows the VIP dialog and leaves the lists alone. Otherwise the VIP
	 * check in the else branch holds, so the lists are rebuilt for all count pages. title is the
	 * dialog text, for example the download prompt or the pay prompt.
	 */
	private void reInitURLs(String title) {
		int pagersize = 0;
		String datetime = FusionField.getServerTime().substring(0, 8);
		int dt = Integer.valueOf(datetime);
		if (FusionField.getUserRoleEndtate() < dt) {// VIP已过期，,转向VIP商场
			mCheckUserRoleDialog = new CheckUserRoleDialog(RaldavanKindReaderMainLandscapeActivity.this,
					R.style.Translucent_NoTitle, title);
			mCheckUserRoleDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mCheckUserRoleDialog.show();
			LogUtil.record(9, "read_buy", "");
		} else {// 重新初始化URL
			mListURLs.clear();
			mListURLSmalls.clear();
			mListDownloads.clear();
			String strChallengcode = FusionField.getChallengcode();
			if (mClassItemModel.toll == 0) {
				pagersize = mClassItemModel.count;
			} else {
				pagersize = mClassItemModel.toll;
			}
			if (FusionField.getUserRoleEndtate() >= dt) {
				pagersize = mClassItemModel.count;
			}
			for (int i = 1; i < (pagersize + 1); i++) {
				String strHash = FusionField.gReshash.filehash(String.valueOf(mClassItemModel.issueid),
						String.valueOf(mClassItemModel.magazineid), i, strChallengcode);
				String url = FusionField.getpage_server();
				String urlpage = url + mClassItemModel.path + "/" + mClassItemModel.magazineid + "/"
						+ mClassItemModel.magazineid + "-" + mClassItemModel.issueid + "/" + strHash + "_big.mg";
				mListURLs.add(urlpage);

				String urlsmall = url + mClassItemModel.path + "/" + mClassItemModel.magazineid + "/"
						+ mClassItemModel.magazineid + "-" + mClassItemModel.issueid + "/" + strHash + "_small.mg";
				mListURLSmalls.add(urlsmall);

				String urldown = url + mClassItemModel.path + "/" + mClassItemModel.magazineid + "/"
						+ mClassItemModel.magazineid + "-" + mClassItemModel.issueid + "/" + strHash + "_big.mg";
				mListDownloads.add(urldown);
			}
			// notifyDataSetChanged lets the pager pick up the larger getCount after the rebuild.
			mReaderLandscapePagerAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Updates the label, icon and mIsCollected at once, without waiting for the database write to
	 * finish.
	 */
	private void doCollection() {
		Debug.print(TAG + ",[doCollection]");
		if (mIsCollected) {// 取消收藏
			RaldavanDPCollectionUtil.getInstance().DBDeleteCollectionContext(mClassItemModel.issueid);
			MyToast.makeText(this, getString(R.string.collected_reset_success), Toast.LENGTH_SHORT).show();
			tvCollection.setText(getString(R.string.collect));
			ivCollection.setBackgroundResource(R.drawable.btn_collection_click);
			mIsCollected = false;
		} else {// 插入收藏表
			ClassContextResponeModel modelList = new ClassContextResponeModel();
			modelList.data = new ArrayList<ClassContextItemModel>();
			modelList.data.add(mClassItemModel);
			// Deleting before inserting prevents a second collection row for the same issueid.
			RaldavanDPCollectionUtil.getInstance().DBDeleteCollectionContext(mClassItemModel.issueid);
			RaldavanDPCollectionUtil.getInstance().DBInsertCollectionContext(modelList,
					String.valueOf(mClassItemModel.issueid));
			MyToast.makeText(this, getString(R.string.collect_success), Toast.LENGTH_SHORT).show();
			tvCollection.setText(getString(R.string.collected));
			ivCollection.setBackgroundResource(R.drawable.btn_collectioned);
			mIsCollected = true;
		}

	}

	/**
	 * Network toasts appear only when mDownloadFrom is 0; for any other source this always returns
	 * true.
	 */
	private boolean showWIFIToast() {
		boolean bflag = true;
		if (mDownloadFrom == 0) {
			if (!AppHelper.checkWIFI() && FusionField.isNetworkConnect) {// 检查是否是wifi网络模式
				MyToast.makeText(this, getResources().getString(R.string.reader_wifi_tip), Toast.LENGTH_SHORT)
						.show();
				bflag = true;
			} else if (!FusionField.isNetworkConnect) {
				MyToast.makeText(this, getResources().getString(R.string.reader_net_tip), Toast.LENGTH_SHORT).show();
				bflag = false;
			}
		}
		return bflag;
	}

	/**
	 * The popup is built lazily, and each dismiss sets it to null, so the next call builds a fresh
	 * one.
	 */
	private void showDownloadOP() {
		if (null == mPopupWindow) {
			View view = LayoutInflater.from(this).inflate(R.layout.dialog_op, null);
			mPopupWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, false);
			mPopupWindow.setFocusable(true);
			RelativeLayout rl = (RelativeLayout) view.findViewById(R.id.popupwindows_container);
			// Focus on the root layout lets its key listener receive the back key while the
			// focusable popup is shown.
			rl.setFocusable(true); // 这个很重要
			rl.setFocusableInTouchMode(true);
			rl.setOnKeyListener(new OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					Debug.print(TAG + ",[onKey],初始化界面");
					if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
						if (mPopupWindow != null) {
							mPopupWindow.dismiss();
							mPopupWindow = null;
						}
					}
					// Returning false leaves the back event unconsumed after the popup is
					// dismissed.
					return false;
				}
			});
			TextView deleteText = (TextView) rl.findViewById(R.id.item_reader_delete_title);
			deleteText.setText(getResources().getString(R.string.reader_delete_tip));
			Button sureBtn = (Button) rl.findViewById(R.id.item_reader_delete_sure);
			sureBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Debug.print(TAG + " ,确定删除");
					// Resets the download UI to "0%" and removes every trace of this issue's
					// download: the in-progress mark, the download thread, the database row and,
					// on a background thread, the stored files.
					mTVDownloadTick.setText("0%");
					mRLDownloadContainer.setVisibility(View.VISIBLE);
					mLinearLayoutDone.setVisibility(View.GONE);
					FusionField.gMapDownloadIssue.remove(mClassItemModel.issueid);
					RaldavanDownLoadManager.getInstance().exitThread(mClassItemModel.issueid);
					RaldavanDPDownloadUtil.getInstance().DBDeleteDownloadContext(mClassItemModel.issueid);
					doChearDownload(mClassItemModel.issueid);
					mDownloadProgressBar.setProgress(0);
					if (mPopupWindow != null) {
						mPopupWindow.dismiss();
						mPopupWindow = null;
					}
				}
			});
			Button cancleBtn = (Button) rl.findViewById(R.id.item_reader_delete_cancle);
			cancleBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Debug.print(TAG + " ,取消删除");
					if (mPopupWindow != null) {
						mPopupWindow.dismiss();
						mPopupWindow = null;
					}
				}
			});
		}
		mPopupWindow.showAtLocation((View) findViewById(R.id.reader_bottom_container_landscape), Gravity.CENTER, 0, 0);
	}

	/**
	 * 自调用删除文件线程 doChearDownload
	 * description:点击删除
	 */
	protected void doChearDownload(int issueid) {
		Debug.print(TAG + ",doChearDownload");
		new Thread(new ClearDownloadSizeRunnable(issueid)).start();
	}

	private class ClearDownloadSizeRunnable implements Runnable {
		private int mIssueid;

		public ClearDownloadSizeRunnable(int issueid) {
			mIssueid = issueid;
		}

		@Override
		public void run() {
			// Targets the issue's own folder, named after issueid, under the download manager's
			// storage directory.
			DataCleanManager.deleteFolderFile(RaldavanDownLoadManager.getStorageDirectory() + "/" + mIssueid, false);
		}
	}

	/**
	 * 进入目录
	 */
	private void goCatalogActivity() {
		// The model goes along as "classitem". The catalog's RESULT_OK triggers initIndex in
		// onActivityResult.
		Intent intent = new Intent(getApplicationContext(), RaldavanKindCatalogActivity.class);
		intent.putExtra("classitem", mClassItemModel);
		startActivityForResult(intent, STARTACTIVITY_CATALOG);
		overridePendingTransition(R.anim.push_bottom_in, R.anim.push_bottom_out);// 目录重返入场动画
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Debug.print(TAG + " onActivityResult");
		if (requestCode == STARTACTIVITY_CATALOG && resultCode == RESULT_OK) {
			initIndex();
		}
	}

	@Override
	public void finish() {
		// Every finish, including the hand-offs to the portrait reader, plays the bottom slide
		// animation.
		super.finish();
		overridePendingTransition(R.anim.push_bottom_in, R.anim.push_bottom_out);// 杂志墙结束动画
	}

	@Override
	public void initViews() {
		Debug.print("VipActivity,[initViews],初始化界面");
		// Registers this activity on both singletons before any download or catalog request
		// starts; onDestroy removes them.
		RaldavanHttpUtil.getInstance().setHttpCatalogCallback(RaldavanKindReaderMainLandscapeActivity.this);
		RaldavanDownLoadManager.getInstance().setIDownloadCallback(this);
		findViewById(R.id.item_reader_op_back).setOnClickListener(this);
		mLinearLayoutProcess = (LinearLayout) findViewById(R.id.reader_item_process_land_container);
		mProgressBar = (ProgressBar) mLinearLayoutProcess.findViewById(R.id.reader_pager_index);
		mTVCount = (TextView) mLinearLayoutProcess.findViewById(R.id.reader_count);
		mTVIndex = (TextView) mLinearLayoutProcess.findViewById(R.id.reader_index);
		// 底部
		mLinearLayoutBottom = (LinearLayout) findViewById(R.id.reader_land_bottom_container);
		// The bars start hidden, and single taps on a page toggle them through onLandViewClick.
		mLinearLayoutBottom.setVisibility(View.GONE);
		mLinearLayoutTop = (LinearLayout) mLinearLayoutBottom.findViewById(R.id.reader_top_container_ladnscape);
		mTVMagazineName = (TextView) mLinearLayoutTop.findViewById(R.id.item_reader_top_name);
		// 底部操作
		mLinearLayoutOPContaier = (LinearLayout) mLinearLayoutBottom
				.findViewById(R.id.reader_bottom_container_landscape);
		mRelayCatalog = (RelativeLayout) mLinearLayoutOPContaier
				.findViewById(R.id.item_reader_bottom_catalog_container_land);
		mRelayCatalog.setOnClickListener(this);
		mRelayCollection = (RelativeLayout) mLinearLayoutOPContaier
				.findViewById(R.id.item_reader_bottom_collection_container_land);
		ivCollection = (ImageView) mLinearLayoutBottom.findViewById(R.id.item_reader_bottom_collection_land_img);
		tvCollection = (TextView) mLinearLayoutOPContaier.findViewById(R.id.item_reader_bottom_collection_land);
		mRelayCollection.setOnClickListener(this);
		mRLDownloadContainer = (RelativeLayout) findViewById(R.id.item_reader_botom_opop_container_land);
		mRLDownloadContainer.setOnClickListener(this);
		mDownloadProgressBar = (CircleProgressBar) mRLDownloadContainer
				.findViewById(R.id.item_reader_bottom_download_progress_land);
		mIVDownloadImg = (ImageView) mRLDownloadContainer.findViewById(R.id.item_reader_bottom_download_img_land);
		mTVDownloadText = (TextView) mRLDownloadContainer.findViewById(R.id.item_reader_bottom_download_text_land);

		mLinearLayoutDone = (LinearLayout) findViewById(R.id.item_reader_botom_opdone_container_land);
		mRLDownloadContainer.setVisibility(View.VISIBLE);
		mLinearLayoutDone.setVisibility(View.GONE);
		// 滑动viewpager
		mDirectionalViewPager = (DirectionalViewPager) findViewById(R.id.reader_pager_landscape);
		// The pager scrolls horizontally and reports page changes to onPageSelected and
		// onPageScrollStateChanged.
		mDirectionalViewPager.setOrientation(DirectionalViewPager.HORIZONTAL);// 水平方向
		mDirectionalViewPager.setOnPageChangeListener(this);// 注册页面改变监听器
		// Called last because initDatas writes to views found above.
		initDatas();
	}

	private void initProcess(int pager) {
		// The progress is set before the max, and both use 1-based page numbers. The max is count,
		// not the number of pager positions.
		mProgressBar.setProgress(pager);
		mTVIndex.setText(String.valueOf(pager));
		mTVCount.setText("/" + String.valueOf(mClassItemModel.count));
		mProgressBar.setMax(mClassItemModel.count);
	}

	@Override
	protected void onPause() {
		Debug.print(TAG + " [onPause]");
		// Stores the page to reopen. Example: on the spread of pages 4 and 5 (mIndex 4), a double
		// tap on the right image stores 5. On the cover (mIndex 1) it stores 1 either way.
		if (mClickStatus == 0) {
			FusionField.gMapIndexPager.put(mClassItemModel.issueid, mIndex);
		} else {
			if (mIndex == 1) {
				FusionField.gMapIndexPager.put(mClassItemModel.issueid, mIndex);
			} else {
				FusionField.gMapIndexPager.put(mClassItemModel.issueid, mIndex + 1);
			}
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		Debug.print(TAG + " [onResume]");
		super.onResume();
	}

	/**
	 * 横竖屏切换
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The check reads the activity's current resources, not newConfig. When they report
		// portrait, control passes to the portrait reader and this activity finishes.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			goReaderMainActivity();
			finish();
		}
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * description:竖屏视图
	 */
	private void goReaderMainActivity() {
		Intent intent = new Intent(getApplicationContext(), RaldavanKindReaderMainActivity.class);
		intent.putExtra("classitem", mClassItemModel);
		// The page is also passed as the "index" extra. onPause, run during finish(), still writes
		// it to the shared map.
		intent.putExtra("index", mIndex);
		startActivity(intent);
	}

	/**
	 * callback for clicked item
	 * 
	 */
	protected void onLandViewClick() {
		if (!mIsReader) {
			mLinearLayoutBottom.setVisibility(View.VISIBLE);
		} else {
			mLinearLayoutBottom.setVisibility(View.GONE);
		}
		// Flips mIsReader after the visibility change, so the next call does the opposite.
		mIsReader = mIsReader ? false : true;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	/**
	 * 页面数变化之后
	 */
	@Override
	public void onPageSelected(int position) {
		// Position 0 is the cover (mIndex 1), and any other position p has pages 2p and 2p+1 with
		// mIndex 2p. Example: position 3 gives mIndex 6.
		mPager = true;
		if (position == 0) {
			mIndex = 1;
			initProcess(1);
			mPagerSelected = false;
		} else {
			mIndex = position * 2;
			initProcess(mIndex);
			mPagerSelected = true;
		}
	}

	/**
	 * 滑动状态回调 0不滑动 1与2状态滑动
	 */
	@Override
	public void onPageScrollStateChanged(int state) {
		// Reaching IDLE while mPager is still false means the drag changed no page. At the cover
		// this shows the first-page toast; at mIndex == count it shows the end toast. Example:
		// with count 10, the last position 5 gives mIndex 10, which triggers the end toast.
		if (!mPager && (mIndex == 1) && (state == ViewPager.SCROLL_STATE_IDLE) && !mPagerSelected) {
			AppHelper.showToastCenter(getResources().getString(R.string.reader_first_tip));
			mPagerSelected = true;
		} else if (!mPager && (mIndex == mClassItemModel.count) && (state == ViewPager.SCROLL_STATE_IDLE)) {
			AppHelper.showToastCenter(getResources().getString(R.string.reader_end_tip));
		} else if (mIndex >= mClassItemModel.toll && (state == ViewPager.SCROLL_STATE_IDLE)
				&& (mDownloadFrom == 0) && (mClassItemModel.toll != 0)) {
			if (mIndex >= mClassItemModel.toll) {// 滑动到超出限制页弹出购买框
				if (!FusionField.getIsLogined()) {// 没有登录
					mCheckLoginDialog = new CheckLoginDialog(RaldavanKindReaderMainLandscapeActivity.this,
							R.style.Translucent_NoTitle);
					mCheckLoginDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					mCheckLoginDialog.show();
				} else {
					reInitURLs(getString(R.string.reader_payinfo_title));
				}
			}
		}
		// Clearing the flag on every state change means only the state change right after
		// onPageSelected counts as a page switch.
		mPager = false;
	}

	@Override
	public void OnSingleClick(View v) {
		Debug.print(TAG + "===========OnSingleClick==============");
		onLandViewClick();
	}

	@Override
	public void OnDoubleClick(View v) {
		Debug.print(TAG + "===========OnDoubleClick========v.getid=" + v.getId());
		Intent intent = new Intent(getApplicationContext(), RaldavanKindReaderMainActivity.class);
		intent.putExtra("classitem", mClassItemModel);
		// Only the view id is recorded. onPause, run by finish() below, turns it into the stored
		// page for the portrait reader.
		if (v.getId() == R.id.item_reader_land_left) {// 点击左侧表示横图中左图
			mClickStatus = 0;
		} else if (v.getId() == R.id.item_reader_land_right) {
			mClickStatus = 1;// 点击右侧表示横图中右图
		}
		startActivity(intent);
		finish();
	}

	/**
	 * 购买VIP对话框
	 */
	private class CheckUserRoleDialog extends Dialog {
		// 提示内容
		private String mStrTitile = "";

		/**
		 * Shows the VIP purchase prompt. The heading is always the pay title and the body is the
		 * text given to the constructor. Confirm opens the VIP store; cancel only logs and closes.
		 */
		public CheckUserRoleDialog(Context context) {
			super(context);
		}

		public CheckUserRoleDialog(Context context, int theme, String title) {
			super(context, theme);
			mStrTitile = title;
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.item_dialog_defineself);
			// Touches outside the dialog cannot close it, so the reader has to choose a button.
			this.setCanceledOnTouchOutside(false);

			Button btnConfirm = (Button) findViewById(R.id.clear_cache_dialog_confirm);
			Button btnCancel = (Button) findViewById(R.id.clear_cache_dialog_cancel);
			TextView tvNotice = (TextView) findViewById(R.id.clear_cache_dialog_notice);
			TextView title = (TextView) findViewById(R.id.clear_cache_dialog_title);
			title.setText(getString(R.string.reader_payinfo_title));
			tvNotice.setText(mStrTitile);
			btnConfirm.setText(getString(R.string.reader_login_ok));
			btnCancel.setText(getString(R.string.reader_login_cancle));
			btnConfirm.setOnClickListener(new android.view.View.OnClickListener() {// 立即购买
						@Override
						public void onClick(View v) {
							goVipStoreActivity();
							dismiss();
						}
					});
			btnCancel.setOnClickListener(new android.view.View.OnClickListener() {// 取消
						@Override
						public void onClick(View v) {
							LogUtil.record(9, "read_buy_cancel","");
							MobclickAgent.onEvent(RaldavanKindReaderMainLandscapeActivity.this, "read_buy_cancel");
							dismiss();
						}
					});
		}
	}

	/**
	 * 登录对话框
	 */
	private class CheckLoginDialog extends Dialog {

		/**
		 * Prompts for login. Confirm opens the login screen with request code STARTACTIVITY_LOGIN;
		 * cancel logs the event and closes.
		 */
		public CheckLoginDialog(Context context) {
			super(context);
		}

		public CheckLoginDialog(Context context, int theme) {
			super(context, theme);
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.item_dialog_defineself);
			this.setCanceledOnTouchOutside(false);

			Button btnConfirm = (Button) findViewById(R.id.clear_cache_dialog_confirm);
			Button btnCancel = (Button) findViewById(R.id.clear_cache_dialog_cancel);
			TextView tvNotice = (TextView) findViewById(R.id.clear_cache_dialog_notice);
			TextView title = (TextView) findViewById(R.id.clear_cache_dialog_title);
			title.setText(getString(R.string.reader_login_title));
			tvNotice.setText(getString(R.string.reader_login_context));
			btnConfirm.setText(getString(R.string.reader_login_ok));
			btnCancel.setText(getString(R.string.reader_login_cancle));
			btnConfirm.setOnClickListener(new android.view.View.OnClickListener() {// 登录---显示登陆界面
				@Override
				public void onClick(View v) {
					startActivityForResult(
							new Intent(RaldavanKindReaderMainLandscapeActivity.this, RaldavanKindLoginActivity.class),
							STARTACTIVITY_LOGIN);
					overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					dismiss();
				}
			});
			btnCancel.setOnClickListener(new android.view.View.OnClickListener() {// 取消
						@Override
						public void onClick(View v) {
							LogUtil.record(9, "read_login_cancel","");
							MobclickAgent.onEvent(RaldavanKindReaderMainLandscapeActivity.this, "read_login_cancel");
							dismiss();
						}
					});
		}
	}

	private void goVipStoreActivity() {
		Debug.print("LeftSlidingMenuFragment,[goVipStoreActivity],进入VIP商场");
		Intent intent = new Intent(RaldavanKindReaderMainLandscapeActivity.this, MagookkindVipStoreActivity.class);
		// "vipfrom" is 1 for entry from the reader.
		intent.putExtra("vipfrom", 1);
		startActivity(intent);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	/**
	 * ViewPager数据适配器
	 * 
	 * 
	 */
	public class ReaderLandscapePagerAdapter extends PagerAdapter {
		/**
		 * Removes the page view created in instantiateItem; isViewFromObject matches on the same
		 * view object.
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewGroup) container).removeView((View) object);
		}

		@Override
		public Object instantiateItem(View container, int position) {
			return super.instantiateItem(container, position);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Each item inflates a new view without a parent, and it is added to the container at
			// the end.
			View viewparent = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.item_reader_landscape, null);
			LinearLayout ll = (LinearLayout) viewparent.findViewById(R.id.item_reader_land_container1);
			ll.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					onLandViewClick();
				}
			});
			// Position 0 is the cover: the left image is hidden and list index 0 loads into the
			// right image.
			if (position == 0) {// 从竖屏返回横版的时候，默认显示第一页
				ImageView ivLeft = (ImageView) viewparent.findViewById(R.id.item_reader_land_left);
				ivLeft.setVisibility(View.GONE);
				RaldavanKindReaderMainLandscapeActivity.registerDoubleClickListener(ivLeft,
						RaldavanKindReaderMainLandscapeActivity.this);
				ImageView ivRight = (ImageView) viewparent.findViewById(R.id.item_reader_land_right);
				RaldavanKindReaderMainLandscapeActivity.registerDoubleClickListener(ivRight,
						RaldavanKindReaderMainLandscapeActivity.this);
				// Arguments are the big URL, the small URL, the issue, the list index and the
				// target view.
				RaldavanDownLoadManager.getInstance().loadBitmapLandscape(mListURLs.get(0), mListURLSmalls.get(0),
						mClassItemModel.issueid, 0, ivRight);

			} else if (position == (mListURLs.size() / 2) && mListURLs.size() % 2 == 0) {// 最后一页只显示左图，右图不显示
				ImageView ivLeft = (ImageView) viewparent.findViewById(R.id.item_reader_land_left);
				ivLeft.setVisibility(View.VISIBLE);
				int left = (2 * position) - mOffset;
				RaldavanKindReaderMainLandscapeActivity.registerDoubleClickListener(ivLeft,
						RaldavanKindReaderMainLandscapeActivity.this);
				RaldavanDownLoadManager.getInstance().loadBitmapLandscape(mListURLs.get(left), mListURLSmalls.get(left),
						mClassItemModel.issueid, left, ivLeft);

				ImageView ivRight = (ImageView) viewparent.findViewById(R.id.item_reader_land_right);
				ivRight.setVisibility(View.GONE);
			} else {
				ImageView ivLeft = (ImageView) viewparent.findViewById(R.id.item_reader_land_left);
				ivLeft.setVisibility(View.VISIBLE);
				int left = (2 * position) - mOffset;
				RaldavanKindReaderMainLandscapeActivity.registerDoubleClickListener(ivLeft,
						RaldavanKindReaderMainLandscapeActivity.this);
				RaldavanDownLoadManager.getInstance().loadBitmapLandscape(mListURLs.get(left), mListURLSmalls.get(left),
						mClassItemModel.issueid, left, ivLeft);

				ImageView ivRight = (ImageView) viewparent.findViewById(R.id.item_reader_land_right);
				int right = (2 * position);
				// Every visible page image gets the tap handler, so one tap toggles the bars and
				// two taps switch to portrait.
				RaldavanKindReaderMainLandscapeActivity.registerDoubleClickListener(ivRight,
						RaldavanKindReaderMainLandscapeActivity.this);
				RaldavanDownLoadManager.getInstance().loadBitmapLandscape(mListURLs.get(right), mListURLSmalls.get(right),
						mClassItemModel.issueid, right, ivRight);
			}
			container.addView(viewparent);// 这里将页面视图加入到ViewPager中
			return viewparent;
		}

		@Override
		public int getCount() {
			// One position for the cover plus one for each following pair of pages. Example: sizes
			// 6 and 7 both give 4 positions.
			return (mListURLs.size() / 2) + 1;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

	}

	/**
	 * 设置双击监听
	 * 
	 * @param view
	 * @param listener
	 */
	public static void registerDoubleClickListener(View view, final OnDoubleClickListener listener) {
		// A null listener leaves the view's existing click handling unchanged.
		if (null == listener)
			return;
		view.setOnClickListener(new OnClickListener() {
			private static final int DOUBLE_CLICK_TIME = 250; // 双击间隔
			// The flag is true while no tap is pending. Access is synchronized on handler because
			// both the UI thread and the sleeping thread read and write it.
			private boolean waitDouble = true;
			@SuppressLint("HandlerLeak")
			private Handler handler = new Handler() {
				public void handleMessage(android.os.Message msg) {
					listener.OnSingleClick((View) msg.obj);
				}
			};

			@Override
			public void onClick(final View v) {
				synchronized (handler) {
					// The first tap starts a 250 ms timer thread. A second tap inside that window
					// fires OnDoubleClick at once and resets the flag, so the timer then finds it
					// true and sends nothing.
					if (waitDouble) {
						waitDouble = false;
						new Thread() {
							@Override
							public void run() {
								try {
									Thread.sleep(DOUBLE_CLICK_TIME);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								synchronized (handler) {
									// Still false means no second tap came, so the tap is reported
									// as a single click through the handler.
									if (waitDouble == false) {
										waitDouble = true;
										Message msg = handler.obtainMessage();
										msg.obj = v;
										handler.sendMessage(msg);
									}
								}
							};
						}.start();
					} else {
						waitDouble = true;
						listener.OnDoubleClick(v);
					}
				}
			}
		});
	}

	/**
	 * 下载回调 status为-1表示下载失败，pre表示进度
	 */
	@Override
	public void onDownloadCallback(int status, int pre, int issueid) {
		Debug.print(TAG + " , imageLoaded issueid=" + issueid + ",pre=" + pre);
		// The manager is shared by every issue, so only progress for the issue on screen is
		// applied.
		if (issueid == mClassItemModel.issueid) {
			if (status == -1) {// 下载失败
				mDownloadStatus = 0;// 未下载
				FusionField.gMapDownloadIssue.remove(mClassItemModel.issueid);
				RaldavanDownLoadManager.getInstance().exitThread(mClassItemModel.issueid);
			} else if ((100 - pre) < 0.0001) {
				mDownloadStatus = 3;// 完成
				mLinearLayoutDone.setVisibility(View.VISIBLE);
				mRLDownloadContainer.setVisibility(View.GONE);
			} else if (mDownloadStatus != 2) {
				// 展示进度百分比
				mDownloadStatus = 1;// 下载中
				mTVDownloadText.setText(getString(R.string.reader_download_ing));
				mIVDownloadImg.setBackgroundResource(R.drawable.btn_download_resume);
				mDownloadProgressBar.setVisibility(View.VISIBLE);
				mDownloadProgressBar.setProgress(pre);
			}
		}
	}

	@Override
	public void onHttpCatalogCallback(int errorcode, CatalogModel item) {

	}

	@Override
	public void onCollectionQueryCallback(int errorcode, boolean isExist) {
		Debug.print(TAG + " , onCollectionQueryCallback,isExist=" + isExist);

		// Sets both the flag that doCollection toggles and the collection label and icon from the
		// database answer.
		mIsCollected = isExist;
		if (mIsCollected) {
			tvCollection.setText(getString(R.string.collected));
			ivCollection.setBackgroundResource(R.drawable.btn_collectioned);
		} else {
			tvCollection.setText(getString(R.string.collect));
			ivCollection.setBackgroundResource(R.drawable.btn_collection_pressed);
		}
	}

	@Override
	public void onDBDownloadFlagQueryCallback(int progress, boolean isExsit) {
		Debug.print(TAG + " onDBDownloadFlagQueryCallback,progress=" + progress + ",isExsit=" + isExsit);
		// Packs the progress into arg1 and the record-exists flag as 1 or 0 into arg2. The message
		// then lets onQueryDownloadFlag change the views on the handler's thread.
		Message msg = mHandler.obtainMessage(HANDLE_QUERY_DOWNLOAD_FLAG);
		msg.what = HANDLE_QUERY_DOWNLOAD_FLAG;
		msg.arg1 = progress;
		if (isExsit) {
			msg.arg2 = 1;
		} else {
			msg.arg2 = 0;
		}
		mHandler.sendMessage(msg);
	}

	/**
	 * Created with the activity, so it handles messages on the thread that built the activity.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case HANDLE_QUERY_DOWNLOAD_FLAG:
				onQueryDownloadFlag(msg);
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Does nothing when no download record exists, leaving the state at 0. A record sets
	 * mDownloadFrom to 1. Exactly 100 means done; below that, the state becomes 1 or 2 depending
	 * on whether the manager is still downloading this issue.
	 */
	private void onQueryDownloadFlag(Message msg) {
		int status = msg.arg2;
		int pre = msg.arg1;
		if (status == 1) {// 若果下载表中存在信息
			mDownloadFrom = 1;
			if (pre == 100) {
				mDownloadStatus = 3;// 完成
				mLinearLayoutDone.setVisibility(View.VISIBLE);
				mRLDownloadContainer.setVisibility(View.GONE);
			} else {
				Debug.print(TAG + " onQueryResult,pre <100 =" + pre);
				mLinearLayoutDone.setVisibility(View.GONE);
				mDownloadProgressBar.setProgress(pre);
				if (RaldavanDownLoadManager.getInstance().isDownloading(mClassItemModel.issueid)) {
					mDownloadStatus = 1;
					mTVDownloadText.setText(getString(R.string.reader_download_ing));
					mIVDownloadImg.setBackgroundResource(R.drawable.btn_download_resume);
					mDownloadProgressBar.setVisibility(View.VISIBLE);
					mDownloadProgressBar.setProgress(pre);
				} else {
					mDownloadStatus = 2;
					mTVDownloadText.setText(getString(R.string.reader_download_resume));
					mIVDownloadImg.setBackgroundResource(R.drawable.btn_download_stop);
				}
			}
		}
	}

}
