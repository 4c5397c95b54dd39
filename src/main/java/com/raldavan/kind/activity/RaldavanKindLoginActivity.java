/*
 * Logs a user in and hands the result back to the caller. A click validates the fields, derives a
 * user hash from the name and challenge code, and posts the credentials plus device JSON to the
 * identity server's mobile login path. On success onHttpReturn saves the profile to preferences.
 * If the account has no phone number, it opens the register screen. Otherwise it requests the user
 * role, whose answer passes through mHandler to record an end date and finish with RESULT_OK. Each
 * callback is registered on the shared RaldavanHttpUtil just before its request and removed in
 * onDestroy.
 */
package com.raldavan.kind.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raldavan.apputils.resHash.hashjni;
import com.raldavan.base.BaseActivity;
import com.raldavan.business.IRaldavanBusinessInterface;
import com.raldavan.business.RaldavanHttpUtil;
import com.raldavan.kind.config.AppHelper;
import com.raldavan.kind.config.FusionField;
import com.raldavan.kind.model.DeviceModel;
import com.raldavan.kind.model.UserModel;
import com.raldavan.kind.model.UserRoleModel;
import com.raldavan.kind84_15.R;
import com.raldavan.util.Debug;
import com.raldavan.util.LogUtil;
import com.raldavan.util.MD5;
import com.raldavan.util.PreferenceUtils;
import com.raldavan.util.StringUtil;
import com.raldavan.widget.MyEditText;
import com.raldavan.widget.ProgressDialog;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.UmengRegistrar;

import org.json.JSONException;
import org.json.JSONObject;

 /**
 * 登录activity
 */
public class RaldavanKindLoginActivity extends  BaseActivity implements View.OnClickListener,IRaldavanBusinessInterface.IHttpCallback,IRaldavanBusinessInterface.IHttpUserRoleCallback {
	public static final String TAG =  RaldavanKindLoginActivity.class.getName();// 该类的Tag
	
	private Button mBtnBack;// 标题栏返回
	private TextView mTvTitle; // 界面中间标题
	private TextView mTvForgetPwd;   //忘记密码
	private TextView mTvRegister; //注册
	private LinearLayout mLinearLayoutErrorContent;//错误信息的layout
	private TextView  mTvError;//错误信息
	private MyEditText mEtUserName;     //用户名
	private MyEditText mEtPassword;     //密码
	private Button mBtnLogin;  //登录按钮
	
	private LinearLayout mTitleContain;	//返回界面的title控件
	private String userHash = null;	
	private String userName;
	private String userPwd;
	private ProgressDialog mProgressDialog = null;	
	/**
	 * what-code for the single message mHandler understands, carrying the role status in arg1 and
	 * the model in obj.
	 */
	private static final int HANDLE_USERROLE_RETURN = 1;
	private UserModel userModel = null;
	
