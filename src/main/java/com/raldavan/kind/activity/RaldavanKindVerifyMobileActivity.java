/*
 * Drives phone-number verification. On start it asks the server to send a code to the number
 * passed in, shows a 60-second countdown, and offers a retry link once the countdown ends. The
 * typed code is checked locally against the value the first server reply delivered. For the
 * binding flow a match posts the binding to the server, while the other flows hand the number,
 * hash and digest to the password screen. Both server requests answer through onHttpReturn, and
 * mCurrentStatus tells which reply is arriving.
 */
package com.raldavan.kind.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raldavan.base.BaseActivity;
import com.raldavan.business.IRaldavanBusinessInterface;
import com.raldavan.business.RaldavanHttpUtil;
import com.raldavan.kind.config.FusionField;
import com.raldavan.kind84_15.R;
import com.raldavan.util.Debug;
import com.raldavan.util.LogUtil;
import com.raldavan.util.MD5;
import com.raldavan.util.PreferenceUtils;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class RaldavanKindVerifyMobileActivity extends BaseActivity implements
		View.OnClickListener, IRaldavanBusinessInterface.IHttpCallback {

	public static final String TAG = RaldavanKindVerifyMobileActivity.class.getName();
	private LinearLayout mTitleContain;
	private Button mBtnBack;
	private TextView mTvTitle;
	private LinearLayout mLinearLayoutErrorContent;
	private TextView mTvError;
	private EditText mEtVerifyCode;
	private TextView mTvCountTimer;
	private TextView mTvRetry;
	private Button mBtnNextStep;

	private TextView mTvShowNumber;
	private String registerMobile = null;
	/**
	 * Flow code from the caller's "userbehaviour" extra: 2 register, 32 reset, 8 binding. It picks
	 * the request reason and what a correct code leads to.
	 */
	private int mUserStatus = 0;
	/**
	 * Reset to 0 by every code request and moved to 1 by its first reply.
	 */
	private int mCurrentStatus = 0;

	/**
	 * Stays null until the code request succeeds, so pressing next before then always fails the
	 * comparison and shows the error.
	 */
	private String verifyCode;

	/**
	 * Derived from the number and the challenge code on every request, and passed on again with
	 * the binding request or to the password screen.
	 */
	private String userHash;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_verify_mobile);
		initViews();
		initDatas();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(this);
				LogUtil.record(5, "Out", "");
	}
	/**
	 * Back goes explicitly to the registration screen with the same flow code, then closes this
	 * one.
	 */
	@Override
	public void onBackPressed() {
		Bundle bundle = new Bundle();
		bundle.putInt("userbehaviour", mUserStatus);
		startActivity(RaldavanKindRegisterActivity.class, bundle);
		this.finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling stops onTick and onFinish from writing to views of a destroyed activity.
		timer.cancel();
		RaldavanHttpUtil.getInstance().removeCallbacks(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(TAG);
		MobclickAgent.onResume(this);
				LogUtil.record(5, "In", "");
	}

	@Override
	public void initViews() {
		mTitleContain = (LinearLayout) findViewById(R.id.verify_mobile_title);
		mBtnBack = (Button) mTitleContain.findViewById(R.id.base_btn_back);
		mTvTitle = (TextView) mTitleContain.findViewById(R.id.base_tv_title);

		mLinearLayoutErrorContent = (LinearLayout) findViewById(R.id.verify_mobile_error_content_linear);

		mTvError = (TextView) findViewById(R.id.verify_mobile_error_content);

		mEtVerifyCode = (EditText) findViewById(R.id.verify_mobile_et_mobile);

		mTvCountTimer = (TextView) findViewById(R.id.verify_mobile_tv_countdown);

		mTvRetry = (TextView) findViewById(R.id.verify_mobile_retry);

		mBtnNextStep = (Button) findViewById(R.id.verify_mobile_next_step);

		mTvShowNumber = (TextView) findViewById(R.id.verify_mobile_tv_show_number);

		registerMobile = getIntent().getExtras().getString("registerMobile");
		mUserStatus = getIntent().getExtras().getInt("userbehaviour");
		mTvShowNumber.setText(registerMobile);

		mTvTitle.setText(getString(R.string.verify_mobile_number));

		mTvCountTimer.setVisibility(View.VISIBLE);
		mTvRetry.setVisibility(View.GONE);

		mBtnBack.setOnClickListener(this);

		mBtnNextStep.setOnClickListener(this);

		mTvRetry.setOnClickListener(this);

	}

	@Override
	public void initDatas() {
		// The callback is registered before the request is sent, so a listener is in place when
		// the reply comes.
		RaldavanHttpUtil.getInstance().setHttpVerifyCodeCallback(this);

		String reason = null;
		// A flow code other than 2, 32 or 8 leaves reason null, and org.json's put then drops the
		// reason key.
		if (mUserStatus == 2) {
			reason = "register";
		} else if (mUserStatus == 32) {
			reason = "reset";
		} else if (mUserStatus == 8) {
			reason = "bundle";
		}

		getVerifyCode(reason);

	}

	/**
	 * Counts 60 seconds in 1-second ticks, and the text shows whole seconds left: 59400 ms
	 * remaining shows 59. It is a field so onDestroy can cancel it and a retry can start it again.
	 */
	private CountDownTimer timer = new CountDownTimer(60000, 1000) {
		@Override
		public void onTick(long millisUntilFinished) {
			mTvCountTimer.setText(Html.fromHtml(String.format(
					getString(R.string.verify_mobile_countdown),
					millisUntilFinished / 1000)));
		}

		@Override
		public void onFinish() {
			// When the count ends, the countdown text is swapped for the retry link.
			mTvCountTimer.setVisibility(View.GONE);
			mTvRetry.setVisibility(View.VISIBLE);
			mTvRetry.setText(getString(R.string.verify_mobile_retry));
		}
	};

	private void getVerifyCode(String reason) {
		// Reset so the next reply is handled as a code reply, even after an earlier round moved
		// the state on.
		mCurrentStatus = 0;
		Debug.print("challengCode:" + FusionField.getChallengcode());
		userHash = FusionField.gReshash.userhash(registerMobile,
				FusionField.getChallengcode());
		Debug.print("userHash:" + userHash);
		JSONObject json = new JSONObject();
		try {
			json.put("phonenum", registerMobile);
			json.put("userhash", userHash);
			json.put("reason", reason);
			json.put("device", FusionField.deviceJson);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		RaldavanHttpUtil
				.getInstance()
				.postVerifyToServer(
						"{idsServer}/register/verifycode"
								.replace("{idsServer}",
										FusionField.getids_server()), json);
		// The countdown begins as the request is sent, and retry only appears when it finishes, so
		// a new request waits at least 60 seconds.
		timer.start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.base_btn_back:
			onBackPressed();
			break;

		case R.id.verify_mobile_retry:
			String reason = null;
			if (mUserStatus == 2) {
				reason = "register";
			} else if (mUserStatus == 32) {
				reason = "reset";
			} else if (mUserStatus == 8) {
				reason = "bundle";
			}

			getVerifyCode(reason);
			// Hiding the retry link and showing the countdown again undoes what onFinish did.
			mTvRetry.setVisibility(View.GONE);
			mTvCountTimer.setVisibility(View.VISIBLE);
			break;
		case R.id.verify_mobile_next_step:
			String code = mEtVerifyCode.getText().toString();
			// The typed code is hashed with the same fixed prefix before the comparison; an empty
			// input still yields a digest and simply fails to match.
			String md5 = MD5.md5("Raldavan" + code);
			Debug.print("code:" + code);
			Debug.print("md5:" + md5);
			// the server sends the MD5 of the prefixed code, compare against it
			if (md5.toLowerCase().equals(verifyCode)) {

				// Binding skips the password screen and sends the verified code straight to the
				// server. This activity also becomes the register callback, so that reply lands in
				// onHttpReturn.
				if (mUserStatus == 8) {
					JSONObject json = new JSONObject();
					try {
						json.put("phonenum", registerMobile);
						json.put("userhash", userHash);
						json.put("verifycode", verifyCode);
						json.put("userid",
								PreferenceUtils.getString(
										"userid", ""));
						json.put("device", FusionField.deviceJson);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					RaldavanHttpUtil.getInstance().setHttpRegistCallback(this);
					RaldavanHttpUtil
							.getInstance()
							.postRegistToServer(
									"{idsServer}/register/mobile"
											.replace(
													"{idsServer}",
													FusionField.getids_server()),
									json);
				} else {
					// Registration and reset continue on the password screen, which receives the
					// number, hash and digest.
					Bundle bundle = new Bundle();
					bundle.putInt("userbehaviour", mUserStatus);
					bundle.putString("registerMobile", registerMobile);
					bundle.putString("registerUserHash", userHash);
					bundle.putString("verifycode", verifyCode);
					startActivity(RaldavanKindSetPasswordActivity.class, bundle);
					this.finish();
				}

			} else {
				mLinearLayoutErrorContent.setVisibility(View.VISIBLE);
				mTvError.setText(getString(R.string.verify_mobile_error));
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onHttpReturn(int ErrorCode, Object obj) {
		// status 0: reply to the verify code request; status 1: reply to the mobile binding
		if (mCurrentStatus == 0) {
			// The state moves on after any code reply, success or not, so the next callback is
			// treated as the binding reply.
			mCurrentStatus = 1;
			// Code -1 is shown as a network error and code 1 is success. Any other code is handed
			// back to the caller together with the server message.
			if (-1 == ErrorCode) {
				mLinearLayoutErrorContent.setVisibility(View.VISIBLE);
				mTvError.setText(getString(R.string.net_error));
			} else if (1 == ErrorCode) {
				// The stored value is what the next-step check compares against, and the number is
				// also saved as the user name.
				verifyCode = obj.toString();
				PreferenceUtils.commitString("userName",
						registerMobile);
			} else {
				// The status and message go back as the result, and the activity closes 200 ms
				// later.
				Intent i = new Intent();
				i.putExtra("verifystatus", ErrorCode);
				i.putExtra("verifymessage", obj.toString());
				setResult(Activity.RESULT_OK, i);
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						RaldavanKindVerifyMobileActivity.this.finish();
					}

				}, 200);
			}
		} else if (mCurrentStatus == 1) {
			// A successful binding saves the number as both phone and user name and moves on to
			// the login screen.
			if (1 == ErrorCode) {
				showToast(getString(R.string.bundle_mobile_success));
				PreferenceUtils.commitString("phonenum",
						registerMobile);
				PreferenceUtils.commitString("userName",
						registerMobile);
				
				startActivity(RaldavanKindLoginActivity.class);
				this.finish();
			} else if (-1 == ErrorCode) {
				mLinearLayoutErrorContent.setVisibility(View.VISIBLE);
				mTvError.setText(getString(R.string.net_error));
			} else {
				Intent i = new Intent();
				i.putExtra("verifystatus", ErrorCode);
				i.putExtra("verifymessage", obj.toString());
				setResult(Activity.RESULT_OK, i);
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						RaldavanKindVerifyMobileActivity.this.finish();
					}

				}, 200);
			}
		}
	}
}
