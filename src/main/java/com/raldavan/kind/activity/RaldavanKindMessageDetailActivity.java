/*
 * Shows a single message passed in the intent as a Parcelable under ACTIVITY_MESSAGE_INDEX and
 * marks it read in the local message database. If the extra is missing, the text views stay empty,
 * nothing is updated, and only the close control works. Page and view events are logged on resume.
 */
package com.raldavan.kind.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.raldavan.base.BaseActivity;
import com.raldavan.kind.db.RaldavanDPMessageUtil;
import com.raldavan.kind.model.MessageModel;
import com.raldavan.kind84_15.R;
import com.raldavan.util.Debug;
import com.raldavan.util.LogUtil;
import com.umeng.analytics.MobclickAgent;

public class RaldavanKindMessageDetailActivity extends BaseActivity {
    private static final String TAG = RaldavanKindMessageDetailActivity.class.getName();
    
    /**
     * Intent extra key that callers must use when putting the MessageModel Parcelable.
     */
    public static final String ACTIVITY_MESSAGE_INDEX = "messageitem";
    
    private MessageModel mMessageModel = null;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Debug.print(TAG + ",[onCreate]");
		setContentView(R.layout.activity_message_detail);
		initViews();
	}

	@Override
	public void initViews() {
	    Debug.print(TAG + ",[initViews]");
	    mMessageModel = (MessageModel) getIntent().getParcelableExtra(ACTIVITY_MESSAGE_INDEX);
	    // Marking the message read happens here, so it runs once per creation rather than on each
	    // resume.
	    if (null != mMessageModel) {
	    	((TextView)findViewById(R.id.catalog_title)).setText(mMessageModel.title);
		    ((TextView)findViewById(R.id.activity_message_datetime)).setText(mMessageModel.datetime);
		    ((TextView)findViewById(R.id.activity_message_context)).setText(mMessageModel.context);
		    
		    // 标记为已读
		    RaldavanDPMessageUtil.getInstance().DBUpdateMessage(mMessageModel.id, 1);
	    
	    }
		
		findViewById(R.id.catalog_cancel_container).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	 @Override
	 public void finish() {
		super.finish();
		// The slide transition is applied on every finish path, including the close container's
		// click.
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	@Override
	public void initDatas() {

	}
    
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG); // 统计页面
		MobclickAgent.onPause(this);
		LogUtil.record(31,"Out","");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(TAG); // 统计页面
		MobclickAgent.onResume(this);
		LogUtil.record(31,"In","");
		// The msg_view record needs the message id and is skipped without a model, while the
		// MobclickAgent event below fires on every resume.
		if (null != mMessageModel)
			LogUtil.record(31,"msg_view",""+ mMessageModel.id);
		MobclickAgent.onEvent(RaldavanKindMessageDetailActivity.this, "msg_view");
	}

}
