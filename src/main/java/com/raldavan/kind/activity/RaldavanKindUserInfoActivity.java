/*
 * Shows the signed-in user's profile, read from preferences, and lets the user edit the nickname,
 * email and sex, bind a phone, change the password, or log out. Nickname and email edits come back
 * through onActivityResult, and sex edits come from the inner dialog; each one sets change_status
 * and calls commitUserinfo, which posts the full record to the server. The HTTP utility then calls
 * onHttpReturn. On success it writes only the changed value into preferences, and in every case it
 * calls onRefresh, which redraws all views from preferences. The callback is registered in
 * initDatas and removed in onDestroy, and both popups reuse the one mPopupWindow field.
 */
package com.raldavan.kind.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raldavan.base.BaseActivity;
import com.raldavan.business.IRaldavanBusinessInterface;
import com.raldavan.business.RaldavanHttpUtil;
import com.raldavan.kind.config.FusionField;
import com.raldavan.kind84_15.R;
import com.raldavan.util.Debug;
import com.raldavan.util.LogUtil;
import com.raldavan.util.PreferenceUtils;
import com.raldavan.util.StringUtil;
import com.raldavan.widget.CircleImageView;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户信息页面<br/>
 * 功能：显示用户信息，用户可选择修改其中的信息 <br/>
 */
public final class RaldavanKindUserInfoActivity extends BaseActivity implements View.OnClickListener, IRaldavanBusinessInterface.IHttpCallback {
    /**
     * Used as the page name for the analytics page start and end calls in onResume and onPause.
     */
    private static final String TAG = RaldavanKindUserInfoActivity.class.getName();
    private LinearLayout mTitleContain; // 标题栏容器
    private Button mBtnBack; // 返回按钮
    private TextView mTvTitle; // 标题

    private RelativeLayout mRelayHead; // 头像容器
    private CircleImageView mIvHead; // 用户头像
    private RelativeLayout mRelayNick; // 昵称容器
    private TextView mTvNick; // 用户昵称
    private RelativeLayout mRelaySex; // 性别容器
    private TextView mTvAccount; //用户帐号
    private TextView mTvSex; // 用户性别
    private RelativeLayout mRelayModifyPwd; // 修改密码容器
    private RelativeLayout mRelayEmail; // 邮箱容器
    private TextView mTvMobile; // 用户手机号
    private ImageView mIvMobileSelected; // 手机绑定标志
    private TextView mTvEmail; // 用户邮箱
    private RelativeLayout mRelayExit; // 退出按钮
    private RelativeLayout mRelayBundleMobile; // 绑定手机布局
    /**
     * nickname, email and sexValue hold the edited value from the moment it is committed until
     * onHttpReturn. They reach preferences only when the server reports success.
     */
    private String nickname;// 用户昵称
    private String email;
    /**
     * Stays 0 until the sex dialog sets it to 1 or 2; refreshSexText changes the label only for
     * those two values.
     */
    private int sexValue = 0;
    /**
     * Re-read from preferences by onRefresh and sent unchanged in every commit, since this page
     * never edits it.
     */
    private int age;
    private String username;
    private String userhash;
    private int userid = 0;
    /**
     * Refreshed by onRefresh and sent in every commit body.
     */
    private String phonenum;

    /**
     * request code
     */
    private int REQUEST_NICK = 2;

    /**
     * user status,用户来源状态
     */
    private int mUserStatus = 0;

    /**
     * 弹出窗口
     */
    private PopupWindow mPopupWindow = null;

