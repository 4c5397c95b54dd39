/*
 * One screen edits either a nickname or an email address, chosen by the int extra "userbehaviour":
 * 128 selects nickname and 256 selects email. initViews reads that value into mUserStatus and sets
 * the title, hint and icon from it. onClick uses the same value to validate the text and hand it
 * back to the launching screen as a RESULT_OK intent with a "nick" or "email" extra. Nothing is
 * saved here.
 */
package com.raldavan.kind.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raldavan.base.BaseActivity;
import com.raldavan.kind84_15.R;
import com.raldavan.util.LogUtil;
import com.raldavan.util.StringUtil;
import com.umeng.analytics.MobclickAgent;

/**
 * 修改昵称
 */
public class RaldavanKindNickActivity extends BaseActivity implements View.OnClickListener{
	
	public final static String TAG = RaldavanKindNickActivity.class.getName();
	
	private LinearLayout mTitleContain ;
	private Button mBtnBack ;
	private TextView mTvTitle ;
	private EditText mEtNick ;
	private Button mBtnSave ;
	private ImageView mIvIcon ;
	/**
	 * mUserStatus selects both the setup in initViews and the branch on save. Any value other than
	 * 128 or 256 leaves the layout's default title and hint, and Save then does nothing.
	 */
	private int mUserStatus = 0 ;  //标志位：128：昵称；256：邮箱
	
	private LinearLayout mLinearLayoutErrorContainer = null ;
	private TextView mTvErrorContent = null ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_nick);
		initViews();
		initDatas();
	}

	@Override
	public void initViews() {
		mTitleContain = (LinearLayout)findViewById(R.id.nick_title);
		mBtnBack = (Button)mTitleContain.findViewById(R.id.base_btn_back);
		mTvTitle = (TextView)mTitleContain.findViewById(R.id.base_tv_title);
		mEtNick = (EditText)findViewById(R.id.nick_et_mobile);
		mBtnSave = (Button)findViewById(R.id.nick_btn_save);
		mIvIcon = (ImageView)findViewById(R.id.nick_iv_mobile);
		
		mLinearLayoutErrorContainer = (LinearLayout)findViewById(R.id.nick_error_content_linear);
		mTvErrorContent = (TextView)findViewById(R.id.nick_error_content);
		
		if(null != getIntent()){
			// Bundle.getInt returns 0 when "userbehaviour" is missing, which falls into the
			// "neither mode" case.
			mUserStatus = getIntent().getExtras().getInt("userbehaviour"); 
			
			if(128 == mUserStatus){
				mTvTitle.setText(getString(R.string.nick));
				mEtNick.setHint(getString(R.string.nick_hint));
				mIvIcon.setBackgroundResource(R.drawable.ic_login_usr);
			}else if(256 == mUserStatus){
				mTvTitle.setText(getString(R.string.email));
				mEtNick.setHint(getString(R.string.email_hint));
				mIvIcon.setBackgroundResource(R.drawable.ic_email);
			}
		}
		
		mBtnBack.setOnClickListener(this);
		mBtnSave.setOnClickListener(this);
	}
	
	@Override
	public void initDatas() {

	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(this);
		
		// Records an "Out" entry with LogUtil under code 17, paired with the "In" entry in
		// onResume.
		LogUtil.record(17, "Out", "");
			
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		MobclickAgent.onPageStart(TAG); //统计页面
		MobclickAgent.onResume(this);
		
		LogUtil.record(17, "In", "");
			
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()){
		case R.id.base_btn_back :
			finish();
			break;
		case R.id.nick_btn_save :  // 保存
				if(128 == mUserStatus){    // 设置昵称
					String nick = mEtNick.getText().toString();
					
					// An empty nickname keeps the screen open and shows nick_null in the error
					// area.
					if(!StringUtil.isEmpty(nick)){
						Intent i = new Intent();
						i.putExtra("nick", nick);
						// Only the typed text goes back, as the "nick" extra; the receiving screen
						// decides what to do with it.
						setResult(RESULT_OK, i);
						
						finish();
						
					}else{
						mLinearLayoutErrorContainer.setVisibility(View.VISIBLE);
						mTvErrorContent.setText(getString(R.string.nick_null));
					}
					
						} else if(256 == mUserStatus){    //设置邮箱
							String email = mEtNick.getText().toString();
							
					// 邮箱名不为空并且邮箱名称格式正确
					if(!StringUtil.isEmpty(email)){
						// An empty address and a malformed one both show the same email_null
						// message; only text that passes StringUtil.isEmail is returned.
						if(StringUtil.isEmail(email)){
							Intent i = new Intent();
							i.putExtra("email", email);
							setResult(RESULT_OK, i);
							
							finish();
						}else{
							mLinearLayoutErrorContainer.setVisibility(View.VISIBLE);
							mTvErrorContent.setText(getString(R.string.email_null));
						}
					
					} else{
						mLinearLayoutErrorContainer.setVisibility(View.VISIBLE);
						mTvErrorContent.setText(getString(R.string.email_null));
					}
				}
			
			break;
		}
	}
}
