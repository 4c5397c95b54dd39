/*
 * Shows the stored messages in a one-column pull-to-refresh grid and lets the user open one or
 * clear them all. initViews registers the activity as the message callback on the shared
 * RaldavanDPMessageUtil and requests the messages. onDBMessageCallback copies the messages into
 * mMessageList and posts a message to mHandler, which switches between the empty layout and the
 * grid. Tapping a row marks it read and opens the detail screen. The clear button asks for
 * confirmation through ClearMessageDialog, which deletes in the DB and posts the clear message.
 * The callback is removed in onDestroy so the shared utility stops calling into a finished
 * activity.
 */
package com.raldavan.kind.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.raldavan.base.BaseActivity;
import com.raldavan.kind.config.AppHelper;
import com.raldavan.kind.db.IDBCallBackInterface;
import com.raldavan.kind.db.RaldavanDPMessageUtil;
import com.raldavan.kind.model.MessageModel;
import com.raldavan.kind84_15.R;
import com.raldavan.util.Debug;
import com.raldavan.util.LogUtil;
import com.raldavan.widget.MyToast;
import com.raldavan.widget.PullToRefreshBase;
import com.raldavan.widget.PullToRefreshGridView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/*-------------------------------------------------------------------------------------------------------------------
@Class			-		MagookkindMessageListActivity.java
-------------------------------------------------------------------------------------------------------------------*/
public class MagookkindMessageListActivity extends BaseActivity implements View.OnClickListener ,IDBCallBackInterface.IDBMessageCallback {

	private static final String		TAG				=	MagookkindMessageListActivity.class.getName();
	/**
	 * Codes for the what field of mHandler messages; the GETMESSAGE message carries an arg1 of -1
	 * when no messages came back, and the CLEAR message carries nothing.
	 */
	private static final int 		HANDLE_GETMESSAGE_RETURN	=	1;
	private static final int		HANDLE_CLEARMESSAGE_RETURN	=	2;
	
	private LinearLayout 			mLinearLayoutEmpty	=	null;
	private PullToRefreshGridView 	mPullToRefreshGridView = null;
	private GridView 				mGridView			=	null;
	/**
	 * Backing list for MessageAdapter; it is cleared and refilled in place rather than replaced,
	 * so the adapter always reads the same list object.
	 */
	public List<MessageModel>		mMessageList		=	new ArrayList<MessageModel>();	
	private MessageAdapter			mMessageAdapter		=	null;
	
	/**
	 * Created when the activity's fields are initialized, so it is bound to the thread that
	 * constructs the activity; DB replies and the delayed clear go through it so that view changes
	 * run on that thread.
	 */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{	
			switch(msg.what)
			{
				
				case HANDLE_GETMESSAGE_RETURN:
					// arg1 is -1 when the callback delivered an empty list, as set in
					// onDBMessageCallback.
					if(msg.arg1 == -1)
					{
						mLinearLayoutEmpty.setVisibility(View.VISIBLE);
						mPullToRefreshGridView.setVisibility(View.GONE);
					}
					else
					{
						mLinearLayoutEmpty.setVisibility(View.GONE);
						mPullToRefreshGridView.setVisibility(View.VISIBLE);
						mMessageAdapter.notifyDataSetChanged();
					}
					
					break;
				case HANDLE_CLEARMESSAGE_RETURN:
					mLinearLayoutEmpty.setVisibility(View.VISIBLE);
					mPullToRefreshGridView.setVisibility(View.GONE);
				
					// Empties the in-memory list directly instead of fetching again, so the screen
					// clears even though no DB callback follows the delete.
					mMessageList.clear();
					mMessageAdapter.notifyDataSetChanged();
				
					break;
				default:
					break;
			}  
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Debug.print(TAG + " onCreate");
		setContentView(R.layout.activity_messagelist);
		initViews();
		initDatas();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with setMessageCallBack in initViews.
		RaldavanDPMessageUtil.getInstance().removeMessageCallBack(this);
	}

