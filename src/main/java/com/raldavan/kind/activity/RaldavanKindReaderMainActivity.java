/*
 * Portrait magazine reader: it takes the issue passed in the launch Intent, records it as recently
 * read, asks the collection and download stores and the catalog server about it, and shows its
 * pages in a horizontal pager built from hashed page URLs. The page position lives in mIndex,
 * counted from 1. It is saved to and restored from the shared FusionField.gMapIndexPager map, so
 * it survives leaving the reader and coming back through the catalog. Results arrive through
 * callbacks registered on shared singletons in initViews and initDatas, and the download-flag
 * result passes through mHandler before it touches views. Login state, the toll page count and a
 * role end value compared with server time decide how many page URLs are built, when login or
 * purchase dialogs appear and whether a download may start, while mDownloadStatus drives the
 * download button through start, pause and resume.
 */
package com.raldavan.kind.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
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
import com.raldavan.business.IRaldavanBusinessInterface;
import com.raldavan.business.RaldavanDownLoadManager;
import com.raldavan.business.RaldavanHttpUtil;
import com.raldavan.kind.config.AppHelper;
import com.raldavan.kind.config.FusionField;
import com.raldavan.kind.db.IDBCallBackInterface;
import com.raldavan.kind.db.RaldavanDPCollectionUtil;
import com.raldavan.kind.db.RaldavanDPDownloadUtil;
import com.raldavan.kind.db.RaldavanDPRecentReaderUtil;
import com.raldavan.kind.model.CatalogItemModel;
import com.raldavan.kind.model.CatalogModel;
import com.raldavan.kind.model.ClassContextItemModel;
import com.raldavan.kind.model.ClassContextResponeModel;
import com.raldavan.kind84_15.R;
import com.raldavan.util.DataCleanManager;
import com.raldavan.util.Debug;
import com.raldavan.util.EncryptionUtils;
import com.raldavan.util.LogUtil;
import com.raldavan.util.NetUtil;
import com.raldavan.util.PreferenceUtils;
import com.raldavan.widget.CircleProgressBar;
import com.raldavan.widget.MyToast;
import com.social.sdk.RaldavanSocial;
import com.umeng.analytics.MobclickAgent;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import uk.co.senab.photoview.DirectionalViewPager;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Implements the pager listener, click handling and four callback interfaces itself, so the same
 * instance is handed to every singleton it registers with.
 */
