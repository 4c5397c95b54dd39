/*
 * Sets up the main screen as a left sliding menu over a swappable content fragment, and wires in
 * push registration, update checks, analytics and a network broadcast receiver. The menu width is
 * picked from screen size (7 inches or less counts as a phone) and orientation, and it is
 * recomputed in onConfigurationChanged. Other code swaps the centre page through switchContent,
 * which records the fragment in mContent and then closes the menu. onResume and onClick share the
 * message-flag state in FusionField, which drives the title-bar badge. The back key goes through a
 * two-press exit with a 2-second window.
 */
package com.raldavan.kind.activity;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.raldavan.kind.config.AppHelper;
import com.raldavan.kind.config.FusionField;
import com.raldavan.kind.fragment.FragmentModel;
import com.raldavan.kind.fragment.LeftSlidingMenuFragment;
import com.raldavan.kind.fragment.RaldavanKindFragment;
import com.raldavan.kind.service.NetworkBroadCastReciver;
import com.raldavan.kind84_15.R;
import com.raldavan.util.Debug;
import com.raldavan.util.LogUtil;
import com.raldavan.widget.CircleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.IUmengUnregisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengRegistrar;
import com.umeng.update.UmengUpdateAgent;

import java.util.Timer;
import java.util.TimerTask;

