/*
 * Lets a signed-in user change their password. A tap on confirm checks the typed old password
 * against a digest kept in preferences, checks that both new-password fields are filled and equal,
 * and only then posts a JSON request through the shared RaldavanHttpUtil instance. The reply comes
 * back in onHttpReturn, which works only because initDatas registered this activity as the modify
 * callback first. On success, the stored digest and FusionField.userPassword are updated from
 * mNewPwd. mNewPwd is the field that carries the submitted value from the click to the reply.
 */
package com.raldavan.kind.activity;

import android.os.Bundle;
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
import com.raldavan.util.LogUtil;
import com.raldavan.util.MD5;
import com.raldavan.util.PreferenceUtils;
import com.raldavan.util.StringUtil;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改密码
 */
public class RaldavanKindModifyPasswordActivity extends BaseActivity implements View.OnClickListener,IRaldavanBusinessInterface.IHttpCallback{
	
	public final static String TAG = RaldavanKindModifyPasswordActivity.class.getName();
	
	private LinearLayout mTitleContain ;
	private Button mBtnBack ;
	private TextView mTvTitle ;
	
	
	private EditText mEtOldPwd ;

	private EditText mEtNewPwd ;

	private EditText mEtNewPwdConfirm ;
	
	/**
	 * Error panel: it starts hidden, every failed check or failed reply makes it visible, and
	 * nothing here hides it again, so later errors only replace the text.
	 */
	private LinearLayout mLinearLayoutErrorContent ;
	
	private TextView mTvError ;
	
	private Button mBtnConfirm ;
	
	
	/**
	 * These are filled from the edit texts on each confirm tap. mNewPwd is read again in
	 * onHttpReturn, so it must still hold the value that was posted.
	 */
	private String mOldPwd ;
	private String mNewPwd ;
	private String mNewPwdConfirm ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_modify_password);
		initViews();
		initDatas();
	}

	@Override
	public void initViews() {
		mTitleContain = (LinearLayout)findViewById(R.id.modify_password_title);
		mBtnBack = (Button)mTitleContain.findViewById(R.id.base_btn_back);
		mTvTitle = (TextView)mTitleContain.findViewById(R.id.base_tv_title);
		
		mLinearLayoutErrorContent = (LinearLayout)findViewById(R.id.modify_password_error_content_linear);
		mTvError = (TextView)findViewById(R.id.modify_password_error_content);
		mEtOldPwd = (EditText)findViewById(R.id.modify_password_et_old_pwd);
		mEtNewPwd = (EditText)findViewById(R.id.modify_password_et_new_pwd);
		mEtNewPwdConfirm = (EditText)findViewById(R.id.modify_password_et_new_pwd_confirm);
		mBtnConfirm = (Button)findViewById(R.id.modify_password_btn_confirm);
		
		mTvTitle.setText(getString(R.string.modify_password));
		mBtnBack.setOnClickListener(this);
		mBtnConfirm.setOnClickListener(this);
		
	}

	@Override
	public void initDatas() {
		// The shared HTTP helper gets this activity as its modify callback, which is how the
		// result of postModifyToServer reaches onHttpReturn.
		RaldavanHttpUtil.getInstance().setHttpModifyCallback(this);	
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(this);
		// Records an "Out" entry with LogUtil under the same code that onResume uses for "In".
		LogUtil.record(7, "Out", "");
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		MobclickAgent.onPageStart(TAG); //统计页面
		MobclickAgent.onResume(this);
		LogUtil.record(7, "In", "");
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()){
		
		case R.id.base_btn_back:
			finish();
			break;
			
		case R.id.modify_password_btn_confirm :
			mOldPwd = mEtOldPwd.getText().toString();
			mNewPwd = mEtNewPwd.getText().toString();
			mNewPwdConfirm = mEtNewPwdConfirm.getText().toString();
			
			String userPwdDigest = PreferenceUtils.getString("userpassword", "");
				// Checks run in this order: old password not empty, old password matches, both new
				// fields filled, new fields equal. An empty old password and empty new fields both
				// show the same modify_pwd_null message.
				if(!StringUtil.isEmpty(mOldPwd)){
					
					// The old password is verified on the device. The stored userName and the
					// typed text are joined and hashed with MD5, then compared with the stored
					// digest. For example, userName "amy" and input "123" hash the string
					// "amy123".
					if(userPwdDigest.equals(MD5.md5(PreferenceUtils.getString("userName", "") + mOldPwd))){
						
						if (!StringUtil.isEmpty(mNewPwd) && !StringUtil.isEmpty(mNewPwdConfirm)){
							
							if(mNewPwd.equals(mNewPwdConfirm)){
								
								/*
								 * reason 为change，是种标识，userhash 由验证码得到
								 */
								JSONObject json = new JSONObject();
								try {
									json.put("reason", "change");
									json.put("phonenum", PreferenceUtils.getString("phonenum", ""));
									// userhash comes from FusionField.gReshash, built from the
									// stored userName and the current challenge code in
									// FusionField.
									json.put("userhash", FusionField.gReshash.userhash(PreferenceUtils.getString("userName", ""),FusionField.getChallengcode()));
									json.put("oldpassword", mOldPwd);
									json.put("password", mNewPwd);
									// "code" is sent as an empty string on this change path.
									json.put("code", "");
									json.put("device", FusionField.deviceJson);
										
								} catch (JSONException e) {
									// A JSONException is only printed, so the request is still
									// posted with whatever fields were added before the failure.
									e.printStackTrace();
								}
							
								// The URL comes from a template whose {idsServer} placeholder is
								// replaced by the server that FusionField.getids_server() returns.
								RaldavanHttpUtil.getInstance().postModifyToServer("{idsServer}/register/password".replace("{idsServer}", FusionField.getids_server()), json);
								
							
							} else{  //两次输入的新密码不一致
								mLinearLayoutErrorContent.setVisibility(View.VISIBLE);
								mTvError.setText(getString(R.string.modify_pwd_difference));
							}
							
							
						} else{
							mLinearLayoutErrorContent.setVisibility(View.VISIBLE);
							mTvError.setText(getString(R.string.modify_pwd_null));
						}
						
					} else{  // 输入的原密码与当前密码不一致
						mLinearLayoutErrorContent.setVisibility(View.VISIBLE);
						mTvError.setText(getString(R.string.modify_pwd_currentpwd_error));
					}
					
					
				} else{
					mLinearLayoutErrorContent.setVisibility(View.VISIBLE);
					mTvError.setText(getString(R.string.modify_pwd_null));
				}
			break;
		}
	}

	@Override
	public void onHttpReturn(int ErrorCode, Object obj) {
		
		if (-1 == ErrorCode){
			mLinearLayoutErrorContent.setVisibility(View.VISIBLE);
			mTvError.setText(getString(R.string.net_error));
		}else if (0 == ErrorCode){
		
			mLinearLayoutErrorContent.setVisibility(View.VISIBLE);
			mTvError.setText(obj.toString());
			
		}else if (1 == ErrorCode){ // 密码修改成功
			// The new digest is computed the same way as the check in onClick, so the next change
			// is compared against the new password.
			PreferenceUtils.commitString("userpassword", MD5.md5(PreferenceUtils.getString("userName", "") + mNewPwd));
			FusionField.userPassword = mNewPwd;
			showToast(getString(R.string.modify_pwd_success)); // 提示修改成功
			// Only success closes the screen. Every other branch leaves it open with the error
			// panel showing.
			finish();
			
		}else {
			mLinearLayoutErrorContent.setVisibility(View.VISIBLE);
			mTvError.setText(getString(R.string.server_error));
		}
	}

	
	
}