public class RaldavanKindReaderMainActivity extends BaseActivity
		implements DirectionalViewPager.OnPageChangeListener, View.OnClickListener, IRaldavanBusinessInterface.IHttpCatalogCallback,
				IRaldavanBusinessInterface.IDownloadCallback, IDBCallBackInterface.IDBCollectionQueryCallback,
				IDBCallBackInterface.IDBDownloadFlagQueryCallback {
	/**
	 * 启动CATALOG的值
	 */
	public static final int STARTACTIVITY_CATALOG = 1;
	/**
	 * Request code for the login screen opened from CheckLoginDialog; onActivityResult acts only
	 * on STARTACTIVITY_CATALOG, so a result under this code triggers nothing here.
	 */
	private static final int STARTACTIVITY_LOGIN = 2;
	
	/**
	 * Used both as the debug log prefix and as the analytics page name in onResume and onPause.
	 */
	private static final String TAG = RaldavanKindReaderMainActivity.class.getName();
	/**
	 * Mirrors whether the issue has a collection record; set by onCollectionQueryCallback and
	 * flipped by doCollection, which reads it to choose between removing and adding.
	 */
	private boolean mIsCollected = false;
	// VP
	private DirectionalViewPager mDirectionalViewPager = null;
	private RaldavanKindReaderPagerAdapter mReaderPagerAdapter = null;
	/**
	 * Big-image URLs shown by the pager in page order, so entry k is page k+1. mListURLSmalls
	 * holds the matching small images and mListDownloads the same big URLs for the download
	 * manager; all three are filled by one loop and stay equal in length.
	 */
	private List<String> mListURLs = new ArrayList<String>();
	private List<String> mListURLSmalls = new ArrayList<String>();
	private List<String> mListDownloads = new ArrayList<String>();
	private PhotoViewAttacher.OnPhotoTapListener mOnPhotoTapListener = null;
	private PhotoViewAttacher.OnViewScaleListener mOnViewScaleListener = null;
	private PhotoViewAttacher.OnViewDoubleListener mOnViewDoubleListener = null;
	/**
	 * Bar toggle flag read and then flipped on each photo tap: when false at tap time the top and
	 * bottom bars are shown, when true they are hidden.
	 */
	private boolean mIsReader = false;

	// 底部显示
	private ProgressBar mProgressBar = null;
	private TextView mTVCount = null;
	private TextView mTVIndex = null;
	private CircleProgressBar mDownloadProgressBar = null;
	private RelativeLayout mRLDownloadContainer = null;
	private ImageView mIVDownloadImg = null;
	private TextView mTVDownloadText = null;
	// 是否在下载，0=未下载，1=下载中，2=暂停下载，3=完成下载
	private int mDownloadStatus = 0;

	private LinearLayout mLinearLayoutTop = null;
	private LinearLayout mLinearLayoutBottom = null;
	private LinearLayout mLinearLayoutProcess = null;
	private LinearLayout mLinearLayoutDone = null;
	private RelativeLayout mRelayCatalogContainer = null;
	private RelativeLayout mRelayCollectionContainer = null;
	private RelativeLayout mRelayShareContainer = null;
	private TextView mTVMagazineName = null;

	// 传递过来的模型
	private ClassContextItemModel mClassItemModel = null;
	private static final int mOffset = 1;
	/**
	 * Last zoom scale reported by the photo view through mOnViewScaleListener.
	 */
	private float mScale = 1.0f;
	/**
	 * Current page counted from 1; pager positions are mIndex - 1. onPageSelected keeps it current
	 * and onPause saves it per issue.
	 */
	private int mIndex = 1;
	private PopupWindow mPopupWindow = null;
	// 下载来源，0=在线阅读，1=已有下载记录
	private int mDownloadFrom = 0;

	private ImageView ivCollection = null;
	private TextView tvCollection = null;

	/**
	 * Kept so onDestroy can dismiss whichever prompt is still open; each new prompt replaces the
	 * reference.
	 */
	private CheckLoginDialog mCheckLoginDialog = null;
	private CheckUserRoleDialog mCheckUserRoleDialog = null;

	private RaldavanSocial mRaldavanSocial = null;
	/**
	 * Catalog entries from the server, sorted by page in onHttpCatalogCallback; empty until that
	 * callback succeeds, so until then share text falls back to the app name.
	 */
	private List<CatalogItemModel> mListCatalog = new ArrayList<CatalogItemModel>();
	// 是否已经滑动过
	private boolean mPager = false;
	/**
	 * Guards the first-page toast so it shows once per stay on page 1; onPageSelected clears it
	 * when page 1 is selected again.
	 */
	private boolean mPagerSelected = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Debug.print(TAG + ",[ReaderMainActivity]");

		setContentView(R.layout.activity_reader);
		// initViews must run after setContentView because it looks up the layout's views, and it
		// ends by calling initDatas, so all loading starts here.
		initViews();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.item_reader_op_back_container:
				Debug.print(TAG + ",View OnClick");
				finish();
				break;
			case R.id.item_reader_bottom_share_container:
				if (mRaldavanSocial == null) {
					mRaldavanSocial = new RaldavanSocial(this);
				}
				// Link and text are both built for the current page mIndex, so what is shared
				// follows where the reader is.
				String shareUrl = initShareURL(mIndex);
				String strContext = getCatalogContext(mIndex);
				mRaldavanSocial.openShare(getString(R.string.app_name), strContext, shareUrl, R.drawable.logo, false);
				break;
			case R.id.item_reader_bottom_collection_container: // 收藏
				doCollection();
				break;
			case R.id.item_reader_bottom_catalog_container: // 目录
				goCatalogActivity();
				break;
			case R.id.item_reader_botom_opop_container:
				onClickDownload();
				break;
			default:
				break;
		}
	}

	/**
	 * Returns the title of the last catalog entry whose page, shifted by the issue's start offset,
	 * is at or before pager; the loop never breaks and the list is sorted ascending, so that is
	 * the section holding the page. Example: start 2, entries (page 0, A) and (page 3, B), pager
	 * 4: 0 + 2 <= 4 picks A, 3 + 2 = 5 > 4 skips B, so A is returned.
	 */
	private String getCatalogContext(int pager) {
		String strContext = getString(R.string.app_name);
		if (mListCatalog == null || mListCatalog.size() == 0) {
			return strContext;
		}
		CatalogItemModel cim;
		for (int i = 0; i < mListCatalog.size(); i++) {
			cim = mListCatalog.get(i);
			if (cim.page + mClassItemModel.start <= pager) {
				strContext = cim.title;
			}
		}
		return strContext;
	}

	/**
	 * 分享
	 */
	private String initShareURL(int index) {
		String url = FusionField.getShare_server();
		// Each replace below swaps every occurrence of one placeholder; the last one, pagehashN,
		// receives a comma-joined list of page hashes starting at index.
		String shareUrl = "{shareserver}?p1={magazineid}&p2={issueid}&p3={pageN}&p4={userid}&p5={deviceid}&d={pagehashN}";
		shareUrl = shareUrl.replace("{shareserver}", url);
		shareUrl = shareUrl.replace("{magazineid}", String.valueOf(AppHelper.getAppTypeId()));
		shareUrl = shareUrl.replace("{issueid}", String.valueOf(mClassItemModel.issueid));
		shareUrl = shareUrl.replace("{pageN}", mClassItemModel.path);
		shareUrl = shareUrl.replace("{userid}", String.valueOf(FusionField.getUserID()));
		shareUrl = shareUrl.replace("{deviceid}", String.valueOf(FusionField.getDeviceId()));
		StringBuilder pagerlist = new StringBuilder();
		String strChallengcode = FusionField.getChallengcode();
		String strHash;
		// j caps the hashed pages at the share page limit and at the pages left in the issue
		// counting index itself. Example: index 5, limit 3, count 6: j = min(3, 6 + 1 - 5) = 2, so
		// pages 5 and 6 are hashed and joined with one comma.
		for (
				int i = index, j = Math.min(FusionField.getShare_page(), mClassItemModel.count + 1 - index); i < index + j; i++
				) {
			strHash = FusionField.gReshash.filehash(String.valueOf(mClassItemModel.issueid), String.valueOf(mClassItemModel.magazineid), i, strChallengcode);
			pagerlist.append(strHash);
			// No comma is added after the last hash, at i = index + j - 1.
			if (i != index + j - 1) {
				pagerlist.append(",");
			}
		}
		return shareUrl.replace("{pagehashN}", pagerlist.toString());
	}

	/**
	 * Moves the download state on by one click: 0 starts after login and role checks, 1 pauses, 2
	 * resumes. State 3 has no branch; both places that set it also hide this button.
	 */
	private void onClickDownload() {
		Debug.print(TAG + " ,点击下载");
		if (mDownloadStatus == 0) {
			// 未下载
			if (!FusionField.getIsLogined()) {
				mCheckLoginDialog = new CheckLoginDialog(this);
				mCheckLoginDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				mCheckLoginDialog.show();
				LogUtil.record(9, "read_login", "");
				MobclickAgent.onEvent(this, "read_login");
			} else {
				// The first eight characters of the server time are parsed as an integer and
				// compared with the role end value; the role counts as active when the end value
				// is at least that number. A shorter string throws StringIndexOutOfBoundsException
				// and non-digits throw NumberFormatException.
				String datetime = FusionField.getServerTime().substring(0, 8);
				int dt = Integer.valueOf(datetime);

				if (FusionField.getUserRoleEndtate() >= dt) {
					// reInitURLs runs first so mListDownloads holds every page, as the role is
					// active, before doClickDownload hands the list to the download manager.
					reInitURLs(getString(R.string.reader_payinfo_download));
					doClickDownload();
				} else {
					mCheckUserRoleDialog = new CheckUserRoleDialog(this, R.style.Translucent_NoTitle, getString(R.string.reader_payinfo_download));
					mCheckUserRoleDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					mCheckUserRoleDialog.show();
				}
			}
			// The start event is logged on every state-0 click, including clicks that only open a
			// login or purchase dialog.
			LogUtil.record(9, "read_downloadstart", mClassItemModel.issueid + ";" + NetUtil.getNetworkState(this));
			MobclickAgent.onEvent(this, "read_downloadstart");
			return;
		} else if (mDownloadStatus == 1) {
			// 设置成暂停
			boolean isDownloading = RaldavanDownLoadManager.getInstance().isDownloading(mClassItemModel.issueid);
			if (isDownloading) {
				RaldavanDownLoadManager.getInstance().suspend(mClassItemModel.issueid);
				mDownloadStatus = 2;
				mTVDownloadText.setText(getString(R.string.reader_download_resume));
				mIVDownloadImg.setBackgroundResource(R.drawable.btn_download_stop);
				LogUtil.record(9, "read_downloadstop", mClassItemModel.issueid + ";" + NetUtil.getNetworkState(this));
				MobclickAgent.onEvent(this, "read_downloadstop");
			}
		} else if (mDownloadStatus == 2) {
			// 暂停恢复
			boolean isSuspend = RaldavanDownLoadManager.getInstance().isSuspend(mClassItemModel.issueid);
			if (isSuspend) {
				RaldavanDownLoadManager.getInstance().resume(mClassItemModel.issueid);
				LogUtil.record(9, "read_downloadresume", mClassItemModel.issueid + ";" + NetUtil.getNetworkState(this));
				MobclickAgent.onEvent(this, "read_downloadresume");
			} else {
				FusionField.gMapDownloadIssue.put(mClassItemModel.issueid, mClassItemModel.issueid);
				RaldavanDownLoadManager.getInstance().downloadImage(mListDownloads, mClassItemModel);
			}
			// Both resume paths end in state 1, so the next click pauses.
			mDownloadStatus = 1;
			mTVDownloadText.setText(getString(R.string.reader_download_ing));
			mIVDownloadImg.setBackgroundResource(R.drawable.btn_download_resume);
		}
	}

	/**
	 * Starts the full-issue download unless the network check fails. The issue id goes into
	 * FusionField.gMapDownloadIssue before downloadImage, and onDownloadCallback removes it again
	 * on status -1.
	 */
	private void doClickDownload() {
		int downflag = PreferenceUtils.getInt("donwloadflag", 0);
		downflag = 1;
		if (downflag == 0) {
			// 达到下载上限
			String strReaderLimit = getResources().getString(R.string.reader_right_tip);
			MyToast.makeText(this, strReaderLimit, Toast.LENGTH_SHORT).show();
		} else {
			// showWIFIToast returns false only for online reading with no connection; a connection
			// other than WIFI gets a warning but the download still starts.
			if (!showWIFIToast()) {
				return;
			}
			// Hides the finished marker while a new download runs; onDownloadCallback shows it
			// again at 100.
			mLinearLayoutDone.setVisibility(View.GONE);
			FusionField.gMapDownloadIssue.put(mClassItemModel.issueid, mClassItemModel.issueid);
			RaldavanDownLoadManager.getInstance().downloadImage(mListDownloads, mClassItemModel);
		}
	}

	/**
	 * 收藏处理
	 */
	private void doCollection() {
		Debug.print(TAG + ",[doCollection]");
		// The in-memory flag, not a fresh query, picks the branch. If the collection query has not
		// answered yet the flag is false and the add path runs.
		if (mIsCollected) {
			// 取消收藏
			RaldavanDPCollectionUtil.getInstance().DBDeleteCollectionContext(mClassItemModel.issueid);
			MyToast.makeText(RaldavanKindReaderMainActivity.this, getString(R.string.collected_reset_success), Toast.LENGTH_SHORT).show();
			tvCollection.setText(getString(R.string.collect));
			ivCollection.setBackgroundResource(R.drawable.btn_collection_pressed);
			mIsCollected = false;
		} else {
			// The database call takes a response model, so the single issue is wrapped in a
			// one-element list.
			ClassContextResponeModel modelList = new ClassContextResponeModel();
			modelList.data = new ArrayList<ClassContextItemModel>();
			modelList.data.add(mClassItemModel);
			// Follows the same delete-then-insert pattern as the recent-reading record in
			// initDatas, keyed by issue id.
			RaldavanDPCollectionUtil.getInstance().DBDeleteCollectionContext(mClassItemModel.issueid);
			RaldavanDPCollectionUtil.getInstance().DBInsertCollectionContext(modelList, String.valueOf(mClassItemModel.issueid));
			MyToast.makeText(RaldavanKindReaderMainActivity.this, getString(R.string.collect_success), Toast.LENGTH_SHORT).show();
			tvCollection.setText(getString(R.string.collected));
			ivCollection.setBackgroundResource(R.drawable.btn_collectioned);
			mIsCollected = true;
			LogUtil.record(9, "read_addfavor", String.valueOf(mClassItemModel.issueid));
			MobclickAgent.onEvent(this, "read_addfavor");
		}
	}

	/**
	 * 清理下载的文件大小
	 *
	 * @param issueid
	 */
	protected void doChearDownload(final int issueid) {
		Debug.print(TAG + ",doChearDownload");
		// Deletes the issue's folder under the download manager's storage directory on a new
		// thread so file removal stays off the UI thread; nothing reports when it finishes.
		new Thread(new ClearDownloadSizeRunnable(issueid)).start();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key opens the catalog and still passes the event on to the base class.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			goCatalogActivity();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 进入目录
	 */
	private void goCatalogActivity() {
		// The whole issue model travels under classitem; the answer returns through
		// onActivityResult with STARTACTIVITY_CATALOG.
		Intent intent = new Intent(getApplicationContext(), RaldavanKindCatalogActivity.class);
		intent.putExtra("classitem", mClassItemModel);
		startActivityForResult(intent, STARTACTIVITY_CATALOG);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	@Override
	public void initViews() {
		Debug.print(TAG + ",[initViews]");
		mIsReader = false;
		// Registered on the shared HTTP and download singletons before initDatas starts requests
		// that answer through them; onDestroy removes both.
		RaldavanHttpUtil.getInstance().setHttpCatalogCallback(this);
		RaldavanDownLoadManager.getInstance().setIDownloadCallback(this);

		mLinearLayoutBottom = (LinearLayout) findViewById(R.id.reader_bottom_container);
		mLinearLayoutProcess = (LinearLayout) findViewById(R.id.reader_item_process_container);
		mLinearLayoutTop = (LinearLayout) findViewById(R.id.reader_top_container);
		mTVMagazineName = (TextView) mLinearLayoutTop.findViewById(R.id.item_reader_top_name);
		// 底部
		mProgressBar = (ProgressBar) mLinearLayoutProcess.findViewById(R.id.reader_pager_index);
		mTVCount = (TextView) mLinearLayoutProcess.findViewById(R.id.reader_count);
		mTVIndex = (TextView) mLinearLayoutProcess.findViewById(R.id.reader_index);

		// 下载处理
		mRLDownloadContainer = (RelativeLayout) findViewById(R.id.item_reader_botom_opop_container);
		mRLDownloadContainer.setOnClickListener(this);
		mDownloadProgressBar = (CircleProgressBar) findViewById(R.id.item_reader_bottom_download_progress);
		mDownloadProgressBar.setVisibility(View.GONE);
		mIVDownloadImg = (ImageView) findViewById(R.id.item_reader_bottom_download_img);
		mTVDownloadText = (TextView) findViewById(R.id.item_reader_bottom_download_text);

		// 目录
		mRelayCatalogContainer = (RelativeLayout) mLinearLayoutBottom.findViewById(R.id.item_reader_bottom_catalog_container);
		mRelayCatalogContainer.setOnClickListener(this);
		// 分享
		mRelayShareContainer = (RelativeLayout) mLinearLayoutBottom.findViewById(R.id.item_reader_bottom_share_container);
		mRelayShareContainer.setOnClickListener(this);

		// The share entry is shown only when the decrypted share config equals yes; any other
		// value hides it.
		if (EncryptionUtils.decrypt(AppHelper.getShareConfig()).equals("yes")) {
			mRelayShareContainer.setVisibility(View.VISIBLE);
		} else {
			mRelayShareContainer.setVisibility(View.GONE);
		}

		// 下载完成
		mLinearLayoutDone = (LinearLayout) mLinearLayoutBottom.findViewById(R.id.item_reader_botom_opdone_container);
		// 收藏
		mRelayCollectionContainer = (RelativeLayout) mLinearLayoutBottom.findViewById(R.id.item_reader_bottom_collection_container);

		ivCollection = (ImageView) mLinearLayoutBottom.findViewById(R.id.item_reader_bottom_collection_img);

		tvCollection = (TextView) mLinearLayoutBottom.findViewById(R.id.item_reader_bottom_collection);

		mRelayCollectionContainer.setOnClickListener(this);

		// onPagerTouch reads mIsReader before it is flipped, so with the initial false the first
		// tap shows the bars and the next one hides them.
		mOnPhotoTapListener = new PhotoViewAttacher.OnPhotoTapListener() {

			@Override
			public void onPhotoTap(View view, float x, float y) {
				Debug.print(TAG + ",[mOnViewTapListener],mIsReader=" + mIsReader);
				setFullScreen(mIsReader);
				onPagerTouch();
				mIsReader = !mIsReader;
			}
		};

		mOnViewScaleListener = new PhotoViewAttacher.OnViewScaleListener() {

			@Override
			public void onViewScale(float scale) {
				mScale = scale;
			}
		};

		// A double tap switches to the landscape reader with the same issue and page and closes
		// this one.
		mOnViewDoubleListener = new PhotoViewAttacher.OnViewDoubleListener() {

			@Override
			public void OnViewDouble() {
				goReaderMainLandscapeActivity();
				RaldavanKindReaderMainActivity.this.finish();
			}
		};
		mLinearLayoutTop.findViewById(R.id.item_reader_op_back_container).setOnClickListener(this);

		// The page change listener drives mIndex, the progress bar and the paywall checks in
		// onPageScrollStateChanged.
		mDirectionalViewPager = (DirectionalViewPager) findViewById(R.id.reader_pager);
		mDirectionalViewPager.setOrientation(DirectionalViewPager.HORIZONTAL);
		mDirectionalViewPager.setOnPageChangeListener(this);

		// initDatas uses the pager and every view found above, so it has to stay last.
		initDatas();
	}

	/**
	 * 网络状态提示
	 */
	private boolean showWIFIToast() {
		// Only online reading, mDownloadFrom 0, is checked; a downloaded issue returns true
		// silently. Connected but not on WIFI warns and returns true; not connected warns and
		// returns false.
		boolean bflag = true;
		if (mDownloadFrom == 0) {
			if (!AppHelper.checkWIFI() && FusionField.isNetworkConnect) {
				String strWIFI = getResources().getString(R.string.reader_wifi_tip);
				MyToast.makeText(RaldavanKindReaderMainActivity.this, strWIFI, Toast.LENGTH_SHORT).show();
				bflag = true;
			} else if (!FusionField.isNetworkConnect) {
				String strWIFI = getResources().getString(R.string.reader_net_tip);
				MyToast.makeText(RaldavanKindReaderMainActivity.this, strWIFI, Toast.LENGTH_SHORT).show();
				bflag = false;
			}
		}
		return bflag;
	}

	/**
	 * 初始化进度条
	 */
	private void initProcess() {
		// Shows mIndex against the issue's full count, even when fewer pages have URLs.
		mProgressBar.setProgress(mIndex);
		mTVIndex.setText(String.valueOf(mIndex));
		mTVCount.setText("/" + String.valueOf(mClassItemModel.count));
		mProgressBar.setMax(mClassItemModel.count);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// 设置阅读到最后
		FusionField.gMapIndexPager.put(mClassItemModel.issueid, mIndex);
		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(this);
		LogUtil.record(9, "Out", "");
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(TAG);
		MobclickAgent.onResume(this);
		LogUtil.record(9, "In", "");
		LogUtil.record(9, "read_open", mClassItemModel.issueid + ";" + NetUtil.getNetworkState(this));
		MobclickAgent.onEvent(this, "read_open");
	}

	private void initIndex() {
		// With no saved entry for the issue, reading starts at page 1.
		Integer savedIndex = FusionField.gMapIndexPager.get(mClassItemModel.issueid);
		if (savedIndex == null) {
			mIndex = 1;
		} else {
			mIndex = savedIndex;
		}
		Debug.print(TAG + " 收到index=" + mIndex);
		// During initDatas this runs before any adapter exists; InitURLs sets the same item again
		// once the adapter is attached.
		mDirectionalViewPager.setCurrentItem(mIndex - 1, true);
	}

	@Override
	public void initDatas() {
		mClassItemModel = null;
		// from is 0 for online reading and 1 when the issue has a download record;
		// onQueryDownloadFlag may later switch it to 1.
		mDownloadFrom = getIntent().getIntExtra("from", 0);
		mClassItemModel = (ClassContextItemModel) getIntent().getParcelableExtra("classitem");
		// 数据库插入此图
		ClassContextResponeModel modelList = new ClassContextResponeModel();
		modelList.data = new ArrayList<ClassContextItemModel>();
		modelList.data.add(mClassItemModel);
		// 删除后插入
		RaldavanDPRecentReaderUtil.getInstance().DBDeleteReadRecordContext(String.valueOf(mClassItemModel.issueid));
		RaldavanDPRecentReaderUtil.getInstance().DBInsertReadRecordContext(modelList, String.valueOf(mClassItemModel.issueid));
		// 查看是否收藏
		RaldavanDPCollectionUtil.getInstance().setIDBCollectionQueryCallback(this);
		RaldavanDPCollectionUtil.getInstance().DBQueryCollectionContext(mClassItemModel.issueid);
		// 查询下载标志
		RaldavanDPDownloadUtil.getInstance().setIDBDownloadFlagQueryCallback(this);
		RaldavanDPDownloadUtil.getInstance().DBQueryDownloadContext(mClassItemModel.issueid);
		// 获取目录
		RaldavanHttpUtil.getInstance().doGetCatalogFromServer(mClassItemModel.magazineid, mClassItemModel.issueid);

		// initIndex must come before InitURLs, because InitURLs positions the newly attached pager
		// at mIndex.
		initIndex();
		mTVMagazineName.setText(mClassItemModel.magazinename);
		InitURLs();
		showWIFIToast();
	}

	/**
	 * 获取请求的URL
	 */
	private void InitURLs() {
		// With zero pages a single empty URL is appended so the pager gets one blank page; this
		// branch does not clear the lists.
		if (mClassItemModel.count == 0) {
			// 没有页面
			mListURLs.add("");
		} else {
			mListURLs.clear();
			mListURLSmalls.clear();
			mListDownloads.clear();
			String strChallengcode = FusionField.getChallengcode();
			int pagersize;
			// Online reading builds only toll pages when toll is non-zero, widened to the full
			// count for a logged-in user with an active role; a downloaded issue always gets every
			// page. Example: count 80, toll 10, not logged in gives 10 URLs, logged in with an
			// active role gives 80.
			if (mDownloadFrom == 0) {
				if (mClassItemModel.toll == 0) {
					pagersize = mClassItemModel.count;
				} else {
					pagersize = mClassItemModel.toll;
				}
				if (FusionField.getIsLogined()) {
					String datetime = FusionField.getServerTime().substring(0, 8);
					int dt = Integer.valueOf(datetime);
					if (FusionField.getUserRoleEndtate() >= dt) {
						pagersize = mClassItemModel.count;
					}
				}
			} else {
				pagersize = mClassItemModel.count;
			}
			// Pages are hashed counting from 1, so list entry k belongs to page k+1. Each URL is
			// the page server plus path / magazineid / magazineid-issueid / hash with a _big or
			// _small suffix, and the download list reuses the big form.
			for (int i = 1; i < pagersize + 1; i++) {
				String strHash = FusionField.gReshash.filehash(String.valueOf(mClassItemModel.issueid), String.valueOf(mClassItemModel.magazineid), i, strChallengcode);
				String url = FusionField.getpage_server();
				String urlpage = url + mClassItemModel.path + "/" + mClassItemModel.magazineid + "/" + mClassItemModel.magazineid + "-" + mClassItemModel.issueid + "/" + strHash + "_big.mg";
				mListURLs.add(urlpage);
				String urlsmall = url + mClassItemModel.path + "/" + mClassItemModel.magazineid + "/" + mClassItemModel.magazineid + "-" + mClassItemModel.issueid + "/" + strHash + "_small.mg";
				mListURLSmalls.add(urlsmall);
				String urldown = url + mClassItemModel.path + "/" + mClassItemModel.magazineid + "/" + mClassItemModel.magazineid + "-" + mClassItemModel.issueid + "/" + strHash + "_big.mg";
				mListDownloads.add(urldown);
			}
		}

		// A new adapter is built on every call over the same list objects, then the pager is moved
		// to mIndex and the progress bar refreshed.
		if (mReaderPagerAdapter != null) {
			mReaderPagerAdapter = null;
		}

		mReaderPagerAdapter = new RaldavanKindReaderPagerAdapter(mListURLs, mListURLSmalls, mOnPhotoTapListener, mOnViewScaleListener, mOnViewDoubleListener, mClassItemModel.issueid);
		mDirectionalViewPager.setAdapter(mReaderPagerAdapter);
		mDirectionalViewPager.setCurrentItem(mIndex - 1, true);
		initProcess();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Debug.print(TAG + " onActivityResult");
		// Only a successful catalog return is handled, and the page is re-read from gMapIndexPager
		// rather than from the result Intent.
		if (requestCode == STARTACTIVITY_CATALOG && resultCode == RESULT_OK) {
			initIndex();
		}
	}

	/**
	 * Shows both bars when mIsReader is false and hides them when true; the tap listener flips the
	 * flag afterwards.
	 */
	protected void onPagerTouch() {
		Debug.print(TAG + ",[onPagerTouch]");
		if (!mIsReader) {
			mLinearLayoutBottom.setVisibility(View.VISIBLE);
			mLinearLayoutTop.setVisibility(View.VISIBLE);
		} else {
			mLinearLayoutBottom.setVisibility(View.GONE);
			mLinearLayoutTop.setVisibility(View.GONE);
		}
	}

	private void setFullScreen(boolean enable) {
	}

	@Override
	public void finish() {
		super.finish();
		// The exit animation is set after super.finish, so every call to finish in this activity,
		// including the back button and the landscape switch, uses it.
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Debug.print(TAG + ",[onDestroy],mIsReader=" + mIsReader);
		// Detaches from the shared HTTP and download singletons so they stop calling into this
		// instance, then dismisses any open popup or dialog.
		RaldavanHttpUtil.getInstance().removeCallbacks(this);
		RaldavanDownLoadManager.getInstance().removeIDownloadCallback(this);
		if (mPopupWindow != null) {
			mPopupWindow.dismiss();
			mPopupWindow = null;
		}

		if (mCheckLoginDialog != null) {
			mCheckLoginDialog.dismiss();
			mCheckLoginDialog = null;
		}
		if (mCheckUserRoleDialog != null) {
			mCheckUserRoleDialog.dismiss();
			mCheckUserRoleDialog = null;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// reMasureView runs before the base handler and reads the orientation the system has
		// already put in the resources' configuration.
		reMasureView();
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * 重新设置界面
	 */
	private void reMasureView() {
		// In landscape the reader switches to the landscape activity only when the landscape
		// reader flag is set; otherwise this activity stays. The portrait branch only logs screen
		// height minus status bar height.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (FusionField.getReaderLandFlag()) {
				goReaderMainLandscapeActivity();
				finish();
			}
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			// 竖屏
			int offset = AppHelper.getmScreenHeight() - AppHelper.getmStatusHeight();
			Debug.print("======竖屏=====offset = " + offset);
		}
	}

	/**
	 * 进入横屏阅读
	 */
	private void goReaderMainLandscapeActivity() {
		Intent intent = new Intent(getApplicationContext(), RaldavanKindReaderMainLandscapeActivity.class);
		intent.putExtra("classitem", mClassItemModel);
		// count is the number of page URLs built so far, which can be the toll count rather than
		// the issue total; index is the page counted from 1.
		intent.putExtra("count", mListURLs.size());
		intent.putExtra("index", mIndex);
		startActivity(intent);
	}

	/**
	 * Runs the end-of-drag checks when scrolling settles. The first-page and last-page toasts need
	 * mPager false, meaning a drag against an edge, while the paywall branch does not. Example:
	 * online, toll 10, a swipe to page 10 selects it (mPager true, mIndex 10), so at idle the
	 * first two branches are skipped and the third shows the login dialog or calls reInitURLs.
	 */
	@Override
	public void onPageScrollStateChanged(int state) {

		// state == 0: 滑动停止
		if (!mPager && mIndex == 1 && state == ViewPager.SCROLL_STATE_IDLE && !mPagerSelected) {
			// 第一页
			AppHelper.showToastCenter(getResources().getString(R.string.reader_first_tip));
			mPagerSelected = true;
		} else if (!mPager && mIndex == mClassItemModel.count && state == ViewPager.SCROLL_STATE_IDLE) {
			AppHelper.showToastCenter(getResources().getString(R.string.reader_end_tip));
		} else if (mIndex >= mClassItemModel.toll && state == ViewPager.SCROLL_STATE_IDLE && mDownloadFrom == 0 && mClassItemModel.toll != 0) {
			if (mIndex >= mClassItemModel.toll) {
				if (!FusionField.getIsLogined()) {
					// 请求登录
					mCheckLoginDialog = new CheckLoginDialog(this, R.style.Translucent_NoTitle);
					mCheckLoginDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					mCheckLoginDialog.show();
				} else {
					// 请求VIP
					reInitURLs(getString(R.string.reader_payinfo_context));
				}
			}
		}
		// Cleared after every state change so the next edge toast depends only on the next
		// selection.
		mPager = false;
	}

	/**
	 * 重构URL
	 */
	private void reInitURLs(String title) {
		// Same server-time comparison as onClickDownload: an expired role shows the purchase
		// dialog with title as its notice text, an active one rebuilds the lists.
		String datetime = FusionField.getServerTime().substring(0, 8);
		int dt = Integer.valueOf(datetime);

		if (FusionField.getUserRoleEndtate() < dt) {
			mCheckUserRoleDialog = new CheckUserRoleDialog(this, R.style.Translucent_NoTitle, title);
			mCheckUserRoleDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mCheckUserRoleDialog.show();
			LogUtil.record(9, "read_buy", "");
		} else {
			// 重新初始化URL
			mListURLs.clear();
			mListURLSmalls.clear();
			mListDownloads.clear();
			String strChallengcode = FusionField.getChallengcode();
			int pagersize;
			if (mClassItemModel.toll == 0) {
				pagersize = mClassItemModel.count;
			} else {
				pagersize = mClassItemModel.toll;
			}
			if (FusionField.getUserRoleEndtate() >= dt) {
				pagersize = mClassItemModel.count;
			}
			for (int i = 1; i < pagersize + 1; i++) {
				String strHash = FusionField.gReshash.filehash(String.valueOf(mClassItemModel.issueid), String.valueOf(mClassItemModel.magazineid), i, strChallengcode);
				String url = FusionField.getpage_server();
				String urlpage = url + mClassItemModel.path + "/" + mClassItemModel.magazineid + "/" + mClassItemModel.magazineid + "-" + mClassItemModel.issueid + "/" + strHash + "_big.mg";
				mListURLs.add(urlpage);
				String urlsmall = url + mClassItemModel.path + "/" + mClassItemModel.magazineid + "/" + mClassItemModel.magazineid + "-" + mClassItemModel.issueid + "/" + strHash + "_small.mg";
				mListURLSmalls.add(urlsmall);
				String urldown = url + mClassItemModel.path + "/" + mClassItemModel.magazineid + "/" + mClassItemModel.magazineid + "-" + mClassItemModel.issueid + "/" + strHash + "_big.mg";
				mListDownloads.add(urldown);
			}
			mReaderPagerAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int position) {
		Debug.print(TAG + ", onPageSelected,position=" + position);
		mPager = true;
		// position counts from 0, so mIndex = position + 1.
		mIndex = position + 1;
		initProcess();
		// Returning to page 1 re-arms the first-page toast.
		if (mIndex == 1) {
			mPagerSelected = false;
		} else {
			mPagerSelected = true;
		}
	}

	/**
	 * 登录提示框
	 */
	private class CheckLoginDialog extends Dialog {

		public CheckLoginDialog(Context context, int theme) {
			super(context, theme);
		}

		public CheckLoginDialog(Context context) {
			super(context);
		}

		/**
		 * Fills the shared item_dialog_defineself layout with login texts; touches outside do not
		 * close it. Confirm opens the login screen under STARTACTIVITY_LOGIN and closes, cancel
		 * logs an analytics event and closes.
		 */
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.item_dialog_defineself);
			setCanceledOnTouchOutside(false);
			Button btnConfirm = (Button) findViewById(R.id.clear_cache_dialog_confirm);
			Button btnCancel = (Button) findViewById(R.id.clear_cache_dialog_cancel);
			TextView tvNotice = (TextView) findViewById(R.id.clear_cache_dialog_notice);

			TextView title = (TextView) findViewById(R.id.clear_cache_dialog_title);
			title.setText(getString(R.string.reader_login_title));

			tvNotice.setText(getString(R.string.reader_login_context));
			btnConfirm.setText(getString(R.string.reader_login_ok));
			btnCancel.setText(getString(R.string.reader_login_cancle));

			btnConfirm.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Intent loginIntent = new Intent(RaldavanKindReaderMainActivity.this, RaldavanKindLoginActivity.class);
					startActivityForResult(loginIntent, STARTACTIVITY_LOGIN);
					overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					CheckLoginDialog.this.dismiss();
				}
			});
			btnCancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					LogUtil.record(9, "read_login_cancel", "");
					MobclickAgent.onEvent(RaldavanKindReaderMainActivity.this, "read_login_cancel");
					CheckLoginDialog.this.dismiss();
				}
			});
		}
	}

	/**
	 * 升级提示框
	 */
	private class CheckUserRoleDialog extends Dialog {
		/**
		 * Notice text for the dialog body; stays empty when the one-argument constructor is used.
		 */
		private String mStrTitile = "";

		public CheckUserRoleDialog(Context context, int theme, String title) {
			super(context, theme);
			mStrTitile = title;
		}

		public CheckUserRoleDialog(Context context) {
			super(context);
		}

		/**
		 * Same layout as CheckLoginDialog with a fixed payment title and mStrTitile as the notice;
		 * confirm opens the VIP store, cancel logs and closes.
		 */
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.item_dialog_defineself);
			setCanceledOnTouchOutside(false);
			Button btnConfirm = (Button) findViewById(R.id.clear_cache_dialog_confirm);
			Button btnCancel = (Button) findViewById(R.id.clear_cache_dialog_cancel);
			TextView tvNotice = (TextView) findViewById(R.id.clear_cache_dialog_notice);

			TextView title = (TextView) findViewById(R.id.clear_cache_dialog_title);
			title.setText(getString(R.string.reader_payinfo_title));

			tvNotice.setText(mStrTitile);
			btnConfirm.setText(getString(R.string.reader_login_ok));
			btnCancel.setText(getString(R.string.reader_login_cancle));

			btnConfirm.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					goVipStoreActivity();
					CheckUserRoleDialog.this.dismiss();
				}
			});
			btnCancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					LogUtil.record(9, "read_buy_cancel", "");
					MobclickAgent.onEvent(RaldavanKindReaderMainActivity.this, "read_buy_cancel");
					CheckUserRoleDialog.this.dismiss();
				}
			});
		}
	}

	private void goVipStoreActivity() {
		Debug.print("LeftSlidingMenuFragment,[goVipStoreActivity],进入VIP商场");
		// The store is opened with vipfrom 1 and no result is awaited, so coming back does not
		// rebuild page URLs here.
		Intent intent = new Intent(this, MagookkindVipStoreActivity.class);
		intent.putExtra("vipfrom", 1);
		startActivity(intent);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	/**
	 * Holds the issue id for the background folder delete started by doChearDownload.
	 */
	private class ClearDownloadSizeRunnable implements Runnable {
		private int mIssueid;

		public ClearDownloadSizeRunnable(int issueid) {
			mIssueid = issueid;
		}

		@Override
		public void run() {
			// The folder path is the storage directory, a slash and the issue id.
			DataCleanManager.deleteFolderFile(RaldavanDownLoadManager.getStorageDirectory() + "/" + mIssueid, false);
		}
	}

	@Override
	public void onHttpCatalogCallback(int errorcode, CatalogModel item) {
		Debug.print(TAG + " , errorcode=" + errorcode);
		// Only an HTTP 200 with data replaces the catalog; any other answer keeps the previous
		// list, which starts empty.
		if (errorcode == HttpURLConnection.HTTP_OK && item != null && item.data != null) {
			mListCatalog = item.data;
			// Sorting ascending by page is what lets getCatalogContext take the last matching
			// entry as the current section; the comparator returns the page difference, negative
			// when o1 comes first.
			Collections.sort(mListCatalog, new Comparator() {
				@Override
				public int compare(Object o1, Object o2) {
					CatalogItemModel i1 = (CatalogItemModel) o1;
					CatalogItemModel i2 = (CatalogItemModel) o2;
					return i1.page - i2.page;
				}
			});
		}
	}

	@Override
	public void onDownloadCallback(int status, int pre, int issueid) {
		Debug.print(TAG + " , imageLoaded issueid=" + issueid + ",pre=" + pre);
		// The download manager is shared, so callbacks for other issues are ignored.
		if (issueid == mClassItemModel.issueid) {
			// Status -1 drops the issue from gMapDownloadIssue and stops its thread; the button
			// keeps its current state.
			if (status == -1) {
				FusionField.gMapDownloadIssue.remove(Integer.valueOf(mClassItemModel.issueid));
				RaldavanDownLoadManager.getInstance().exitThread(mClassItemModel.issueid);
			} else {
				// pre is an int, so this holds once pre reaches 100 (100 - 100 = 0 < 0.0001) and
				// fails at 99 (1). Completion shows the finished marker and hides the button.
				if (100 - pre < 0.0001f) {
					mDownloadStatus = 3;
					// 完成下载
					mLinearLayoutDone.setVisibility(View.VISIBLE);
					mRLDownloadContainer.setVisibility(View.GONE);
				} else {
					// 下载中
					if (mDownloadStatus != 2) {
						mDownloadStatus = 1;
						mTVDownloadText.setText(getString(R.string.reader_download_ing));
						mIVDownloadImg.setBackgroundResource(R.drawable.btn_download_resume);
						mDownloadProgressBar.setVisibility(View.VISIBLE);
						mDownloadProgressBar.setProgress(pre);
					}
				}
			}
		}
	}

	@Override
	public void onCollectionQueryCallback(int error, boolean isExist) {
		Debug.print(TAG + " , onCollectionQueryCallback,isExist=" + isExist);
		// Sets the flag and the button face to match the stored record.
		mIsCollected = isExist;
		if (mIsCollected) {
			tvCollection.setText(getString(R.string.collected));
			ivCollection.setBackgroundResource(R.drawable.btn_collectioned);
		} else {
			// 未收藏
			tvCollection.setText(getString(R.string.collect));
			ivCollection.setBackgroundResource(R.drawable.btn_collection_pressed);
		}
	}

	@Override
	public void onDBDownloadFlagQueryCallback(int progress, boolean isExsit) {
		Debug.print(TAG + " onDBDownloadFlagQueryCallback,progress=" + progress + ",isExsit=" + isExsit);
		// The database result is passed to mHandler and views change only in onQueryDownloadFlag;
		// arg1 carries the progress and arg2 is 1 when a download record exists, 0 otherwise.
		Message msg = mHandler.obtainMessage(HANDLE_QUERY_DOWNLOAD_FLAG);
		msg.what = HANDLE_QUERY_DOWNLOAD_FLAG;
		msg.arg1 = progress;
		if (isExsit) {
			// 存在下载记录
			msg.arg2 = 1;
		} else {
			// 不存在下载记录
			msg.arg2 = 0;
		}
		mHandler.sendMessage(msg);
	}

	private static final int HANDLE_GETCATALOG = 1;
	private static final int HANDLE_QUERY_DOWNLOAD_FLAG = 2;
	/**
	 * Built with no Looper argument, so it is bound to the looper of the thread that creates the
	 * activity; only HANDLE_QUERY_DOWNLOAD_FLAG has a case.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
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
	 * 查询下载标志
	 *
	 * @param msg 信息
	 */
	private void onQueryDownloadFlag(Message msg) {
		// With no download record nothing changes. With one, reading switches to downloaded mode,
		// mDownloadFrom 1, which skips network checks and widens URL building for calls made after
		// this point; 100 means finished, otherwise the manager decides between running (1) and
		// paused (2).
		int status = msg.arg2;
		int pre = msg.arg1;
		if (status == 1) {
			// 处理
			mDownloadFrom = 1;
			// Only exactly 100 counts as finished here, while onDownloadCallback treats any value
			// from 100 up as finished.
			if (pre == 100) {
				mDownloadStatus = 3;
				mLinearLayoutDone.setVisibility(View.VISIBLE);
				mRLDownloadContainer.setVisibility(View.GONE);
			} else {
				Debug.print(TAG + " onQueryResult,pro <100 =" + pre);
				mLinearLayoutDone.setVisibility(View.GONE);

				mDownloadProgressBar.setProgress(pre);
				boolean isDownloading = RaldavanDownLoadManager.getInstance().isDownloading(mClassItemModel.issueid);
				if (isDownloading) {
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
