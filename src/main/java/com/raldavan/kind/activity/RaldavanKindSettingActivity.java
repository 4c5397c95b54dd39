/*
 * Settings screen that toggles the landscape-reading flag, checks for app updates through Umeng,
 * clears the image cache or downloaded data, and opens the feedback and about screens. Cache
 * sizing and both kinds of clearing run on background threads, which post their results to
 * mHandler; the handler updates the cache label and dismisses the shared progress dialog on the
 * main thread. The raw size from the counting thread is stored in dLastCacheSize, and that value
 * decides whether tapping clear cache opens a confirm dialog. Repeated taps on the title open a
 * separate dialog that wipes the download data.
 */
package com.raldavan.kind.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.raldavan.base.BaseActivity;
import com.raldavan.business.RaldavanDownLoadManager;
import com.raldavan.kind.config.AppHelper;
import com.raldavan.kind.config.FusionField;
import com.raldavan.kind.db.RaldavanDPDownloadUtil;
import com.raldavan.kind84_15.R;
import com.raldavan.util.DataCleanManager;
import com.raldavan.util.Debug;
import com.raldavan.util.LogUtil;
import com.raldavan.widget.MyToast;
import com.raldavan.widget.ProgressDialog;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;
import com.umeng.message.PushAgent;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.io.File;

/**
 * 设置
 */
public class RaldavanKindSettingActivity extends BaseActivity implements View.OnClickListener
{

	private static final String TAG = RaldavanKindSettingActivity.class.getName();

	/**
	 * Message codes handled by mHandler; the cache-size, cache-clear and download-clear runnables
	 * post codes 2, 1 and 3.
	 */
	private static final int HANDLE_CLEARCACHE = 1;

	private static final int HANDLE_COUNTCACHE = 2;

	private static final int HANDLE_CLEARDOWNLOAD = 3;

	private static final int HANDLE_COUNTDOWNLOAD = 4;

	/**
	 * Formatted size from the last count, reused in the success toast after clearing so the toast
	 * shows how much was removed.
	 */
	private String lastCacheSize = null;

	/**
	 * Written by the counting thread and read by onClick; it stays 0 until the count finishes, so
	 * an early tap gets the nothing-to-clear toast instead of the dialog.
	 */
	private double dLastCacheSize = 0.0d;

	private RelativeLayout mRelativeLayoutFeedback = null;

	private RelativeLayout mRelativeLayoutAbout = null;

	private RelativeLayout mRelativeLayoutCheckUpdate = null;

	private RelativeLayout mRelativeLayoutClearCache = null;

	private RelativeLayout mRelayPushSwitch = null;
	private TextView mTVCache = null;

	private ImageView mIVUpdateFlag = null;

	/**
	 * One dialog shared by update check, cache clearing and download clearing; each creates it
	 * lazily if null, and the update callback nulls it so the next use recreates it.
	 */
	private ProgressDialog mProgressDialog = null;

	private PushAgent mPushAgent;

	private FeedbackAgent mFeedbackAgent;

	private boolean isPush = false;

	private ImageView mIVReaderLand = null;

	/**
	 * Mirrors FusionField's reader-landscape flag; loaded in initViews and flipped in
	 * onReaderLand.
	 */
	private boolean mReaderLandFlag = false;

