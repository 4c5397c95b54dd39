/*
 * Collects a mobile number and hands it to RaldavanKindVerifyMobileActivity. initViews reads the
 * mode from the launching Intent's "userbehaviour" extra, and the values 8, 2 and 32 pick the
 * title, whether the agreement link shows and how input errors are displayed. When the user taps
 * next, the number must be non-empty, start with "1" and be 11 characters long; it is then sent on
 * together with the mode through startActivityForResult. When that screen returns,
 * onActivityResult shows an error and clears the field if the reported "verifystatus" is not 1.
 */
package com.raldavan.kind.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raldavan.base.BaseActivity;
import com.raldavan.kind84_15.R;
import com.raldavan.util.LogUtil;
import com.raldavan.util.PreferenceUtils;
import com.raldavan.util.StringUtil;
import com.raldavan.widget.MyEditText;
import com.umeng.analytics.MobclickAgent;

/**
 * 验证手机号
 * 
 */
public class RaldavanKindRegisterActivity extends BaseActivity implements
		View.OnClickListener {
	
	public static final String TAG = RaldavanKindRegisterActivity.class
			.getName();

	private LinearLayout mTitleContain = null;

	private Button mBtnBack = null;
	private TextView mTvTitle = null;
	private LinearLayout mLinearLayoutErrorContent = null;
	private TextView mTvError = null;
	private MyEditText mEtMobile = null;
	private Button mBtnNextStep = null;
	private TextView mTvAttention = null;

	/**
	 * 手机号
	 */
	private String mobile = null;
	
	/**
	 * Mode copied from the "userbehaviour" extra in initViews. It stays -1 until then, and any
	 * value other than 8, 2 or 32 leaves the title and error handling untouched.
	 */
	private int mStatus = -1;

	/**
	 * Name inserted into the fix_mobile_notice text. It is filled only in mode 8, and stays ""
	 * otherwise.
	 */
	private String mUserName = "";
	
	private int REQUEST_VERIFY_CODE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		initViews();
		initDatas();
	}
	
	@Override
	public void onBackPressed() {
		finish();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(this);
		LogUtil.record(3, "Out","");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(TAG);
		MobclickAgent.onResume(this);
		LogUtil.record(3, "In","");
	}

	@Override
	public void initViews() {
		mTitleContain = (LinearLayout) findViewById(R.id.register_title);
		mBtnBack = (Button) mTitleContain.findViewById(R.id.base_btn_back);
		mTvTitle = (TextView) mTitleContain.findViewById(R.id.base_tv_title);
		mLinearLayoutErrorContent = (LinearLayout) findViewById(R.id.register_error_content_linear);
		mTvError = (TextView) findViewById(R.id.register_error_content);
		mEtMobile = (MyEditText) findViewById(R.id.register_et_mobile);
		mBtnNextStep = (Button) findViewById(R.id.register_next_step);
		mTvAttention = (TextView) findViewById(R.id.register_tv_attention);
		mTvAttention.setOnClickListener(this);
		// The launching Intent must carry extras, because getExtras() is dereferenced directly
		// both here and in onClick.
		mStatus = getIntent().getExtras().getInt("userbehaviour");
		if (8 == mStatus) {
			mUserName = getIntent().getExtras().getString("userName");
			// Falls back from the "userName" extra to the stored "userName" preference, defaulting
			// to "", so String.format always has a non-null argument.
			if(TextUtils.isEmpty(mUserName)){
				mUserName = PreferenceUtils.getString("userName", "");
			}
			mTvTitle.setText(getString(R.string.fix_mobile));
			mTvAttention.setVisibility(View.GONE);
			// The notice only appears when no "phonenum" preference is stored, meaning an empty
			// string or a missing key.
			if (TextUtils.isEmpty(PreferenceUtils.getString("phonenum", ""))) {
				mLinearLayoutErrorContent.setVisibility(View.VISIBLE);
				mTvError.setTextColor(getResources().getColorStateList(R.color.txt_black));
				mTvError.setText(Html.fromHtml(String.format(getString(R.string.fix_mobile_notice), mUserName)));
			}
		} else if(2 == mStatus){
			mTvTitle.setText(getString(R.string.register));
			mTvAttention.setText(Html.fromHtml(getString(R.string.register_attention)));
		} else if (32 == mStatus) {
			mTvTitle.setText(getString(R.string.password_find));
			mTvAttention.setVisibility(View.GONE);
		}
		mBtnBack.setOnClickListener(this);
		mBtnNextStep.setOnClickListener(this);
	}

	@Override
	public void initDatas() {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.register_next_step:// 下一步
			mobile = mEtMobile.getText().toString();
			// For example, "12345678901" passes, "02345678901" fails the leading-"1" check, and
			// "1234567890" (10 characters) fails the length check.
			if (!StringUtil.isEmpty(mobile) && mobile.startsWith("1") && mobile.length() ==11) {
				Bundle bundle = new Bundle();
				bundle.putString("registerMobile", mobile);
				// The mode is read again from the Intent rather than from mStatus, so both hold
				// the same value.
				bundle.putInt("userbehaviour", getIntent().getExtras().getInt("userbehaviour"));
				//调用验证界面获取验证码结果
				startActivityForResult(RaldavanKindVerifyMobileActivity.class, REQUEST_VERIFY_CODE, bundle);
			} else {
				if (8 == mStatus) {
					mLinearLayoutErrorContent.setVisibility(View.VISIBLE);
					mTvError.setTextColor(getResources().getColorStateList(
							R.color.txt_black));
					mTvError.setText(getString(R.string.register_mobile_error));
					// In mode 8 the error stays on screen for 2000 ms. After that the panel is
					// hidden if a "phonenum" preference exists, and otherwise the fix-mobile
					// notice is restored.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							if (!TextUtils.isEmpty(PreferenceUtils.getString("phonenum", ""))) {
								mLinearLayoutErrorContent.setVisibility(View.INVISIBLE);
								return;
							}
							mLinearLayoutErrorContent.setVisibility(View.VISIBLE);
							mTvError.setTextColor(getResources().getColorStateList(R.color.txt_black));
							mTvError.setText(Html.fromHtml(String.format(getString(R.string.fix_mobile_notice),mUserName)));
						}
					}, 2000);
				} else if (2 == mStatus) {
					mLinearLayoutErrorContent.setVisibility(View.VISIBLE);
					mTvError.setText(getString(R.string.register_mobile_error));
				} else if (32 == mStatus) {
					mLinearLayoutErrorContent.setVisibility(View.VISIBLE);
					mTvError.setText(getString(R.string.register_mobile_error));
				}
			}
			break;
		case R.id.register_tv_attention:// 注册协议
			Bundle b = new Bundle();
			// Opens MagookkindAboutActivity with mode 1024 for the agreement link, which only
			// modes other than 8 and 32 leave visible.
			b.putInt("userbehaviour", 1024);
			startActivity(MagookkindAboutActivity.class, b);
			break;
		case R.id.base_btn_back:// 返回
			onBackPressed();
			break;
		default:
			break;
		}
	}
	
	
	/**
	 *	验证码界面返回之后
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Acts only when the returned Intent exists and carries "verifystatus". A null data, such
		// as a return with no result set, is ignored.
		if(data!=null && data.getExtras().containsKey("verifystatus")){
			int verifyCodeSend = data.getExtras().getInt("verifystatus");
			if(verifyCodeSend != 1){//验证码发送服务器失败
				// The error appears only when the status is not 1 and the result code is
				// RESULT_OK. The field is cleared so the number must be typed again.
				if(resultCode == RESULT_OK ){
					mLinearLayoutErrorContent.setVisibility(View.VISIBLE);
					mTvError.setText(getString(R.string.verify_code_error));
					mEtMobile.setText("");
				}
			}
		}
	}
	
}