	@Override
	public void initViews() {
		
		Debug.print(TAG + " initViews");
		// The callback is registered before the request so that a reply to DBGetMessage has a
		// receiver; the reply reaches the views only through mHandler's queue, which runs after
		// initViews has assigned them.
		RaldavanDPMessageUtil.getInstance().setMessageCallBack(this);
		RaldavanDPMessageUtil.getInstance().DBGetMessage();
		findViewById(R.id.base_btn_back).setOnClickListener(this);
		((TextView)findViewById(R.id.base_tv_title)).setText(getString(R.string.message));
		
		((Button)findViewById(R.id.base_tv_config)).setBackgroundResource(R.drawable.button_selector_delete);
		((Button)findViewById(R.id.base_tv_config)).setText(R.string.message_clearall);
		((Button)findViewById(R.id.base_tv_config)).setVisibility(View.VISIBLE);
		findViewById(R.id.base_tv_config).setOnClickListener(this);
		
		mLinearLayoutEmpty		= (LinearLayout)findViewById(R.id.messagelist_text_container);
		mPullToRefreshGridView 	= (PullToRefreshGridView)findViewById(R.id.messagelist_listview);
		mPullToRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

			@Override
			public void onRefresh() 
			{
				mPullToRefreshGridView.onRefreshComplete();
				if (mPullToRefreshGridView.hasPullFromTop()) 
				{
					
				}
			}
		});
		mGridView = mPullToRefreshGridView.getRefreshableView();
		mGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		// Builds the adapter only once, so a repeated initViews reuses the existing adapter and
		// its list.
		if(null == mMessageAdapter)
			mMessageAdapter = new MessageAdapter();
			
		mGridView.setOnItemClickListener(new GridView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// Status 1 marks the message as read; getView draws status 0 titles black and any
				// other value gray, so the refresh turns the tapped title gray before the detail
				// screen opens.
				mMessageList.get(position).status = 1;
				mMessageAdapter.notifyDataSetChanged();
				goRaldavanMessageDetailActivity(position);
			}
        }); 
		// A single column makes the grid lay out as a plain list.
		mGridView.setNumColumns(1);
		mGridView.setAdapter(mMessageAdapter);
		
		
	}
	private void goRaldavanMessageDetailActivity(int position)
    {
		Intent intent = new Intent(getApplicationContext(),RaldavanKindMessageDetailActivity.class);
		// Passes the MessageModel object itself as the "messageitem" extra, which putExtra only
		// accepts for a Serializable or Parcelable type.
		intent.putExtra("messageitem", mMessageList.get(position));
		startActivity(intent);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }
	@Override
	public void initDatas() {
		
		Debug.print(TAG + " initDatas");
	}
	@Override
	protected void onPause()
	{
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(this);
		LogUtil.record(30, "Out", "");	
	}
	@Override
	protected void onResume()
	{
		super.onResume();
		MobclickAgent.onPageStart(TAG);
		MobclickAgent.onResume(this);
		LogUtil.record(30, "In", "");
	}
	@Override
	public void onClick(View v) {
		
		Debug.print(TAG + " onClick");
		
		switch(v.getId())
		{
			case R.id.base_btn_back:
			finish();
				break;
			case R.id.base_tv_config:
			// Opens the confirmation dialog only when there is something to delete; an empty list
			// shows a toast instead.
			if(null != mMessageList && mMessageList.size() > 0)
			{
				Dialog clearMessageDialog = new ClearMessageDialog(this,R.style.Translucent_NoTitle);
				clearMessageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				clearMessageDialog.show();
			}
			else
			{
				MyToast.makeText(this,getString(R.string.message_record_clear_null), Toast.LENGTH_SHORT).show();
			}
				break;
			default:
				break;
		}
	}
	
	// Receives the stored messages from the DB layer and updates the list on the main thread
	public void onDBMessageCallback(int errorcode,List<MessageModel> items)
	{
		if(errorcode != -1)
		{
			mMessageList.clear();
			mMessageList.addAll(items);
		}
		
		Message msg 	= mHandler.obtainMessage(HANDLE_GETMESSAGE_RETURN);
		msg.what 		= HANDLE_GETMESSAGE_RETURN;
		// Example: three items give arg1 0 and show the grid; zero items give -1 and show the
		// empty layout.
		msg.arg1 		= (items.size() == 0)?-1:0;
		mHandler.sendMessage(msg);
	}
	
	private class ClearMessageDialog extends Dialog
	{
		public ClearMessageDialog(Context context) {
			super(context);
		}
		public ClearMessageDialog(Context context, int theme) {
			super(context, theme);
		}
		@Override
	    protected void onCreate(Bundle savedInstanceState) 
	    {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.item_dialog_defineself);
			
	        // Keeps the dialog open until one of its two buttons is pressed.
	        setCanceledOnTouchOutside(false);
	        
	        Button btnConfirm 	= (Button)findViewById(R.id.clear_cache_dialog_confirm);
	        Button btnCancel 	= (Button)findViewById(R.id.clear_cache_dialog_cancel);
	        TextView tvNotice  	= (TextView)findViewById(R.id.clear_cache_dialog_notice);
	        
	        tvNotice.setText(getString(R.string.message_record_clear));
	        
	        btnConfirm.setOnClickListener(new View.OnClickListener() 
	        {
				@Override
				public void onClick(View v)
				{
					// The delete and the UI clear run 200 ms later on mHandler, after the dismiss
					// below; the clear message is sent only once the DB delete call has returned.
					mHandler.postDelayed(new Runnable() 
					{
						@Override
						public void run() 
						{
							RaldavanDPMessageUtil.getInstance().DBDeleteMessageAll();
							mHandler.sendEmptyMessage(HANDLE_CLEARMESSAGE_RETURN);
							LogUtil.record(30, "msg_clear", "");
						}
					}, 200);
					dismiss();
				}
			});
	        
	        btnCancel.setOnClickListener(new View.OnClickListener() 
	        {
				@Override
				public void onClick(View v) 
				{
					dismiss();
				}
			});
	    }
	}
	public class MessageAdapter extends BaseAdapter
	{

		@Override
		public int getCount() 
		{
			return mMessageList.size();
		}
		@Override
		public Object getItem(int position) 
		{
			return mMessageList.get(position);
		}
		@Override
		public long getItemId(int position) 
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View view 								= convertView;
			ViewHolderMenuItem 	holder 				= null;
			
			// Rows are inflated only when the grid offers no recycled view; a recycled view
			// already carries its holder in its tag.
			if (view == null) 
			{
				view = LayoutInflater.from(AppHelper.appContext).inflate(R.layout.item_message, null);
				holder = ViewHolderMenuItem.fromView(view);
				view.setTag(holder);
			} 
			else 
			{
				holder = (ViewHolderMenuItem) view.getTag();
			}
	    	// Guards against a position beyond the list, in which case the recycled row keeps its
	    	// old text.
	    	if(position < mMessageList.size())
	    	{
	    		MessageModel item = mMessageList.get(position);
	    		
	    		if(item != null)
	    		{
	    			holder.title.setText(item.title);
					holder.context.setText(item.context);
	    			holder.datetime.setText(item.datetime);
		    		
		    		if(item.status == 0)
		    			holder.title.setTextColor(getResources().getColor(R.color.txt_black));
		    		else
		    			holder.title.setTextColor(getResources().getColor(R.color.txt_gray));
	    		}
	    	}
			return view;
		}
	}
	
	/**
	 * Caches the three text views of an item_message row so getView does not look them up on every
	 * bind.
	 */
	public static final class ViewHolderMenuItem 
	{
		public TextView title;      
		public TextView datetime;
		public TextView context;
		
		private ViewHolderMenuItem(TextView title,TextView datetime,TextView context) 
		{
			this.title 		= title;
			this.datetime 	= datetime;
			this.context 	= context;
		}

		public static ViewHolderMenuItem fromView(View view) 
		{
			return new ViewHolderMenuItem(
				(TextView)view.findViewById(R.id.item_messagelist_title),
				(TextView)view.findViewById(R.id.item_messagelist_datetime),
				(TextView)view.findViewById(R.id.item_messagelist_context)
				);
		}
	}
   
}