	/**
	 * The no-argument Handler binds to the looper of the constructing thread, the main thread, so
	 * the runnables can touch views only through these messages.
	 */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(android.os.Message msg)
		{
			switch (msg.what)
			{
				case HANDLE_CLEARCACHE:
					// Zeroing the size makes the next clear-cache tap show the nothing-to-clear
					// toast without recounting; the label goes back to its default text.
					dLastCacheSize = 0.00d;
					if(mProgressDialog != null)
						mProgressDialog.dismiss();
					mTVCache.setText(getString(R.string.settings_cache_size));
					MyToast.makeText(RaldavanKindSettingActivity.this,
							Html.fromHtml(String.format(getResources().getString(R.string.clear_cache_success), lastCacheSize)),
							Toast.LENGTH_SHORT).show();
					break;
				case HANDLE_COUNTCACHE:
					// Keeps the formatted size so HANDLE_CLEARCACHE can put it in its success
					// toast later.
					lastCacheSize = (String)msg.obj;
					mTVCache.setText(lastCacheSize);
					if(mProgressDialog != null)
						mProgressDialog.dismiss();
					break;
				// Only dismisses the dialog; the cache label and dLastCacheSize are left as they
				// were.
				case HANDLE_CLEARDOWNLOAD:
					if(mProgressDialog != null)
						mProgressDialog.dismiss();
					break;
				case HANDLE_COUNTDOWNLOAD:
					break;
				default:
					break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);

		// 初始化推送通知
		mPushAgent = PushAgent.getInstance(this);
		mFeedbackAgent = new FeedbackAgent(this);
		mFeedbackAgent.sync();
		initViews();
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.setting_readerland_switch:
				onReaderLand();
				break;
			case R.id.setting_clear_cache_container:
				// Size 0 covers both an empty cache and a count that has not finished yet.
				if(dLastCacheSize > 0)
				{
					showClearDialog(this);
				}
				else
				{
					//缓存大小为0，不弹框
					MyToast.makeText(this, getResources().getString(R.string.clear_cache_null), Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.setting_check_update_container:
				doCheckUpdate();
				break;
			case R.id.setting_feedback_container: // 意见与反馈
				goFeedBackActivity();
				break;
			case R.id.setting_about_container:
				goAboutActivity();
				break;
			case R.id.base_btn_back:
				finish();
				break;
				// mTipCount counts title taps: taps one to five raise it from 0 to 5, and the
				// sixth tap finds 5, resets it to 0 and opens the download-clear dialog.
				case R.id.base_tv_title:
					if (mTipCount==5) {
						mTipCount=0;
						showDownDialog(this);
					}else {
						mTipCount+=1;
					}
					break;
			default:
				break;
		}
	}

	/**
	 * 检查更新
	 */
	private void doCheckUpdate()
	{
		if(mProgressDialog == null)
		{
			// Created with a loading message that the next line replaces at once.
			mProgressDialog = ProgressDialog.createDialog(this).setMessage(getString(R.string.loading));
		}
		mProgressDialog.setMessage(getString(R.string.update_message));
		mProgressDialog.show();
		// Auto popup is turned off so the listener decides what to show; the listener must be set
		// before update(this) starts the request.
		UmengUpdateAgent.setUpdateAutoPopup(false);
		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener()
		{
			@Override
			public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo)
			{
				// Dismisses and drops the dialog before acting on any status, so the spinner also
				// closes for status codes not listed below.
				if(mProgressDialog != null)
				{
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				// Status 0 reveals the update flag and shows Umeng's update dialog; 1, 2 and 3
				// only show a toast; any other value does nothing more.
				switch (updateStatus)
				{
					case 0: // has update
						mIVUpdateFlag.setVisibility(View.VISIBLE);
						UmengUpdateAgent.showUpdateDialog(RaldavanKindSettingActivity.this, updateInfo);
						break;
					case 1: 
						MyToast.makeText(RaldavanKindSettingActivity.this, getResources().getString(R.string.update_noneed),
								Toast.LENGTH_SHORT).show();
						break;
					case 2: // none wifi
						MyToast.makeText(RaldavanKindSettingActivity.this, getResources().getString(R.string.update_wifi_tip),
								Toast.LENGTH_SHORT).show();
						break;
					case 3: // time out
						MyToast.makeText(RaldavanKindSettingActivity.this, getResources().getString(R.string.update_timeout_tip),
								Toast.LENGTH_SHORT).show();
						break;
				}
			}
		});
		UmengUpdateAgent.update(this);
		// Logs event 27 with the name read_buy_cancel both locally and to Umeng, the same name the
		// clear-cache confirm button records.
		LogUtil.record(27, "read_buy_cancel", "");
		MobclickAgent.onEvent(this, "read_buy_cancel");
	}

	private void onReaderLand()
	{
		// The new state is written back through FusionField so initViews shows it the next time
		// the screen opens.
		mReaderLandFlag = !mReaderLandFlag;
		if(mReaderLandFlag)
		{
			mIVReaderLand.setImageResource(R.drawable.btn_switch_open);
		}
		else
		{
			mIVReaderLand.setImageResource(R.drawable.btn_switch_close);
		}
		FusionField.setReaderLandFlag(mReaderLandFlag);
	}