	/**
	 * Built as a field, so it binds to the main looper; role results are handled and the activity
	 * is finished on the UI thread whichever thread delivered them.
	 */
	private Handler mHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLE_USERROLE_RETURN:				
				UserRoleModel item = (UserRoleModel)msg.obj;
				int status = msg.arg1;				
				// The end date is recorded only for status 200 with a model. The loop takes the
				// first entry whose magazineid equals the app type id and ignores later matches.
				// For example, entries with ids 5 and 7 under app type 7 store the second entry's
				// enddate. The result is returned either way.
				if ((status == 200) && (item != null)) { 
					for (int i=0;i<item.data.size();i++) {
						if (item.data.get(i).magazineid == AppHelper.getAppTypeId()) {
							FusionField.setUserRoleEndtate(String.valueOf(item.data.get(i).enddate));
							break;
						}
					}
				}
				//setResult 是将某个值返回给调用者				
				Intent i = new Intent();
				// userModel is the value cast in onHttpReturn and can be null if login returned no
				// model, since the role request is also made in that case.
				i.putExtra("requestCode", userModel);
				setResult(RESULT_OK, i);
				finish();
				break;
			}
		}
	};												
				
	/* 当程序被调用时产生的第一个状态, 即系统需要显示这个程序.当程序每次被激活时都会调用这个方法. 通常这个方法被用来产生程序的界面及其它程序启动时所需要的资源	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		initViews();
	}
	
	/** 实现View controller的加载*/
	@Override
	public void initViews() {		
		 mTitleContain = (LinearLayout)findViewById(R.id.login_title);
		 mBtnBack = (Button)mTitleContain.findViewById(R.id.base_btn_back);
		 mTvTitle = (TextView)mTitleContain.findViewById(R.id.base_tv_title);
	
		 mLinearLayoutErrorContent = (LinearLayout) findViewById(R.id.login_error_content_linear);	
		 mTvError = (TextView) findViewById(R.id.login_error_content);
	     mEtUserName  = (MyEditText) findViewById(R.id.login_et_usrname);
	     mEtPassword = (MyEditText) findViewById(R.id.login_et_usrpasswd);	     
	     mTvForgetPwd = (TextView) findViewById(R.id.login_tv_forget_pwd);
	     mBtnLogin = (Button) findViewById(R.id.login_btn_login);
	     mTvRegister = (TextView) findViewById(R.id.login_tv_register);
	     //设置头部的string
		 mTvTitle.setText(getString(R.string.login));
		 //监听在主界面的TextView
		 mTvForgetPwd.setOnClickListener(this);
		 mTvRegister.setOnClickListener(this);
		 mBtnBack.setOnClickListener(this);
		 mBtnLogin.setOnClickListener(this);
	} 
	
	/**
	 * 读取并填充相关的数据 
	 */
	@Override
	public void initDatas() {		
		// Called from onResume rather than onCreate, so the fields are refilled from the saved
		// user name and the in-memory password on every resume.
		userName = PreferenceUtils.getString("userName", "");
		userPwd = FusionField.userPassword;
		if (!StringUtil.isEmpty(userName)) {
		    mEtUserName.setText(userName);
		}
		if (!StringUtil.isEmpty(userPwd)) {
			mEtPassword.setText(userPwd);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(TAG); // 统计页面
		MobclickAgent.onResume(this);
		initDatas();
		// Intent extras are applied after initDatas, so a name or password passed in takes
		// precedence over the stored values.
		if (getIntent().getExtras() != null) {
			String name = getIntent().getExtras().getString("username");
			String pwd = getIntent().getExtras().getString("userpassword");
			if (!StringUtil.isEmpty(name)) {
                mEtUserName.setText(name);
            }
			if (!StringUtil.isEmpty(pwd)) {
				mEtPassword.setText(pwd);
			}
		}
		
		LogUtil.record(2,"In","");
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
        // A dialog still showing when the activity is destroyed would leak its window, so it is
        // dismissed and cleared here.
        if (mProgressDialog != null) {
        	mProgressDialog.dismiss();
        	mProgressDialog = null;
        }
        // Unregisters this activity from the shared HTTP helper so late login or role replies do
        // not reach a destroyed screen.
        RaldavanHttpUtil.getInstance().removeCallbacks(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG); // 统计页面
		MobclickAgent.onPause(this);
		LogUtil.record(2,"Out","");
	}

	/**
	 * add click listener of this class
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {		
		case R.id.login_btn_login:
			userName = mEtUserName.getText().toString().trim();
			userPwd = mEtPassword.getText().toString().trim();
			// Both fields are checked after trimming; an empty value shows the inline error and
			// stops before any hash or request is made.
			if (StringUtil.isEmpty(userName) || StringUtil.isEmpty(userPwd)) {
				mLinearLayoutErrorContent.setVisibility(View.VISIBLE);
				mTvError.setText(getString(R.string.login_usr_passwd_null));
				return;
			}
				
			// The hashjni instance is created lazily once and kept in FusionField for reuse by
			// later logins.
			if (FusionField.gReshash == null) { //gReshash 全局变量
				FusionField.gReshash =new hashjni(); //初始化
			}
			
			userHash = FusionField.gReshash.userhash(userName,FusionField.getChallengcode());//先通过用户名生成hash
			
			DeviceModel deviceModel = new DeviceModel();	//新建一个设备model
			deviceModel.machinecode = AppHelper.getMachineCode(RaldavanKindLoginActivity.this);
			deviceModel.clientplatform = AppHelper.getClientPlatform(this);
			deviceModel.apptypeid = AppHelper.getAppTypeId();
			deviceModel.appversion = AppHelper.getVersionCode();
			deviceModel.bundleid = AppHelper.getBundleId();
			deviceModel.devicemodel = AppHelper.getDevicemodel();
			deviceModel.resolution = AppHelper.getResolution(RaldavanKindLoginActivity.this);
			deviceModel.systemverion = AppHelper.getOSVersionName();
			deviceModel.system = AppHelper.getOSName();	
			deviceModel.devicetoken_umeng = UmengRegistrar.getRegistrationId(RaldavanKindLoginActivity.this);			
			
		    //创建json对象，装载设备信息
			JSONObject deviceJson = new JSONObject();		
			final JSONObject jsonObject = new JSONObject();			
			try {
				deviceJson.put("machinecode", deviceModel.machinecode);
				deviceJson.put("clientplatform", deviceModel.clientplatform);
				deviceJson.put("apptypeid", deviceModel.apptypeid);
				deviceJson.put("appversion", deviceModel.appversion);
				deviceJson.put("bundleid", deviceModel.bundleid);
				deviceJson.put("devicemodel", deviceModel.devicemodel);
				deviceJson.put("resolution", deviceModel.resolution);
				deviceJson.put("systemverion", deviceModel.systemverion);
				deviceJson.put("system", deviceModel.system);
				deviceJson.put("devicetoken_umeng", deviceModel.devicetoken_umeng);		
				// The device JSON is kept globally in FusionField as well as nested into this
				// login body.
				FusionField.deviceJson = deviceJson;
				
				jsonObject.put("username", userName);
				jsonObject.put("userhash", userHash);
				jsonObject.put("password", userPwd);
				jsonObject.put("device", FusionField.deviceJson);
			} catch (JSONException e) {				
				e.printStackTrace();
			}
			// A fresh dialog is created per attempt; onHttpReturn or onHttpUserRoleCallback
			// dismisses and nulls it.
			mProgressDialog = ProgressDialog.createDialog(RaldavanKindLoginActivity.this);
			mProgressDialog.setMessage(getString(R.string.login_ing));
			mProgressDialog.show();
			//向服务器发送登录信息			
			new Handler().post(new Runnable() {				
				@Override
				public void run() {											
				    //调用登录接口					
				    RaldavanHttpUtil.getInstance().setHttpLoginCallback(RaldavanKindLoginActivity.this) ;
					RaldavanHttpUtil.getInstance().postLoginToServer("{idsServer}/login/mobile".replace("{idsServer}", FusionField.getids_server()),jsonObject);
				 }
			});	
			break;			
		case R.id.login_tv_forget_pwd:
			Bundle mBundle = new Bundle();
			// The forgot-password, register and phone-less login flows all open
			// RaldavanKindRegisterActivity and are told apart only by the userbehaviour value
			// passed.
			mBundle.putInt("userbehaviour", 32);
			startActivity(RaldavanKindRegisterActivity.class,mBundle);
			//调用record方法进行记录
			LogUtil.record(2,"forgotPwd","");
			//采集forgotPwd事件
			MobclickAgent.onEvent(RaldavanKindLoginActivity.this, "forgotPwd");
			break;
		case R.id.login_tv_register:
			Bundle bundle = new Bundle();
			bundle.putInt("userbehaviour", 2);
			startActivity(RaldavanKindRegisterActivity.class,bundle);	        	
			break;
		case R.id.base_btn_back:
			onBackPressed();
			break;
		default:
			break;
		}
	}
    
	@Override
	public void onBackPressed() {
	    Debug.print("logined:" + FusionField.getIsLogined());
		Debug.print("phonenum:" + PreferenceUtils.getString("phonenum", ""));
		// Both the title back button and the system back key route here; a logged-in user without
		// a stored phone number cannot leave this screen by going back.
		if (FusionField.getIsLogined() && StringUtil.isEmpty(PreferenceUtils.getString("phonenum", ""))) {
			return;
		}
		finish();
	 }
	
	
	@Override
	public void onHttpReturn(int ErrorCode, Object obj) {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		
		// ErrorCode -1 shows the network error, 0 shows the server message through obj.toString(),
		// and 1 is success. Any other value only dismisses the dialog.
		if (-1==ErrorCode) {//net error	
			mLinearLayoutErrorContent.setVisibility(View.VISIBLE);
			mTvError.setText(getString(R.string.net_error));
		} else if (0 == ErrorCode) {
			mLinearLayoutErrorContent.setVisibility(View.VISIBLE);
			mTvError.setText(obj.toString());				
		} else if (1 == ErrorCode) { // Save userImfo in Preferences success
			showToast(getString(R.string.login_success));
			FusionField.setIsLogined(true);
			userModel = (UserModel) obj;		
			if (null != userModel) {
				PreferenceUtils.commitString("userName", userModel.username);
				PreferenceUtils.commitString("userpassword", MD5.md5(userModel.username + userPwd));// 只保存密码摘要，供修改密码时核对
				FusionField.userPassword = userPwd;
				PreferenceUtils.commitInt("userid", userModel.userid);
				PreferenceUtils.commitString("phonenum", userModel.phonenum);					
				PreferenceUtils.commitString("nick", userModel.nick);
				PreferenceUtils.commitString("age", userModel.age);
				PreferenceUtils.commitString("email", userModel.email);
				PreferenceUtils.commitString("level", userModel.level);
				PreferenceUtils.commitString("assets", userModel.assets);
				PreferenceUtils.commitInt("sex", userModel.sex);
				
				//开启线程添加别名
				new AppHelper.AddAliasTask("REG","RALDAVAN_USERGROUP").execute();
				new AppHelper.AddAliasTask(String.valueOf(userModel.userid),"RALDAVAN_USERID").execute();
			}
			
			//根据注册情况跳转到不同的地方
			if (null != userModel && StringUtil.isEmpty(userModel.phonenum)) {
				Bundle bundle = new Bundle();
				bundle.putInt("userbehaviour", 8);  //user_behaviour=8
				bundle.putString("userName", userName);
				startActivity(RaldavanKindRegisterActivity.class,bundle);
			} else {
				//继续回调，请求身份信息
				RaldavanHttpUtil.getInstance().setHttpUserRoleCallback(this);
				RaldavanHttpUtil.getInstance().doGetUserRole();
			}
			
			// INVISIBLE hides a leftover error after success while keeping its space in the
			// layout.
			mLinearLayoutErrorContent.setVisibility(View.INVISIBLE);
			
			LogUtil.record(2,"Login","");
			MobclickAgent.onEvent(RaldavanKindLoginActivity.this, "Login");
		}
	}

	@Override
	public void onHttpUserRoleCallback(int status, UserRoleModel item) {
		Debug.print(TAG+" ,onHttpUserRoleCallback");
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	    // The role result is forwarded as a message so that the UI work and finish run on the main
	    // thread.
	    Message msg = mHandler.obtainMessage(HANDLE_USERROLE_RETURN);
	    msg.arg1 = status;
		msg.obj = item;
		mHandler.sendMessage(msg);
	}
}
