/*
 * Provides a left sliding menu that shows the user's header and a column of navigation rows, each
 * opening another activity with the same slide-in animation. The rows are built in onCreateView
 * from a shared row layout. Its title text, indicator icon and new-badge views are looked up
 * inside each row, so the same child ids resolve to different views per row. onResume re-reads
 * login state, profile preferences and FusionField values each time the menu becomes visible. It
 * pairs its analytics page start with the page end in onPause. The message row's badge follows
 * FusionField's new-message flag, which the application's push handler sets and this fragment
 * clears.
 */
package com.raldavan.kind.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldavan.base.BaseFragment;
import com.raldavan.kind.activity.RaldavanKindCollectionActivity;
import com.raldavan.kind.activity.RaldavanKindDownloadActivity;
import com.raldavan.kind.activity.RaldavanKindLoginActivity;
import com.raldavan.kind.activity.RaldavanKindReadRecordActivity;
import com.raldavan.kind.activity.RaldavanKindSettingActivity;
import com.raldavan.kind.activity.RaldavanKindUserInfoActivity;
import com.raldavan.kind.activity.MagookkindMessageListActivity;
import com.raldavan.kind.activity.MagookkindVipStoreActivity;
import com.raldavan.kind.config.FusionField;
import com.raldavan.kind84_15.R;
import com.raldavan.util.Debug;
import com.raldavan.util.PreferenceUtils;
import com.raldavan.util.StringUtil;
import com.raldavan.widget.CircleImageView;
import com.umeng.analytics.MobclickAgent;