	@Override
	protected void onDestroy()
	{
		// The dialog is dismissed before the window goes away; the static tap counter is reset so
		// a new instance starts counting from 0.
		if(mProgressDialog != null)
		{
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		mTipCount=0;
		super.onDestroy();
	}

	@Override
	public void finish()
	{
		super.finish();
		// Applied after finish so the back navigation slides out to the right, for every exit path
		// including the back button.
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	@Override
	public void initViews()
	{
		Debug.print("SettingActivity,[initViews],初始化界面");
		((TextView)findViewById(R.id.base_tv_title)).setText(getResources().getString(R.string.setting));
		// 意见与反馈
		mRelativeLayoutFeedback = (RelativeLayout)findViewById(R.id.setting_feedback_container);
		mRelativeLayoutFeedback.setOnClickListener(this);

		// 关于
		mRelativeLayoutAbout = (RelativeLayout)findViewById(R.id.setting_about_container);
		mRelativeLayoutAbout.setOnClickListener(this);

		// 返回按钮
		findViewById(R.id.base_btn_back).setOnClickListener(this);

		//横屏阅读
		mIVReaderLand = (ImageView)findViewById(R.id.setting_readerland_switch);
		mIVReaderLand.setOnClickListener(this);
		// Switch image follows the stored flag, not a default.
		mReaderLandFlag = FusionField.getReaderLandFlag();
		if(mReaderLandFlag)
		{
			mIVReaderLand.setImageResource(R.drawable.btn_switch_open);
		}
		else
		{
			mIVReaderLand.setImageResource(R.drawable.btn_switch_close);
		}

		// 检查升级
		mRelativeLayoutCheckUpdate = (RelativeLayout)findViewById(R.id.setting_check_update_container);
		mRelativeLayoutCheckUpdate.setOnClickListener(this);

		// 清除缓存
		mRelativeLayoutClearCache = (RelativeLayout)findViewById(R.id.setting_clear_cache_container);
		mRelativeLayoutClearCache.setOnClickListener(this);
		// 缓存大小
		mTVCache = (TextView)findViewById(R.id.setting_clear_tick);
		// Default text stays until the counting thread posts a size.
		mTVCache.setText(getString(R.string.settings_cache_size));

		// 检查是否有更新
		mIVUpdateFlag = (ImageView)findViewById(R.id.setting_check_update_iv_update);
		// Stays hidden until an update check returns status 0.
		mIVUpdateFlag.setVisibility(View.GONE);

			// Makes the title respond to clicks so onClick can count taps on it.
			findViewById(R.id.base_tv_title).setOnClickListener(this);


		// 显示版本号
		if(AppHelper.isApkDebugable(AppHelper.appContext))
		{
			String versionLabel = getResources().getString(R.string.settings_test_version);
			String versionText = String.format(getResources().getString(R.string.settings_text_version), AppHelper.getVersionName());
			versionText = versionText + "(" + versionLabel + ")";
			((TextView)findViewById(R.id.setting_check_update_tv_current_content)).setText(versionText);
		}
		else
		{
			String versionLabel = getResources().getString(R.string.settings_official_version);
			String versionText = String.format(getResources().getString(R.string.settings_text_version), AppHelper.getVersionName());
			versionText = versionText + "(" + versionLabel + ")";
			((TextView)findViewById(R.id.setting_check_update_tv_current_content)).setText(versionText);
		}
		// 开始获取缓存大小
		new Thread(new GetCacheFileSizeRunnable()).start();
		initDatas();
	}

	/**
	 * 进入意见反馈界面
	 */
	private void goFeedBackActivity()
	{
		Debug.print(TAG + "[goFeedBackActivity],进入反馈意见界面");
		startActivity(RaldavanKindFeedBackActivity.class);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	/**
	 * 清除数据缓存
	 */
	protected void doChearCache()
	{
		Debug.print(TAG + ",doChearCache");

		// Same lazy creation as in doCheckUpdate, since the update callback may have nulled the
		// dialog.
		if(mProgressDialog == null)
		{
			mProgressDialog = ProgressDialog.createDialog(this).setMessage(getString(R.string.loading));
		}
		mProgressDialog.setMessage(getResources().getString(R.string.settings_clearing_cache));
		mProgressDialog.show();
		// The runnable posts HANDLE_CLEARCACHE when done, and that message dismisses this dialog.
		new Thread(new ClearCacheSizeRunnable()).start();
	}

	/**
	 * 清除下载缓存
	 */
	protected void doChearDownload()
	{
		Debug.print(TAG + ",doChearDownload");
		if(mProgressDialog == null)
		{
			mProgressDialog = ProgressDialog.createDialog(this).setMessage(getString(R.string.loading));
		}
		mProgressDialog.setMessage("正在清除下载数据，请稍后...");
		mProgressDialog.show();
		// Closed when ClearDownloadSizeRunnable posts HANDLE_CLEARDOWNLOAD.
		new Thread(new ClearDownloadSizeRunnable()).start();
	}

	/**
	 * 进入关于界面
	 */
	protected void goAboutActivity()
	{
		Intent intent = new Intent(getApplicationContext(), MagookkindAboutActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("userbehaviour", 512);
		intent.putExtras(bundle);
		startActivity(intent);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	@Override
	public void initDatas()
	{
		Debug.print("SettingFragment,[initDatas]");

	}

	/**
	 * Measures the magookcache folder in the app's own cache area, stores the raw size for onClick
	 * and sends the formatted text as msg.obj.
	 */
	private class GetCacheFileSizeRunnable implements Runnable
	{
		@Override
		public void run()
		{
			File file = StorageUtils.getOwnCacheDirectory(AppHelper.appContext, "/magookcache");
			double dsize = DataCleanManager.getFolderSize(file);
			dLastCacheSize = dsize;
			String strSize = DataCleanManager.getFormatSize(dsize);
			Message msg = mHandler.obtainMessage(HANDLE_COUNTCACHE);
			msg.what = HANDLE_COUNTCACHE;
			msg.obj = strSize;
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Clears the same folder that GetCacheFileSizeRunnable measures, then posts HANDLE_CLEARCACHE
	 * so the label and size are reset on the main thread.
	 */
	private class ClearCacheSizeRunnable implements Runnable
	{
		@Override
		public void run()
		{
			DataCleanManager.deleteFolderFile(StorageUtils.getOwnCacheDirectory(AppHelper.appContext, "/magookcache").getPath(), false);
			mHandler.sendEmptyMessage(HANDLE_CLEARCACHE);
		}
	}

	/**
	 * Deletes the download storage directory, then removes every download record from the
	 * database, so files and records go together; the dialog closes only after both steps.
	 */
	private class ClearDownloadSizeRunnable implements Runnable
	{
		@Override
		public void run()
		{
			DataCleanManager.deleteFolderFile(RaldavanDownLoadManager.getStorageDirectory(), true);
			RaldavanDPDownloadUtil.getInstance().DBDeleteDownloadContextAll();
			mHandler.sendEmptyMessage(HANDLE_CLEARDOWNLOAD);
		}
	}

	/**
	 * Static, so the count is shared across activity instances until onDestroy or the sixth tap
	 * resets it.
	 */
	private static int mTipCount=0;

	/**
	 * 下载缓存
	 */
	public void showDownDialog(Context context) {
		// Both dialogs use a translucent no-title style and ask for no title bar before show().
		ClearDownDialog clearDownDialog = new ClearDownDialog(context, R.style.Translucent_NoTitle);
		clearDownDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		clearDownDialog.show();
	}
	public void showClearDialog(Context context) {
		ClearCacheDialog clearCacheDialog = new ClearCacheDialog(context, R.style.Translucent_NoTitle);
		clearCacheDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		clearCacheDialog.show();
	}
	/**
	 * Confirm starts the cache clear, logs the read_buy_cancel event and closes; cancel only
	 * closes; outside touches do not close it.
	 */
	private class ClearCacheDialog extends Dialog {

		public ClearCacheDialog(Context context) {
			super(context);
		}

		public ClearCacheDialog(Context context, int theme){
			super(context, theme);
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			this.setContentView(R.layout.item_dialog_defineself);
			setCanceledOnTouchOutside(false);
			Button btnConfirm = (Button) findViewById(R.id.clear_cache_dialog_confirm);
			Button btnCancel = (Button) findViewById(R.id.clear_cache_dialog_cancel);
			TextView tvNotice = (TextView) findViewById(R.id.clear_cache_dialog_notice);
			tvNotice.setText(getString(R.string.clear_cache_dialog_content));
			btnConfirm.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					doChearCache();
					LogUtil.record(27, "read_buy_cancel", "");
					MobclickAgent.onEvent(RaldavanKindSettingActivity.this, "read_buy_cancel");

					dismiss();
				}
			});
			btnCancel.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
		}
	}

	/**
	 * Reuses the cache dialog layout and button ids, changing only the notice text; confirm starts
	 * the download wipe.
	 */
	private class ClearDownDialog extends Dialog {

		public ClearDownDialog(Context context) {
			super(context);
		}

		public ClearDownDialog(Context context, int theme){
			super(context, theme);
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			this.setContentView(R.layout.item_dialog_defineself);
			setCanceledOnTouchOutside(false);
			Button btnConfirm = (Button) findViewById(R.id.clear_cache_dialog_confirm);
			Button btnCancel = (Button) findViewById(R.id.clear_cache_dialog_cancel);
			TextView tvNotice = (TextView) findViewById(R.id.clear_cache_dialog_notice);
			tvNotice.setText(getString(R.string.clear_down_dialog_content));
			btnConfirm.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
						// The method shows the progress dialog before this dialog closes.
						doChearDownload();

					dismiss();
				}
			});

			btnCancel.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
		}

	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Ends the Umeng page and session started in onResume and logs an Out event under 27,
		// matching the In record there.
		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(this);
		LogUtil.record(27, "Out", "");
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		MobclickAgent.onPageStart(TAG);
		MobclickAgent.onResume(this);
		LogUtil.record(27, "In", "");
	}
}