public class RaldavanKindActivity extends SlidingFragmentActivity implements
		View.OnClickListener {
	private String TAG = RaldavanKindActivity.class.getName();
	/**
	 * Static, so the pending-exit state is shared by every instance of this activity until the
	 * timer clears it.
	 */
	private static Boolean isExit = false; // 一个标志变量，用于判断点击返回键时是否退出应用程序
	private BroadcastReceiver receiver;
	private SlidingMenu leftRightSlidingMenu;// 左右滑动菜单
	private Fragment mContent;
	private CircleImageView ivTitleBtnLeft;
	private ImageView mImageView = null;
	/**
	 * Flipped on every menu-key press, so presses alternate between opening the menu and showing
	 * the content.
	 */
	private Boolean isShowMenu = true;
	private PushAgent mPushAgent;
	/**
	 * Bound to the thread that builds the activity, so the push callbacks can post their logging
	 * back onto it.
	 */
	public Handler handler = new Handler();

	/**
	 * 每个扩展{@link Activity}必须实现此方法
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Debug.print(TAG + " onCreate");

		// 推送处理
		mPushAgent = PushAgent.getInstance(this);
		mPushAgent.onAppStart();
		mPushAgent.enable(mRegisterCallback);
		// Sets the push quiet period from 23:00 to 07:00 (start hour and minute, then end hour and
		// minute).
		mPushAgent.setNoDisturbMode(23, 0, 7, 0);

		// 调用左右
		initLeftRightSlidingMenu();
		// commit() only schedules the transactions made in initLeftRightSlidingMenu, so
		// content_frame from this layout exists by the time the centre fragment is attached.
		setContentView(R.layout.activity_main);
		initViews();
		// 注册广播
		receiver = new NetworkBroadCastReciver();
		IntentFilter filter = new IntentFilter();// 创建IntentFilter对象
		filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
		filter.addAction("android.net.wifi.STATE_CHANGE");
		filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		// Kept in the receiver field so onDestroy can unregister it.
		registerReceiver(receiver, filter);// 注册Broadcast Receiver

		// Read once at creation; the registration callback below only logs and never refreshes
		// this token.
		FusionField.deviceToken = UmengRegistrar.getRegistrationId(this);
		
		// 更新检测
		UmengUpdateAgent.setUpdateOnlyWifi(false);
		UmengUpdateAgent.update(this);
	}

	@Override
	public void initViews() {
		Debug.print(TAG + " [initView]");
		// 导航栏图标
		ivTitleBtnLeft = (CircleImageView) this
				.findViewById(R.id.ivTitleBtnLeft);
		ivTitleBtnLeft.setOnClickListener(this);
		mImageView = (ImageView) findViewById(R.id.item_title_info);
		// Starts hidden; onResume decides its visibility from the stored message flag.
		mImageView.setVisibility(View.GONE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 3,友盟统计分析
		MobclickAgent.onPageStart(TAG);
		MobclickAgent.onResume(this);

		// The badge shows while the message flag is set; tapping the title button clears both.
		if (FusionField.getMessageMain() == true) {
			mImageView.setVisibility(View.VISIBLE);
		} else {
			mImageView.setVisibility(View.GONE);
		}
		// Paired with record(8, "Out", "") in onPause.
		LogUtil.record(8, "In", "");
	}

	private void initLeftRightSlidingMenu() {
		Debug.print(TAG + " initLeftRightSlidingMenu");
		// set the Above View 中间页面
		mContent = new RaldavanKindFragment();
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.content_frame, mContent).commit();

		// set the Behind View 左侧页面
		setBehindContentView(R.layout.main_left_layout);
		FragmentTransaction leftFragementTransaction = getSupportFragmentManager()
				.beginTransaction();
		leftFragementTransaction.replace(R.id.main_left_fragment, new LeftSlidingMenuFragment());
		leftFragementTransaction.commit();

		// customize the SlidingMenu
		leftRightSlidingMenu = getSlidingMenu();
		leftRightSlidingMenu.setMode(SlidingMenu.LEFT);// 设置左滑菜单
		// Default width for orientations that are neither landscape nor portrait; the branches
		// below overwrite it, e.g. a 1080 px portrait phone gives 1080 * 3 / 4 = 810 px.
		leftRightSlidingMenu
				.setBehindWidth(this.getResources().getDisplayMetrics().widthPixels * 3 / 4);

		// Also records the phone/tablet decision in the shared AppHelper.isPad flag. A 1920 px
		// landscape phone gets 1920 * 2 / 5 = 768 px, and a tablet gets a quarter of the width in
		// landscape or a third in portrait.
		if (AppHelper.getScreenInch(this) <= 7) {
			AppHelper.isPad = false;
			if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				leftRightSlidingMenu.setBehindWidth(this.getResources()
						.getDisplayMetrics().widthPixels * 2 / 5);
			} else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				leftRightSlidingMenu.setBehindWidth(this.getResources()
						.getDisplayMetrics().widthPixels * 3 / 4);
			}
		} else {
			AppHelper.isPad = true;
			if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				leftRightSlidingMenu.setBehindWidth(this.getResources()
						.getDisplayMetrics().widthPixels * 1 / 4);
			} else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				leftRightSlidingMenu.setBehindWidth(this.getResources()
						.getDisplayMetrics().widthPixels * 1 / 3);
			}
		}

		leftRightSlidingMenu.setFadeDegree(0.35f);
		// Touch mode 1 lets a swipe anywhere on the content open the menu.
		leftRightSlidingMenu.setTouchModeAbove(1);// 设置要使菜单滑动，触屏的范围为全屏
		leftRightSlidingMenu
				.setShadowDrawable(com.raldavan.kind84_15.R.drawable.shadow);// 菜单的阴影，左右边框的阴影
		leftRightSlidingMenu.setFadeEnabled(true);
		leftRightSlidingMenu.setBehindScrollScale(0.333f);
	}

	/**
	 * 实现点击事件处理顶部按钮
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 导航栏
		case R.id.ivTitleBtnLeft:
			// Opening the menu counts as reading the message, so the flag and badge are cleared
			// first.
			FusionField.setMessageMain(false);
			mImageView.setVisibility(View.GONE);
			leftRightSlidingMenu.showMenu();
			break;
		default:
			break;
		}
	}

	public void switchContent(Fragment fragment) {
		Debug.print(TAG + " switchContent");
		mContent = fragment;
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.content_frame, fragment).commit();
		// Closes the menu immediately after the swap is committed.
		getSlidingMenu().showContent();
	}

	public void switchContent(FragmentModel fragment) {
		Debug.print(TAG + " switchContent");

		// Skips the replace when the same fragment instance is chosen again, so selecting the
		// current page only closes the menu.
		if (mContent != fragment.mFragment) {
			mContent = fragment.mFragment;
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.content_frame, mContent).commit();
		}
		// Closing is posted 50 ms later on a new main-thread Handler, after the asynchronously run
		// replace has been queued.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				getSlidingMenu().showContent();
			}
		}, 50);
	}

	/*
	 * 屏幕翻转响应函数
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Same width rules as initLeftRightSlidingMenu, using the new metrics; AppHelper.isPad is
		// not recomputed here.
		if (AppHelper.getScreenInch(this) <= 7) {
			if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				leftRightSlidingMenu.setBehindWidth(this.getResources()
						.getDisplayMetrics().widthPixels * 2 / 5);
			} else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				leftRightSlidingMenu.setBehindWidth(this.getResources()
						.getDisplayMetrics().widthPixels * 3 / 4);
			}
		} else {
			if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				leftRightSlidingMenu.setBehindWidth(this.getResources()
						.getDisplayMetrics().widthPixels * 1 / 4);
			} else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				leftRightSlidingMenu.setBehindWidth(this.getResources()
						.getDisplayMetrics().widthPixels * 1 / 3);
			}
		}
	}

	protected void onPause() {
		super.onPause();
		// 3,友盟统计分析
		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(this);
		LogUtil.record(8, "Out", "");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Null only if onCreate did not reach registration.
		if (receiver != null) {
			unregisterReceiver(receiver);// 取消注册Broadcast
		}
	}

	/**
	 * 注册的回调，打印注册信息
	 */
	public IUmengRegisterCallback mRegisterCallback = new IUmengRegisterCallback() {

		@Override
		public void onRegistered(final String registrationId) {
			// The registration result may arrive off the main thread, so logging is posted to the
			// activity's handler.
			RaldavanKindActivity.this.handler.post(new Runnable() {
				@Override
				public void run() {
					Debug.print(TAG + "IUmengRegisterCallback onRegistered:");
					String info = String
							.format("enabled:%s  isRegistered:%s  DeviceToken:%s",
									mPushAgent.isEnabled(),
									mPushAgent.isRegistered(),
									mPushAgent.getRegistrationId());
					Debug.print(TAG + "///" + info);
				}
			});
		}
	};

	/**
	 * 反注册的回调
	 */
	public IUmengUnregisterCallback mUnregisterCallback = new IUmengUnregisterCallback() {
		public void onUnregistered(String s) {
			RaldavanKindActivity.this.handler.post(new Runnable() {
				@Override
				public void run() {
					Debug.print(TAG + "IUmengRegisterCallback onUnregistered:");
				}
			});
		}
	};

	/**
	 * 实现点击两次退出程序
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			doubleClickExit();
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			// The menu key toggles between showMenu and showContent based on isShowMenu, not on
			// whether the menu is actually open.
			if (isShowMenu == true) {
				showMenu();
			} else {
				showContent();
			}
			isShowMenu = !isShowMenu;
		}
		// Returns without calling super, so the back and menu keys do only what is done above.
		return false;
	}

	private void doubleClickExit() {
		if (isExit == false) {
			// First press: arm the exit, warn, and schedule a reset 2000 ms later.
			isExit = true;
			Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
			Timer tExit = new Timer();
			tExit.schedule(new TimerTask() {
				@Override
				public void run() {
					isExit = false; // 取消退出
					// Cancels the Timer so its thread ends after this one-shot reset.
					tExit.cancel();
				}
			}, 2000); // 如果2秒钟内没有按下返回键，则启动定时器取消掉刚才执行的任务
		} else {
			// Second press inside the window stops image loading if the loader was initialised,
			// then finishes and ends the whole process.
			if (ImageLoader.getInstance().isInited()) {
				ImageLoader.getInstance().stop();
			}
			this.finish();
			System.exit(0);
		}
	}
}