public class LeftSlidingMenuFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Page name reported to analytics in both onResume and onPause, so the start and end events
     * match.
     */
    private static String TAG=LeftSlidingMenuFragment.class.getName();
    private static final int REQUEST_LOGIN = 0x01;

    /**
     * Row containers. Each one is its own click target, and onClick dispatches on its view id.
     */
    private View settingBtnLayout, downloadBtnLayout, collectionBtnLayout, recentReadBtnLayout, messageBtnLayout,vipstoreBtnLayout;
    /**
     * New-message badge inside the message row, shown or hidden from FusionField's flag in
     * onResume and hidden on click.
     */
    private ImageView mivMsgUpdate = null;
    private ImageView ivSex = null;
    private ImageView ivVip = null;
    private TextView tvUserName = null;
    private CircleImageView ivUserLogo = null;
    private ImageView ivUpdate = null;

    private FragmentControlCenter mControlCenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mControlCenter = FragmentControlCenter.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, because the container attaches the returned view itself.
        View view = inflater.inflate(R.layout.main_left_fragment, container, false);

        // The avatar is the only header view with a click listener. The name, VIP and sex views
        // are filled in later, in onResume, so they reflect the current login.
        ivUserLogo= (CircleImageView) view.findViewById(R.id.left_user_logo);
        ivUserLogo.setOnClickListener(this);
        ivVip= (ImageView) view.findViewById(R.id.left_vip);
        tvUserName= (TextView) view.findViewById(R.id.left_username);
        ivSex= (ImageView) view.findViewById(R.id.left_sex);

        recentReadBtnLayout = view.findViewById(R.id.recentReadBtnLayout);
        // Every row includes the same layout, so title and indicator are searched inside the row
        // view, not the whole tree, to reach that row's own children.
        TextView recentReadBtnText = (TextView) recentReadBtnLayout.findViewById(R.id.toolbox_title);
        ImageView recentReadBtnImageView = (ImageView) recentReadBtnLayout
                .findViewById(R.id.notification_indicator);
        // Rows differ only in their string resource and their selector drawable. To add a row,
        // repeat this lookup-and-fill pattern and add its id to onClick.
        recentReadBtnText.setText(getResources().getString(R.string.recentReadRecord));
        //点击效果设置
        recentReadBtnImageView.setBackgroundResource(R.drawable.button_selector_recentread_leftmenu);
        recentReadBtnLayout.setOnClickListener(this);

        collectionBtnLayout = view.findViewById(R.id.collectionBtnLayout);
        TextView collectionBtnText = (TextView) collectionBtnLayout.findViewById(R.id.toolbox_title);
        ImageView collectionBtnImageView = (ImageView) collectionBtnLayout.findViewById(R.id.notification_indicator);
        collectionBtnText.setText(getResources().getString(R.string.collection));
        collectionBtnImageView.setBackgroundResource(R.drawable.button_selector_collection_leftmenu);
        collectionBtnLayout.setOnClickListener(this);

        downloadBtnLayout = view.findViewById(R.id.downloadBtnLayout);
        TextView downloadBtnText = (TextView) downloadBtnLayout.findViewById(R.id.toolbox_title);
        ImageView downloadBtnImageView = (ImageView) downloadBtnLayout.findViewById(R.id.notification_indicator);
        downloadBtnText.setText(getResources().getString(R.string.download));
        downloadBtnImageView.setBackgroundResource(R.drawable.button_selector_download_leftmenu);
        downloadBtnLayout.setOnClickListener(this);

        vipstoreBtnLayout = view.findViewById(R.id.vipstoreBtnLayout);
        TextView vipstoreBtnText = (TextView) vipstoreBtnLayout.findViewById(R.id.toolbox_title);
        ImageView vipstoreBtnImageView = (ImageView) vipstoreBtnLayout.findViewById(R.id.notification_indicator);
        vipstoreBtnText.setText(getResources().getString(R.string.vipstore));
        vipstoreBtnImageView.setBackgroundResource(R.drawable.button_selector_trolley_leftmenu);
        vipstoreBtnLayout.setOnClickListener(this);


        // The settings and message rows also hold a new-badge view under the same child id, which
        // is kept in a field only for these two rows.
        settingBtnLayout = view.findViewById(R.id.settingBtnLayout);
        settingBtnLayout.setOnClickListener(this);
        TextView  settingBtnText= (TextView) settingBtnLayout.findViewById(R.id.toolbox_title);
        ImageView  settingBtnImageView = (ImageView) settingBtnLayout.findViewById(R.id.notification_indicator);
        settingBtnText.setText(getResources().getString(R.string.setting));
        settingBtnImageView.setBackgroundResource(R.drawable.button_selector_setting_leftmenu);
        ivUpdate = (ImageView) settingBtnLayout.findViewById(R.id.toolbox_title_new);


        messageBtnLayout = view.findViewById(R.id.messageBtnLayout);
        messageBtnLayout.setOnClickListener(this);
        TextView  messageBtnText= (TextView) messageBtnLayout.findViewById(R.id.toolbox_title);
        ImageView  messageBtnImageView= (ImageView) messageBtnLayout.findViewById(R.id.notification_indicator);
        messageBtnText.setText(getResources().getString(R.string.message));
        messageBtnImageView.setBackgroundResource(R.drawable.button_selector_message_leftmenu);
        mivMsgUpdate = (ImageView) messageBtnLayout.findViewById(R.id.toolbox_title_new);


        return view;
    }

    @Override
    public void onClick(View v) {
        // Dispatch by view id. Only the avatar and the six rows register this listener, and an
        // unknown id does nothing.
        switch (v.getId()) {
            // The avatar opens the profile when the user is signed in and the login screen
            // otherwise. Both paths use the same transition.
            case R.id.left_user_logo:
                if(FusionField.getIsLogined()){
                   Intent intent=new Intent(getActivity(), RaldavanKindUserInfoActivity.class);
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                }else{
                    Intent intent=new Intent(getActivity(), RaldavanKindLoginActivity.class);
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                }

                break;
            case R.id.recentReadBtnLayout:
                goRecentReadRecordActivity();
                break;
            case R.id.collectionBtnLayout:
                goCollectionActivity();
                break;
            case R.id.downloadBtnLayout:
                goDownloadActivity();
                break;
            case R.id.vipstoreBtnLayout:          //VIP商场
                goVipStoreActivity();
                break;
            case R.id.settingBtnLayout:
                goSettingActivity();
                break;
            case R.id.messageBtnLayout:
                FusionField.setNewMessageFlag(false);       //消息列表没有新消息
                // The badge is hidden at once, so the row already looks read when the user comes
                // back. goMessageListActivity then clears the flag a second time.
                mivMsgUpdate.setVisibility(View.GONE);
                goMessageListActivity();
                break;
            default: break;
        }
    }
    /**
     * Clears the new-message flag itself as well, so the flag is off whenever the list is opened
     * through this method.
     */
    private void goMessageListActivity() {
        FusionField.setNewMessageFlag(false);
        Debug.print("LeftSlidingMenuFragment,[goMessageListActivity],进入消息列表");
        Intent intent=new Intent(getActivity(), MagookkindMessageListActivity.class);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

    }

    /**
     * Like every navigation helper here, this calls overridePendingTransition right after
     * startActivity, which is what makes the animation apply to that launch.
     */
    private void goVipStoreActivity(){
        Debug.print("LeftSlidingMenuFragment,[goVipStoreActivity],进入VIP商场");
        Intent intent=new Intent(getActivity(), MagookkindVipStoreActivity.class);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }
    private void goSettingActivity() {
        Debug.print("LeftSlidingMenuFragment,[goSettingActivity],进入设置界面");
        Intent intent=new Intent(getActivity(), RaldavanKindSettingActivity.class);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

    }

    private void goRecentReadRecordActivity() {
        Intent intent=new Intent(getActivity(), RaldavanKindReadRecordActivity.class);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

    }
    private void goCollectionActivity() {
        Intent intent=new Intent(getActivity(), RaldavanKindCollectionActivity.class);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    private void goDownloadActivity() {
        Debug.print("LeftSlidingMenuFragment,[goDownloadActivity],进入下载界面");
        Intent intent=new Intent(getActivity(), RaldavanKindDownloadActivity.class);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }
    private void goUserActivity(){
        Debug.print("LeftSlidingMenuFragment,[goUserActivity],进入用户界面");
    }


    @Override
    public void onResume() {
        super.onResume();
        Debug.print("LeftSlidingMenuFragment,[onResume]");
        // Sex is read even when signed out but used only in the signed-in branch. 1 shows the male
        // icon, 2 the female icon, and 0 or any other value hides the icon.
        int  sex= PreferenceUtils.getInt("sex",0);
        if(FusionField.getIsLogined()){
            // When nick is empty, userName is used if that key exists, otherwise phonenum. A
            // stored empty userName is shown as it is, and if no key is set the name stays empty.
            String nick= PreferenceUtils.getString("nick","");
            if(StringUtil.isEmpty(nick)){
                nick=PreferenceUtils.getString("userName",PreferenceUtils.getString("phonenum",""));
            }
            tvUserName.setText(nick);
            if(1==sex){
                ivSex.setVisibility(View.VISIBLE);
                ivSex.setImageResource(R.drawable.male);
            }else if(2==sex){
                ivSex.setVisibility(View.VISIBLE);
                ivSex.setImageResource(R.drawable.female);
            }else{
                ivSex.setVisibility(View.GONE);
            }
            // The first eight characters of the server time are parsed as a number and compared
            // with the role end value. The VIP badge shows when the end value is at least that
            // number, so an end of 100 against a now of 100 still shows it. A server time shorter
            // than eight characters, or with non-digits among them, throws here.
            String strNow=FusionField.getServerTime().substring(0,8);
            int dayNow=Integer.valueOf(strNow);
            if(FusionField.getUserRoleEndtate()>=dayNow){
                ivVip.setVisibility(View.VISIBLE);
            }else {
                ivVip.setVisibility(View.GONE);
            }
        }else{
            // Signed out: a placeholder name is shown and both the sex and VIP badges are hidden,
            // so no previous user's state remains visible.
            tvUserName.setText(getString(R.string.login_no_login));
            ivSex.setVisibility(View.GONE);
            ivVip.setVisibility(View.GONE);
        }

        if (FusionField.getNewMessageFlag()) {            //检测是否有新消息
            mivMsgUpdate.setVisibility(View.VISIBLE);
        } else {
            mivMsgUpdate.setVisibility(View.GONE);
        }
        // Opens the analytics page period that onPause closes with the same TAG.
        MobclickAgent.onPageStart(TAG);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the page period opened in onResume, so each visible stretch of the menu is
        // reported as one page view.
        MobclickAgent.onPageEnd(TAG);
    }
}
