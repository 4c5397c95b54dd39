/*
 * Sends free-text user feedback to the server and shows the outcome on the same screen. The submit
 * button is enabled only while the input has text. Tapping it packs the trimmed text, device
 * details and the stored org, user and hash values into a PostFeedbackModel, then hands it to the
 * RaldavanHttpUtil singleton. The result comes back through onHttpFeedbackCallback, which is
 * registered in initDatas and removed in onDestroy so the singleton stops calling into a destroyed
 * screen. MobclickAgent page tracking is paired across onResume and onPause.
 */
package com.raldavan.kind.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.raldavan.base.BaseActivity;
import com.raldavan.business.IRaldavanBusinessInterface;
import com.raldavan.business.RaldavanHttpUtil;
import com.raldavan.kind.config.AppHelper;
import com.raldavan.kind.model.DeviceModel;
import com.raldavan.kind.model.PostFeedbackModel;
import com.raldavan.kind84_15.R;
import com.raldavan.util.Debug;
import com.raldavan.util.LogUtil;
import com.raldavan.util.PreferenceUtils;
import com.raldavan.widget.MyToast;
import com.raldavan.widget.ProgressDialog;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.UmengRegistrar;

/**
 * 反馈activity
 */
@SuppressLint("NewApi")
public class RaldavanKindFeedBackActivity extends BaseActivity implements
		View.OnClickListener, IRaldavanBusinessInterface.IHttpFeedbackCallback {

	private static final String TAG = RaldavanKindFeedBackActivity.class
			.getName();

	private Button mBTCommit = null;
	private EditText mETContext = null;
	private LinearLayout feedbackContextContainer = null;
	private TextView tvFeedback = null;
	private ProgressDialog progressDialog;
	/**
	 * Holds the trimmed text of the last submission; the success callback shows it, so it must be
	 * set before the request is sent.
	 */
	private String mStrContext = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Debug.print(TAG + " OnCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		// initViews must run before initDatas registers the callback, because the callback uses
		// progressDialog and the views that initViews assigns.
		initViews();
		initDatas();
	}

	@Override
	public void finish() {
		super.finish();
		// Applying the slide transition here covers every exit path, including the back button in
		// onClick.
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	@Override
	protected void onDestroy() {
		Debug.print(TAG + " onDestroy");
		super.onDestroy();
		// The singleton keeps a reference to this activity as its feedback callback, so it is
		// dropped here.
		RaldavanHttpUtil.getInstance().removeCallbacks(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(this);
		LogUtil.record(28,"Out","");
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(TAG); //统计页面
		MobclickAgent.onResume(this);
		LogUtil.record(28,"In","");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.base_btn_back:
			finish();
			break;
		case R.id.feedback_btn_commit:
			// A Handler created on the main thread posts the work to run after this click returns,
			// still on the UI thread.
			new Handler().post(new Runnable() {

				@Override
				public void run() {

					RequestParams params = new RequestParams();
					mStrContext = mETContext.getText().toString().trim();
					// Whitespace-only input enables the button, because afterTextChanged checks
					// untrimmed length, but it trims to empty here, so nothing is sent and no
					// dialog appears.
					if (!TextUtils.isEmpty(mStrContext)) {
						params.put("content",
								mStrContext);

						DeviceModel dm = new DeviceModel();
						dm.machinecode = AppHelper
								.getMachineCode(getApplicationContext());
						dm.clientplatform = 4;
						dm.apptypeid = AppHelper.getAppTypeId();
						dm.appversion = AppHelper.getVersionCode();
						dm.bundleid = "";
						dm.devicemodel = AppHelper.getDevicemodel();
						dm.resolution = AppHelper
								.getResolution(RaldavanKindFeedBackActivity.this);
						dm.systemverion = AppHelper.getOSVersionName();
						dm.system = AppHelper.getOSName();
						dm.devicetoken_umeng = UmengRegistrar
								.getRegistrationId(RaldavanKindFeedBackActivity.this);
						PostFeedbackModel pfm = new PostFeedbackModel();
						pfm.device = dm;
						pfm.content = mStrContext;
						pfm.orgid = PreferenceUtils.getString("orgid", "");
						pfm.userid = PreferenceUtils.getString("userid", "");
						pfm.userhash = PreferenceUtils.getString("userhash", "");
						RaldavanHttpUtil.getInstance().doPostFeedbackToServer(pfm);
						// The dialog is shown after the request is queued and is dismissed in
						// onHttpFeedbackCallback whatever the status.
						progressDialog.show();
					}
				}
			});
			break;
		default:
			break;
		}
	}

	@Override
	public void initViews() {
		((TextView) findViewById(R.id.base_tv_title))
				.setText(getString(R.string.feedback));
		findViewById(R.id.base_btn_back).setOnClickListener(this);
		mBTCommit = (Button) findViewById(R.id.feedback_btn_commit);
		mBTCommit.setOnClickListener(this);
		// setOnClickListener marks a view clickable, so disabling must come after it or the button
		// would accept taps with empty input.
		mBTCommit.setActivated(false);
		mBTCommit.setClickable(false);
		progressDialog = ProgressDialog.createDialog(this).setMessage(getResources().getString(R.string.feedback_notice_commit));
		feedbackContextContainer = (LinearLayout)findViewById(R.id.feedback_context_container);
		tvFeedback = (TextView)findViewById(R.id.feedback_success_notice);
		mETContext = ((EditText) findViewById(R.id.feedback_context));
		mETContext.addTextChangedListener(new EditChangedListener());
	}

	@Override
	public void initDatas() {
		RaldavanHttpUtil.getInstance().setHttpFeedbackCallback(this);
	}

	/**
	 * Keeps the submit button's activated and clickable states in step with whether the input
	 * holds any character.
	 */
	class EditChangedListener implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			Debug.print(TAG + "beforeTextChanged s=" + s);
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			Debug.print(TAG + "onTextChanged s=" + s);

		}

		@Override
		public void afterTextChanged(Editable s) {
			Debug.print(TAG + "afterTextChanged s=" + s);
			if (s.length() > 0) {
				mBTCommit.setActivated(true);
				mBTCommit.setClickable(true);
			} else {
				mBTCommit.setActivated(false);
				mBTCommit.setClickable(false);
			}
		}
	}

	@Override
	public void onHttpFeedbackCallback(int errorcode, int status) {
		Debug.print(TAG+"onHttpFeedbackCallback status="+status);
		progressDialog.dismiss();
		// Status 1 is success, -1 a network error and any other value a server-side failure. On
		// success the input area is hidden and the submitted text is shown in its place. Otherwise
		// the input stays so the user can retry.
		if(1==status){
			MyToast.makeText(RaldavanKindFeedBackActivity.this, getResources().getString(R.string.feedback_notice_commit_success), Toast.LENGTH_SHORT).show();
			feedbackContextContainer.setVisibility(View.GONE);
			tvFeedback.setVisibility(View.VISIBLE);
			tvFeedback.setText(mStrContext);
		}else if(-1==status){
			showToast(getResources().getString(R.string.net_error));
		}else{
			showToast(getResources().getString(R.string.feedback_notice_commit_failure));
		}
		
	}
}
