/*
 * Shows either the about page or the user agreement as a remote web page, chosen by the
 * "userbehaviour" intent extra. initViews builds the layout, adds a WebView created in code to the
 * scroll container, and turns on DOM storage and JavaScript for it. It then sets the screen title
 * and loads a URL built from the server base address. The lifecycle hooks report page start and
 * end to the analytics agent and the local log, and finish plays a slide-out animation.
 */
package com.raldavan.kind.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.raldavan.base.BaseActivity;
import com.raldavan.kind.config.AppHelper;
import com.raldavan.kind.config.FusionField;
import com.raldavan.kind84_15.R;
import com.raldavan.util.Debug;
import com.raldavan.util.LogUtil;
import com.raldavan.widget.MyProgressWebView;
import com.raldavan.widget.ProgressDialog;
import com.umeng.analytics.MobclickAgent;

public class MagookkindAboutActivity extends BaseActivity implements
		View.OnClickListener {
	private static final String TAG = MagookkindAboutActivity.class.getName();
	private int mUserStatus;
	private MyProgressWebView webView;
	private ProgressDialog pd;
	private TextView tvRequestError;
	private ScrollView sv;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
	}

	@Override
	public void finish() {
		super.finish();
		// The transition is set right after super.finish() so it replaces the default exit
		// animation of this closing activity.
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(this);
				LogUtil.record(29, "Out", "");
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(TAG);
		MobclickAgent.onResume(this);
				LogUtil.record(29, "In", "");
	}

	@Override
	public void onClick(View v) {
		if (R.id.base_btn_back == v.getId()) {
			finish();
		}
	}

	@Override
	public void initViews() {
		setContentView(R.layout.activity_about);
		sv = (ScrollView) findViewById(R.id.about_scroller_container);
		tvRequestError = (TextView) findViewById(R.id.about_request_failue);
		String strURL = null;
		Debug.print("VipActivity,[initViews]," + "初始化界面");
		// The WebView is built in code rather than inflated, and becomes the content of the
		// ScrollView, which accepts only one direct child.
		webView = new MyProgressWebView(this);
		sv.addView(webView);
		((Button) findViewById(R.id.base_btn_back)).setOnClickListener(this);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLoadsImagesAutomatically(true);
		webView.getSettings().setDefaultTextEncodingName("UTF-8");
		webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		pd = ProgressDialog.createDialog(this).setMessage(
				getResources().getString(R.string.loading));

		// 512 shows the about page, 1024 the user agreement
		mUserStatus = getIntent().getIntExtra("userbehaviour", 512);
		// The default 512 applies when the extra is absent. For example, with an app type id of 15
		// and server base S, the about URL becomes S/html/about/about_15.html.
		if (512 == mUserStatus) {
			((TextView) findViewById(R.id.base_tv_title)).setText(getResources()
					.getString(R.string.about));
			strURL = "{urlserver}/html/about/about_{magazineid}.html".replace("{urlserver}",
					FusionField.getUrlServer()).replace("{magazineid}",
					String.valueOf(AppHelper.getAppTypeId()));
		} else if (1024 == mUserStatus) {
			((TextView) findViewById(R.id.base_tv_title)).setText(getResources().getString(
					R.string.protocol));
			// The agreement page uses a fixed path with no per-app part, so only the server
			// placeholder is replaced.
			strURL = "{urlserver}/html/useragreement/index.html".replace("{urlserver}",
					FusionField.getUrlServer());
		}
		webView.loadUrl(strURL);
	}

	@Override
	public void initDatas() {
	}
}