    /**
     * Static, so every instance of this activity shares it. It tells onHttpReturn which field the
     * last commit changed. While it is still -1, a successful response saves nothing.
     */
    private static int change_status = -1;
    private static final int CHANGE_STATUS_NICK = 1;
    private static final int CHANGE_STATUS_SEX = 2;
    private static final int CHANGE_STATUS_EMAIL = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews calls findViewById, or every lookup returns
        // null.
        setContentView(R.layout.activity_userinfo);
        // initViews runs first because onRefresh inside it writes to the views. initDatas then
        // registers the HTTP callback.
        initViews();
        initDatas();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.userinfo_head_container:
                showHeadSelectPopWindow();
                break;
            case R.id.userinfo_nick_container:
                // The nickname and email rows open the same screen with REQUEST_NICK, passing
                // different userbehaviour values (128 and 256). The result is told apart by the
                // "nick" or "email" key in the returned extras.
                Intent intent = new Intent(this, RaldavanKindNickActivity.class);
                intent.putExtra("userbehaviour", 128);// 设置昵称
                this.startActivityForResult(intent, REQUEST_NICK);
                break;
            case R.id.userinfo_sex_container: // 性别选择
                sexSelectDialog(this);
                break;
            case R.id.userinfo_modify_pwd_container:
                startActivity(RaldavanKindModifyPasswordActivity.class);
                break;
            case R.id.userinfo_mobile_container: // 绑定手机号
                Bundle bundle = new Bundle();
                bundle.putInt("userbehaviour",8);
                // The stored phone number is passed under the "userName" key, or an empty string
                // if none is stored.
                bundle.putString("userName",PreferenceUtils.getString("phonenum",""));
                startActivity(RaldavanKindRegisterActivity.class,bundle);
                break;
            case R.id.userinfo_email_container: // 邮箱绑定
                Intent mIntent = new Intent(this, RaldavanKindNickActivity.class);
                mIntent.putExtra("userbehaviour", 256);
                this.startActivityForResult(mIntent, REQUEST_NICK);
                break;
            case R.id.userinfo_exit_container:
                showLogoutConfirm();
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
        // When the page was started with userbehaviour 2048, back opens RaldavanKindActivity
        // before finishing; otherwise back only finishes.
        if (2048 == mUserStatus) {
            startActivity(RaldavanKindActivity.class);
            finish();
        } else {
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(TAG);
        MobclickAgent.onPause(this);
        // 日志
        LogUtil.record(15, "Out", "");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters this activity so later HTTP results are no longer delivered to it.
        RaldavanHttpUtil.getInstance().removeCallbacks(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(TAG);
        MobclickAgent.onResume(this);
        // Re-reads preferences each time the page comes to the front, so it shows the current
        // stored values and not only those read at creation.
        onRefresh();// 刷新用户信息
        // 日志
        LogUtil.record(15, "In", "");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results that carry data are handled; a cancelled child screen changes
        // nothing.
        if ((data != null) && (resultCode == RESULT_OK)) {
            // The label is updated at once, but preferences change only after the server confirms.
            // On failure, onRefresh in onHttpReturn puts the stored value back on screen.
            if (data.getExtras().containsKey("nick")) {
                nickname = data.getExtras().getString("nick");
                mTvNick.setText(nickname);
                change_status = CHANGE_STATUS_NICK;
                commitUserinfo(change_status);
            }
            if (data.getExtras().containsKey("email")) {
                email = data.getExtras().getString("email");
                mTvEmail.setText(email);
                change_status = CHANGE_STATUS_EMAIL;
                commitUserinfo(change_status);
            }
        }
    }

    @Override
    public void initViews() {
        mTitleContain = (LinearLayout) findViewById(R.id.userinfo_title);
        mBtnBack = (Button) mTitleContain.findViewById(R.id.base_btn_back);
        mTvTitle = (TextView) mTitleContain.findViewById(R.id.base_tv_title);
        // 初始化内容区域
        mRelayHead = (RelativeLayout) findViewById(R.id.userinfo_head_container);
        mIvHead = (CircleImageView) findViewById(R.id.userinfo_iv_head);
        mRelayNick = (RelativeLayout) findViewById(R.id.userinfo_nick_container);
        mTvNick = (TextView) findViewById(R.id.userinfo_tv_nick);
        mRelaySex = (RelativeLayout) findViewById(R.id.userinfo_sex_container);
        mTvAccount = (TextView) findViewById(R.id.userinfo_username);
        mTvSex = (TextView) findViewById(R.id.userinfo_tv_sex);
        mRelayModifyPwd = (RelativeLayout) findViewById(R.id.userinfo_modify_pwd_container);
        mRelayEmail = (RelativeLayout) findViewById(R.id.userinfo_email_container);
        mTvMobile = (TextView) findViewById(R.id.userinfo_tv_mobile);
        mIvMobileSelected = (ImageView) findViewById(R.id.userinfo_iv_mobile_confirm);
        mTvEmail = (TextView) findViewById(R.id.userinfo_tv_email);
        mRelayExit = (RelativeLayout) findViewById(R.id.userinfo_exit_container);
        mRelayBundleMobile = (RelativeLayout) findViewById(R.id.userinfo_mobile_container);

        // 显示默认标题
        mTvTitle.setText(getString(R.string.user_info));
        // Needs every view found above, since it writes into them. It runs again in onResume.
        onRefresh();// 刷新用户信息对应的数据
        // 事件监听
        mBtnBack.setOnClickListener(this);
        mRelayHead.setOnClickListener(this);
        mRelayNick.setOnClickListener(this);
        mRelaySex.setOnClickListener(this);
        mRelayModifyPwd.setOnClickListener(this);
        mRelayEmail.setOnClickListener(this);
        mRelayExit.setOnClickListener(this);
        mRelayBundleMobile.setOnClickListener(this);
        // 判断来源
        Bundle bundle = this.getIntent().getExtras();
        // An intent without extras leaves mUserStatus at 0. A missing key also yields 0 from
        // Bundle.getInt, so back then just finishes.
        if (bundle != null) {
            this.mUserStatus = bundle.getInt("userbehaviour");
        }
    }

    /**
     * 刷新用户数据
     */
    private void onRefresh() {
        // 获取用户昵称
        String sNick = PreferenceUtils.getString("nick", PreferenceUtils.getString("userName", ""));
        // The nickname falls back to the stored userName, then to an empty string.
        mTvNick.setText(sNick);
        // 获取用户性别
        int iSex = PreferenceUtils.getInt("sex", 1);
        if (1 == iSex) {
            mTvSex.setText(getString(R.string.userinfo_sex_male));
        } else if (2 == iSex) {
            mTvSex.setText(getString(R.string.userinfo_sex_female));
        }
        String sUserName = PreferenceUtils.getString("userName", "");
        mTvAccount.setText(sUserName);
        // 获取手机号
        String sMobile = PreferenceUtils.getString("phonenum", "");
        phonenum = sMobile;
        age = PreferenceUtils.getInt("age", 0);
        // The phone checkmark is visible only when a non-empty number is stored.
        if (!StringUtil.isEmpty(sMobile)) {
            mTvMobile.setText(sMobile);
            mIvMobileSelected.setVisibility(View.VISIBLE);
        } else {
            mTvMobile.setText("");
            mIvMobileSelected.setVisibility(View.GONE);
        }
        // 获取邮箱
        String sEmail = PreferenceUtils.getString("email", "");
        // An empty email shows the "undefined" placeholder text instead of a blank.
        if (!StringUtil.isEmpty(sEmail)) {
            mTvEmail.setText(sEmail);
        } else {
            mTvEmail.setText(getString(R.string.userinfo_email_undefine));
        }
    }

    @Override
    public void initDatas() {
        // Routes results of the user-info post to onHttpReturn.
        RaldavanHttpUtil.getInstance().setHttpUserinfoCallback(this);
    }

    /**
     * 弹出头像选择菜单
     */
    private void showHeadSelectPopWindow() {
        View view = null;
        // The window is built once and reused until a dismiss sets the field back to null. If the
        // logout popup currently holds the field, that window is shown here instead.
        if (mPopupWindow == null) {
            view = LayoutInflater.from(this).inflate(R.layout.dialog_head_container, null);
            mPopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
            // 让popupwindow具有获取焦点的能力
            mPopupWindow.setFocusable(true);
            mPopupWindow.setOutsideTouchable(false);
            view.setOnKeyListener(new View.OnKeyListener() {

                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only the key-down of back dismisses; clearing the field makes the next tap
                    // build a fresh window.
                    if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) { // 按下手机返回键，popupwindow消失
                        if (mPopupWindow != null) {
                            mPopupWindow.dismiss();
                            mPopupWindow = null;
                        }
                    }
                    // Returning false leaves the key event unconsumed.
                    return false;
                }
            });
            LinearLayout linearPhotograph = (LinearLayout) view.findViewById(R.id.item_dialog_userinfo_photograph);
            LinearLayout linearCamera = (LinearLayout) view.findViewById(R.id.item_dialog_userinfo_camera);
            LinearLayout linearCancel = (LinearLayout) view.findViewById(R.id.item_dialog_userinfo_cancel);
            linearPhotograph.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                }
            });
            linearCamera.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                }
            });
            linearCancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mPopupWindow != null) {
                        mPopupWindow.dismiss();
                        mPopupWindow = null;
                    }
                }
            });
        }
        // Anchored to the page's root container and shown at the bottom of the screen.
        mPopupWindow.showAtLocation((View) findViewById(R.id.userinfo_container), Gravity.BOTTOM, 0, 0);
    }

    /**
     * 注销确认
     */
    private void showLogoutConfirm() {
        // Shares mPopupWindow with the head menu, so the window is only built when neither popup
        // is held.
        if (mPopupWindow == null) {
            View view = LayoutInflater.from(this).inflate(R.layout.dialog_op, null);
            mPopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
            // 让popupwindow具有获取焦点的能力
            mPopupWindow.setFocusable(true);
            RelativeLayout rl = (RelativeLayout) view.findViewById(R.id.popupwindows_container);
            // The container must be focusable in touch mode to get key events; otherwise the
            // back-key listener never fires.
            rl.setFocusable(true);
            rl.setFocusableInTouchMode(true);
            rl.setOnKeyListener(new View.OnKeyListener() {

                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    Debug.print(",[onKey],初始化界面");
                    if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) { // 按下手机返回键，popupwindow消失
                        if (mPopupWindow != null) {
                            mPopupWindow.dismiss();
                            mPopupWindow = null;
                        }
                    }
                    return false;
                }
            });

            TextView tvTitle = (TextView) rl.findViewById(R.id.item_reader_delete_title);
            tvTitle.setText(getString(R.string.userinfo_exit_notice));
            Button btnSure = (Button) rl.findViewById(R.id.item_reader_delete_sure);
            btnSure.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // 退出成功，清空保存于内存中的相关数据
                    FusionField.setIsLogined(false);
                    // Logout clears the in-memory login flag, resets the role to 0 and removes
                    // only the saved password. Other profile keys such as userName stay in
                    // preferences.
                    FusionField.setUserRoleEndtate(0);// 更新用户角色
                    PreferenceUtils.removeKey("userpassword");// 清除保存的密码
                    FusionField.userPassword = "";
                    // The field is cleared after dismiss so the next popup request builds a new
                    // window.
                    mPopupWindow.dismiss();
                    mPopupWindow = null;
                    // 跳转到登录界面
                    startActivity(RaldavanKindLoginActivity.class);
                    // Finishing removes this page, so back from the login screen does not return
                    // to it.
                    finish();
                }
            });
            Button btnCancel = (Button) rl.findViewById(R.id.item_reader_delete_cancle);
            btnCancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Debug.print(" ,取消删除");
                    if (mPopupWindow != null) {
                        mPopupWindow.dismiss();
                        mPopupWindow = null;
                    }
                }
            });
        }
        mPopupWindow.showAtLocation((View) findViewById(R.id.userinfo_container), Gravity.CENTER, 0, 0);
    }

    public void sexSelectDialog(Context context) {
        // A new dialog is built on each tap, so its onCreate always reads the current stored sex.
        Dialog sexSelectDialog = new SexSelectDialog(context, R.style.Translucent_NoTitle);
        sexSelectDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        sexSelectDialog.show();
    }

    /**
     * 更新sex值
     */
    private void refreshSexText() {
        // Called only from the dialog's delayed tasks, after sexValue has been set to 1 or 2.
        if (sexValue == 2) {
            mTvSex.setText(getString(R.string.userinfo_sex_female));
        } else if (sexValue == 1) {
            mTvSex.setText(getString(R.string.userinfo_sex_male));
        }
        // Marks the commit as a sex change so that a successful response stores sexValue under
        // "sex".
        change_status = CHANGE_STATUS_SEX;
        commitUserinfo(change_status);
    }

    /**
     * An inner, non-static class, so its click handlers can set the activity's sexValue and call
     * refreshSexText.
     */
    private class SexSelectDialog extends Dialog {

        public SexSelectDialog(Context context) {
            super(context);
        }

        public SexSelectDialog(Context context, int theme) {
            super(context, theme);
        }

        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.item_userinfo_popwindow_sex);
            setCanceledOnTouchOutside(true);
            RelativeLayout relaySexMale = (RelativeLayout) findViewById(R.id.item_dialog_sex_male_container);
            RelativeLayout relaySexFemale = (RelativeLayout) findViewById(R.id.item_dialog_sex_female_container);

            final ImageView ivMale = (ImageView) findViewById(R.id.item_dialog_sex_iv_male);
            final ImageView ivFemale = (ImageView) findViewById(R.id.item_dialog_sex_iv_female);
            // The checkmark starts from the stored sex, not sexValue, so a choice the server
            // rejected is not shown as selected.
            int iSex = PreferenceUtils.getInt("sex", 1);
            if (1 == iSex) {
                ivMale.setVisibility(View.VISIBLE);
                ivFemale.setVisibility(View.GONE);
            } else if (2 == iSex) {
                ivMale.setVisibility(View.GONE);
                ivFemale.setVisibility(View.VISIBLE);
            }

            relaySexMale.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ivMale.setVisibility(View.VISIBLE);
                    ivFemale.setVisibility(View.GONE);
                    sexValue = 1;
                    // Waits 500 ms so the new checkmark is visible before the dialog closes and
                    // the commit starts. The Handler is built on the UI thread inside onClick, so
                    // the task runs there.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            dismiss();
                            refreshSexText();
                        }
                    }, 500);
                }
            });
            relaySexFemale.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ivMale.setVisibility(View.GONE);
                    ivFemale.setVisibility(View.VISIBLE);
                    sexValue = 2;
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            dismiss();
                            refreshSexText();
                        }
                    }, 500);
                }
            });
        }
    }

	@Override
	public void onHttpReturn(int ErrorCode, Object obj) {
		// 1 means success. 0 means the server sent a message in obj, which is shown as is; any
		// other code shows the generic network error text.
		if(1 == ErrorCode){
			showToast(getString(R.string.userinfo_commit_success));
			if(change_status == CHANGE_STATUS_EMAIL){
				PreferenceUtils.commitString("email", email);//保存邮箱数据
			} else if(change_status == CHANGE_STATUS_SEX){
				PreferenceUtils.commitInt("sex", sexValue);//保存性别数据
			} else if(change_status == CHANGE_STATUS_NICK){
				PreferenceUtils.commitString("nick", nickname);//保存昵称数据
			}
		} else {
			showToast(0 == ErrorCode ? obj.toString() : getString(R.string.net_error));
		}
		// Runs on every result. After a failure the label set earlier reverts to the stored value;
		// after success it shows the value just saved.
		onRefresh();// 显示服务器已保存的数据
	}
	/**
	 * 提交用户编辑后的数据
	 * @param status  1:修改昵称
					  2:修改性别
					  3:修改邮箱
	 */
	private void commitUserinfo(int status){
		// The request body has the form {"userinfo": {...}, "device": deviceJson}.
		JSONObject json = new JSONObject();
        JSONObject userinfoJson = new JSONObject();
        try {
        	// 用户信息
			userinfoJson.put("userid", PreferenceUtils.getInt("userid", 0));
			
			// The hash is computed by FusionField.gReshash from the stored userName and the
			// current challenge code.
			userinfoJson.put("userhash", FusionField.gReshash.userhash(PreferenceUtils.getString("userName", ""), FusionField.getChallengcode()));
	        userinfoJson.put("username", PreferenceUtils.getString("userName", ""));
	        userinfoJson.put("phonenum", this.phonenum);
	        // Each commit sends all three editable fields. The changed one comes from the activity
	        // field and the others from preferences. For example, a sex change to 2 sends sex 2
	        // along with the stored nick and email.
	        if(CHANGE_STATUS_NICK == status){
	        	userinfoJson.put("nickname", nickname);
	        	userinfoJson.put("sex", PreferenceUtils.getInt("sex", 0));
	        	userinfoJson.put("email", PreferenceUtils.getString("email", ""));
	        } else if(CHANGE_STATUS_SEX == status){
	        	userinfoJson.put("nickname", PreferenceUtils.getString("nick", ""));
	        	userinfoJson.put("sex", this.sexValue);
	        	userinfoJson.put("email", PreferenceUtils.getString("email", ""));
	        } else if(CHANGE_STATUS_EMAIL == status){
	        	userinfoJson.put("nickname", PreferenceUtils.getString("nick", ""));
	        	userinfoJson.put("sex", PreferenceUtils.getInt("sex", 0));
	        	userinfoJson.put("email", this.email);
	        }
	        userinfoJson.put("age", this.age);
	        json.put("userinfo", userinfoJson);
	        json.put("device", FusionField.deviceJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
        // The "{idsServer}" placeholder is replaced with the configured server address. The result
        // arrives later through onHttpReturn.
        RaldavanHttpUtil.getInstance().postUserinfoToServer("{idsServer}/register/userinfo".replace("{idsServer}", FusionField.getids_server()),json);
	}
}
