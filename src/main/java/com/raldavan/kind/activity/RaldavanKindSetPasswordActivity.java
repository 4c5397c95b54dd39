/*
 * Lets the user set a password once the mobile number has been verified, using the mode, number,
 * user hash and verify code passed as extras. On "accomplish" it checks that both fields are
 * non-empty and equal, then posts a JSON body through the shared RaldavanHttpUtil instance:
 * register/mobile in mode 2, or register/password in mode 32. The activity registers itself as
 * both the register and modify callback in initDatas and removes itself in onDestroy, so replies
 * arrive in onHttpReturn. On success it opens RaldavanKindLoginActivity with the number and
 * password and finishes; on failure it shows the server's message or a network error. Back leads
 * to the verify screen again.
 */
package com.raldavan.kind.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raldavan.base.BaseActivity;
import com.raldavan.business.IRaldavanBusinessInterface;
import com.raldavan.business.RaldavanHttpUtil;
import com.raldavan.kind.config.FusionField;
import com.raldavan.kind84_15.R;
import com.raldavan.util.LogUtil;
import com.raldavan.util.StringUtil;
import com.raldavan.widget.MyEditText;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置密码
 * 
 */
public class RaldavanKindSetPasswordActivity extends BaseActivity implements
		View.OnClickListener, IRaldavanBusinessInterface.IHttpCallback {

	public static final String TAG = RaldavanKindSetPasswordActivity.class.getName();
	private LinearLayout mTitleContain = null;

	private Button mBtnBack = null;
	private TextView mTvTitle = null;
	private LinearLayout mLinearLayoutErrorContent = null;
	private TextView mTvError = null;
	private MyEditText mEtPwd = null;
	private MyEditText mEtPwdConfirm = null;
	private Button mBtnAccomplish = null;
	private TextView mTvShowNumber = null;

	/**
	 * 手机号
	 */
	private String mPhoneNum = null;
	/**
	 * 用户标识
	 */
	private String mUserHash = null;
	/**
	 * 验证码
	 */
	private String mVerifyCode = null;
	/**
	 * 登录密码
	 */
	private String mPwd = null;
	/**
	 * 状态码,注册 ：2，找回密码：32
	 */
	private int mUserStatus = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_password);
		initViews();
		initDatas();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(this);
		LogUtil.record(6, "Out","");
	}
	
	/**
	 * Instead of just finishing, this reopens RaldavanKindVerifyMobileActivity with the same mode
	 * and number so that screen can rebuild its state, then closes this one.
	 */
	@Override
	public void onBackPressed() {
		Bundle b = new Bundle();
		b.putInt("userbehaviour", mUserStatus);
		b.putString("registerMobile", mPhoneNum);
		startActivity(RaldavanKindVerifyMobileActivity.class,b);
		finish();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Undoes the callback registration made in initDatas.
		RaldavanHttpUtil.getInstance().removeCallbacks(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(TAG);
		MobclickAgent.onResume(this);
		LogUtil.record(6, "In","");
	}

	@Override
	public void initViews() {
		mTitleContain = (LinearLayout) findViewById(R.id.set_password_title);
		mBtnBack = (Button) mTitleContain.findViewById(R.id.base_btn_back);
		mTvTitle = (TextView) mTitleContain.findViewById(R.id.base_tv_title);
		mLinearLayoutErrorContent = (LinearLayout) findViewById(R.id.set_password_error_content_linear);
		mTvError = (TextView) findViewById(R.id.set_password_error_content);
		mEtPwd = (MyEditText) findViewById(R.id.set_password_et_pwd);
		mEtPwdConfirm = (MyEditText) findViewById(R.id.set_password_confirm_et_pwd);
		mBtnAccomplish = (Button) findViewById(R.id.set_password_btn_accomplish);
		mTvShowNumber = (TextView) findViewById(R.id.set_password_tv_show_number);
		// The extras must be present. These values are read once and reused by the request body,
		// the number display and back navigation.
		mUserStatus = getIntent().getExtras().getInt("userbehaviour");
		mPhoneNum = getIntent().getExtras().getString("registerMobile");
		mUserHash = getIntent().getExtras().getString("registerUserHash");
		mVerifyCode = getIntent().getExtras().getString("verifycode");
		mTvTitle.setText(getString(R.string.set_password));
		mTvShowNumber.setText(mPhoneNum);
		mBtnBack.setOnClickListener(this);
		mBtnAccomplish.setOnClickListener(this);
	}

	@Override
	public void initDatas() {
		// 设置注册服务器返回信息的监听
		RaldavanHttpUtil.getInstance().setHttpRegistCallback(this);
		// Both callbacks are set whatever the mode is, and onHttpReturn chooses its branch by
		// mUserStatus rather than by which request replied.
		RaldavanHttpUtil.getInstance().setHttpModifyCallback(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.set_password_btn_accomplish:
			// 初始化获取输入框的值
			String password = mEtPwd.getText().toString().trim();
			// Both inputs are trimmed before checking and sending, so " abc " and "abc" count as
			// equal and "abc" is what gets posted.
			String confirmPassword = mEtPwdConfirm.getText().toString().trim();

			/**
			 * 验证密码
			 */
			if (StringUtil.isEmpty(password)
					|| StringUtil.isEmpty(confirmPassword)) {
				mLinearLayoutErrorContent.setVisibility(View.VISIBLE);
				mTvError.setText(getString(R.string.set_password_notice_null));
				// Each break here leaves the switch before any request is built.
				break;
			} else if (!password.equals(confirmPassword)) {
				mLinearLayoutErrorContent.setVisibility(View.VISIBLE);
				mTvError.setText(getString(R.string.set_password_different));
				break;
			}

			// Kept so onHttpReturn can pass the password to the login screen.
			mPwd = password;

			// 调用注册用户的服务器地址
			String url = "";
			// In any mode other than 2 or 32, url stays "" and no request is sent.
			if (mUserStatus == 2) {// 注册流程
				JSONObject json = new JSONObject();
				try {
					json.put("phonenum", mPhoneNum);
					json.put("userhash", mUserHash);
					json.put("password", password);
					json.put("verifycode", mVerifyCode);
					json.put("device", FusionField.deviceJson);
				} catch (JSONException e) {
					// A JSONException is only printed, and the post still goes out with whichever
					// keys were put before the failure.
					e.printStackTrace();
				}
				// The "{idsServer}" placeholder is replaced by FusionField.getids_server() to
				// build the endpoint.
				url = "{idsServer}/register/mobile".replace("{idsServer}",
						FusionField.getids_server());
				RaldavanHttpUtil.getInstance().postRegistToServer(url, json);
			} else if (mUserStatus == 32) {// 找回密码流程
				JSONObject json = new JSONObject();
				try {
					// The only body difference from registration is "reason":"reset"; the endpoint
					// and the post method also differ.
					json.put("reason", "reset");
					json.put("phonenum", mPhoneNum);
					json.put("userhash", mUserHash);
					json.put("password", password);
					json.put("verifycode", mVerifyCode);
					json.put("device", FusionField.deviceJson);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				url = "{idsServer}/register/password".replace("{idsServer}",
						FusionField.getids_server());
				RaldavanHttpUtil.getInstance().postModifyToServer(url, json);
			}

			break;


		case R.id.base_btn_back:// 返回
			onBackPressed();
			break;
		default:
			break;
		}
	}
	

	// 服务返回逻辑
	@Override
	public void onHttpReturn(int ErrorCode, Object result) {
		// ErrorCode 1 means success, and 0 means failure with the server's message in result. Any
		// other code shows net_error.
		switch (mUserStatus) {
		case 2: // 注册请求
			if (1 == ErrorCode) {
				this.showToast(getString(R.string.register_success));
				Bundle b = new Bundle();
				// The login screen receives the number as "username" and the trimmed password as
				// "userpassword".
				b.putString("username", mPhoneNum);
				b.putString("userpassword", mPwd);
				startActivity(RaldavanKindLoginActivity.class, b);
				LogUtil.record(6, "regdone","");
				MobclickAgent.onEvent(this, "regdone");
				finish();
			} else if (ErrorCode == 0) {// 注册失败
				mLinearLayoutErrorContent.setVisibility(View.VISIBLE);
				// For code 0, result must be non-null because toString() is called on it directly.
				mTvError.setText(result.toString());
			} else {// 注册失败
				mLinearLayoutErrorContent.setVisibility(View.VISIBLE);
				mTvError.setText(getString(R.string.net_error));
			}
			break;
		case 32: // 找回密码
			if (1 == ErrorCode) {
				this.showToast(getString(R.string.find_pwd_success));
				Bundle b = new Bundle();
				b.putString("username", mPhoneNum);
				b.putString("userpassword", mPwd);
				startActivity(RaldavanKindLoginActivity.class, b);
				finish();
			} else if (ErrorCode == 0) {// 找回密码失败
				mLinearLayoutErrorContent.setVisibility(View.VISIBLE);
				mTvError.setText(result.toString());
			} else {// 找回密码失败
				mLinearLayoutErrorContent.setVisibility(View.VISIBLE);
				mTvError.setText(getString(R.string.net_error));
			}
			break;
		// In any other mode the reply is ignored.
		default:

			break;
		}
	}

}
