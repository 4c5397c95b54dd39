/*
 * Shows the purchasable VIP packages and the user's VIP end date, and links to purchase history
 * and to order confirmation. initDatas shows a progress dialog and asks RaldavanHttpUtil for
 * packages and pay channels; on failure, the packages come from the local table through
 * RaldavanDPBuypackageUtil instead. Each onResume checks the login flag and, when the user is
 * logged in, requests the user's roles, whose reply fills the end-date line. The three callbacks
 * each store their data and post to mHandler, which updates the views. Tapping a package sends a
 * logged-out user to login and a logged-in user to MagookkindCheckOrderActivity with the package
 * and the first pay channel.
 */
package com.raldavan.kind.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raldavan.base.BaseActivity;
import com.raldavan.business.IRaldavanBusinessInterface;
import com.raldavan.business.RaldavanHttpUtil;
import com.raldavan.kind.config.AppHelper;
import com.raldavan.kind.config.FusionField;
import com.raldavan.kind.db.IDBCallBackInterface;
import com.raldavan.kind.db.RaldavanDPBuypackageUtil;
import com.raldavan.kind.model.BuypackageItemModel;
import com.raldavan.kind.model.PayChannelItemModel;
import com.raldavan.kind.model.UserRoleModel;
import com.raldavan.kind84_15.R;
import com.raldavan.util.Debug;
import com.raldavan.util.LogUtil;
import com.raldavan.widget.ProgressDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/*-------------------------------------------------------------------------------------------------------------------
 @Class			-		MagookkindVipStoreActivity.java
 @description	-		购买管理界面
 -------------------------------------------------------------------------------------------------------------------*/
public class MagookkindVipStoreActivity extends BaseActivity implements View.OnClickListener ,
														IRaldavanBusinessInterface.IHttpUserRoleCallback ,
														IDBCallBackInterface.IDBBuypackageCallback,
														IRaldavanBusinessInterface.IHttpPayInfoCallback {

	private static final String		TAG 						=	MagookkindVipStoreActivity.class.getName();
	private static final int		REQUEST_LOGIN				=	1;
	private static final int		REQUEST_CHECKPAY			=	3;
	/**
	 * What codes for mHandler; BUYPACKAGE and PAYINFO both only refresh the package list.
	 */
	private static final int 		HANDLE_USERROLE_RETURN		=	1;	
	private static final int 		HANDLE_BUYPACKAGE_RETURN	=	2;
	private static final int 		HANDLE_PAYINFO_RETURN		=	3;

	private Button                  mTVHistory					=   null;
	private RelativeLayout			mRelativeLayoutNull			=	null;
	private TextView 				mTVNullCount				=	null;
	
	private TextView 				mTVEnddate					=	null;
	private RelativeLayout 			mRelativeLayoutPayinfo		=	null;
	/**
	 * Replaced wholesale by the pay-info and DB callbacks rather than refilled, and the adapter
	 * reads whichever list the field holds when it is asked.
	 */
	public	List<BuypackageItemModel>	mBuyList				=	new ArrayList<BuypackageItemModel>();
	public	List<PayChannelItemModel>	mChannelList			=	new ArrayList<PayChannelItemModel>();
	
	/**
	 * Set from the "vipfrom" intent extra; a value of 1 closes this screen once the order screen
	 * has been opened.
	 */
	private int 					mVipFrom					=	0;
	
	private ListView 				mListView   				= 	null;
	private BuyChannelAdapter 		mBuyChannelAdapter 			= 	null;
	
	private ProgressDialog 			progressDialog 				= 	null;

	private static final int SDK_PAY_FLAG = 2;

	private Handler mHandler = new Handler() 
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what) 
			{
				case HANDLE_USERROLE_RETURN:
					// 获取用户的VIP信息后
					UserRoleModel item = (UserRoleModel)msg.obj;
					int status = msg.arg1;
					int mEndDate = 0;
					if(status == 200 && item != null)
					{
						// Takes the end date of the first role entry whose magazineid matches this
						// app's type id and also stores it in FusionField; with no match, mEndDate
						// stays 0.
						for(int i = 0; i < item.data.size(); i++)
						{
							//判断权限
							if(item.data.get(i).magazineid == AppHelper.getAppTypeId())
							{
								mEndDate = item.data.get(i).enddate;
								
								FusionField.setUserRoleEndtate(String.valueOf(mEndDate));
								
								break;
							}
						}
						// A value of 0 means no role was found for this app, so a waiting text is
						// shown instead of a date.
						if(0 == mEndDate)
						{
							mTVEnddate.setText(String.valueOf(getString(R.string.vipstore_waitfor)));
						}
						else
						{
							// The end date is an integer split into its first four, next two and
							// last two digits for the format string; it must have at least eight
							// digits, or substring throws.
							String strDate = String.valueOf(mEndDate);
							String temp = String.format(getString(R.string.vipstore_datetime), 
															strDate.substring(0, 4),
															strDate.substring(4, 6),
															strDate.substring(6, 8));
							mTVEnddate.setText(temp);
						}
							
						// The tip container, hidden in initViews, appears only after a successful
						// role reply.
						mRelativeLayoutPayinfo.setVisibility(View.VISIBLE);
					}
					else
					{
						showToast(getString(R.string.net_error));
					}
					break;
				case HANDLE_BUYPACKAGE_RETURN:
				// Both callbacks have already replaced mBuyList before posting, so refreshing the
				// adapter is enough.
				case HANDLE_PAYINFO_RETURN:
					mBuyChannelAdapter.notifyDataSetChanged();
					break;
				default:
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Debug.print(TAG + " onCreate");
		setContentView(R.layout.activity_vipstore);
		initViews();
		initDatas();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (progressDialog != null)
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	@Override
	public void initViews() {
	
		Debug.print(TAG + " initViews");
		findViewById(R.id.base_btn_back).setOnClickListener(this);
		((TextView)findViewById(R.id.base_tv_title)).setText(getString(R.string.vipstore));
		
		mTVHistory = (Button)findViewById(R.id.base_tv_config);
		mTVHistory.setBackgroundResource(R.drawable.button_selector_buy);
		mTVHistory.setText(R.string.vipstore_history);
		mTVHistory.setVisibility(View.VISIBLE);
		mTVHistory.setOnClickListener(this);
		mRelativeLayoutNull		=	(RelativeLayout)findViewById(R.id.vipstore_payinfo_null_container);
		mTVNullCount			=	(TextView)findViewById(R.id.vipstore_payinfo_null_text_count);
		
		// Filled once here from FusionField; it is shown only in the logged-out layout that
		// showViewWithLogin toggles.
		mTVNullCount.setText(String.valueOf(FusionField.getSingleTotal()));
	
		mRelativeLayoutPayinfo	= 	(RelativeLayout)findViewById(R.id.vipstore_payinfo_tipcontainer);
		mRelativeLayoutPayinfo.setVisibility(View.GONE);
		
		mTVEnddate				= (TextView)findViewById(R.id.vipstore_payinfo_tip_text2);
		mListView = (ListView)findViewById(R.id.vipstore_payinfo_listview);
		if (null == mBuyChannelAdapter)
			mBuyChannelAdapter = new BuyChannelAdapter();
		mListView.setAdapter(mBuyChannelAdapter);
		mListView.setOnItemClickListener(new ListView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 弹出页面下订单
				goCheckOrderActivity(position);
			}
		});
	}

	@Override
	public void initDatas()
	{
		Debug.print(TAG + " initDatas");
		// Read before the network request and consulted later in goCheckOrderActivity.
		mVipFrom = getIntent().getIntExtra("vipfrom", 0);
		//UI提示
		progressDialog = ProgressDialog.createDialog(MagookkindVipStoreActivity.this);
		progressDialog.setMessage(getString(R.string.loading));
		progressDialog.show();

		// Registers this activity before the request so that the reply reaches
		// onHttpPayInfoCallback; the app type id is sent as a string.
		RaldavanHttpUtil.getInstance().setHttpPayInfoCallback(this);
		RaldavanHttpUtil.getInstance().doGetPayInfoFromServer("" + AppHelper.getAppTypeId());
	}
	@Override
	protected void onPause()
	{
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(this);
		LogUtil.record(24, "Out", "");
	}
	@Override
	protected void onResume()
	{
		super.onResume();
		// Runs on every resume, so returning from the login screen checks the flag again and
		// fetches the role once the user is logged in.
		showViewWithLogin();
		MobclickAgent.onPageStart(TAG);
		MobclickAgent.onResume(this);
		LogUtil.record(24, "In", "");
	}
	//刷新页面
	private void showViewWithLogin()
	{
		if(!FusionField.getIsLogined())
		{
			mRelativeLayoutNull.setVisibility(View.VISIBLE);
		}
		else
		{
			mRelativeLayoutNull.setVisibility(View.GONE);
			//在线获取用户VIP信息
			RaldavanHttpUtil.getInstance().setHttpUserRoleCallback(this);
			RaldavanHttpUtil.getInstance().doGetUserRole();
		}
	}
	
	@Override
	public void onClick(View v) {

		Debug.print(TAG + " onClick");

		switch (v.getId()) {
		case R.id.base_btn_back:
			finish();
			break;
		case R.id.base_tv_config:
			goBuyRecordActivity();
			break;
		default:
			break;
		}
	}
	
	private void goBuyRecordActivity()
    {
		// Purchase history needs a login; without one, the login screen is opened for a result.
		if(!FusionField.getIsLogined())
		{
			Intent intentLogin = new Intent(this, RaldavanKindLoginActivity.class);
			startActivityForResult(intentLogin, REQUEST_LOGIN);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		}
		else
		{
			startActivity(RaldavanKindBuyRecordActivity	.class);
		}
    }
	
	private void goCheckOrderActivity(int pos)
    {
		Debug.print(TAG + " onGenerateOrder");

		if(!FusionField.getIsLogined())
		{
			Intent intentLogin = new Intent(this, RaldavanKindLoginActivity.class);
			startActivityForResult(intentLogin, REQUEST_LOGIN);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		}
		else
		{
			// 跳转到确认支付页面
		 	 Intent intent = new  Intent(this,MagookkindCheckOrderActivity.class);
		 	 
		 	// pos is the tapped list row, and it indexes mBuyList because the adapter draws its
		 	// rows from the same list.
		 	BuypackageItemModel item = mBuyList.get(pos);
			intent.putExtra("payindex", item);
			// Uses the item id of the first channel from the server, or 1 when no channel list
			// arrived, such as after the DB fallback.
			int nchannel = mChannelList.isEmpty() ? 1 : mChannelList.get(0).itemid;

			intent.putExtra("paychannel", nchannel);
		 	
		     startActivityForResult(intent,REQUEST_CHECKPAY);
		     overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		     
		     // When the screen was opened with vipfrom 1, it closes behind the order screen
		     // instead of staying in the back stack.
		     if(mVipFrom == 1)
			 {
				 finish();
			 }
		}
		
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		switch(requestCode)
		{
			default:
				break;
		}
	}
	
	@Override
	public void onHttpUserRoleCallback(int status,UserRoleModel item) 
	{
		Debug.print(TAG + " ,onHttpUserRoleCallback");
		
		// Only packs the reply; all parsing and view work happen in mHandler's
		// HANDLE_USERROLE_RETURN case.
		Message msg 	= mHandler.obtainMessage(HANDLE_USERROLE_RETURN);
		msg.arg1 		= status;
		msg.obj			= item;
		mHandler.sendMessage(msg);

	}
	@Override
	public void onDBBuypackageCallback(int errorcode,List<BuypackageItemModel> items) 
	{
		Debug.print(TAG + " ,onDBBuypackageCallback");
		// Replaces the list from the local table; the channel list is left untouched, so an order
		// placed after this fallback uses channel 1 while that list is empty.
		mBuyList = items;
		// 发送回主线程 Message
		Message msg 	= mHandler.obtainMessage(HANDLE_BUYPACKAGE_RETURN);
		msg.arg1 		= errorcode;
		msg.obj			= items;
		mHandler.sendMessage(msg);
	}
		
	public class BuyChannelAdapter extends BaseAdapter
	{

		@Override
		public int getCount() 
		{
			return mBuyList.size();
		}
		@Override
		public Object getItem(int position) 
		{
			return mBuyList.get(position);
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
			ViewHolderPay 	holder 					= null;
			
			if (view == null) 
			{
				view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.item_pay_info, null);
				holder = ViewHolderPay.fromView(view);
				view.setTag(holder);
			} 
			else 
			{
				holder = (ViewHolderPay) view.getTag();
			}
	    	if(position < mBuyList.size())
	    	{
	    		BuypackageItemModel item = mBuyList.get(position);
	    		
	    		if(item != null)
	    		{
	    			holder.packagename.setText(item.name);
	    			// Strikes through the market price so it reads as the original price beside
	    			// the fee.
	    			holder.marketprice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
	    			// Prices are held in ten-thousandths; for example, paperprice 125000 divided
	    			// by 10000.0f shows as 12.5 after the currency symbol.
	    			holder.marketprice.setText(String.valueOf(getString(R.string.rmb_symbol) + (item.paperprice/10000.0f)));
	    			
	    			// Divides as a double, so fee_cny 99000 shows as 9.9.
	    			String fee = String.valueOf(item.fee_cny/10000.0);
	    			holder.pay.setText(getString(R.string.rmb_symbol) + fee);
	    		}
	    	}
			return view;
		}
	}
	
	/**
	 * Holds the three text views of an item_pay_info row so getView binds them without looking
	 * them up again.
	 */
	public static final class ViewHolderPay
	{
		public TextView packagename;      
		public TextView marketprice;
		public TextView pay;
		
		private ViewHolderPay(TextView name,TextView price,TextView pay) 
		{
			this.packagename		= name;
			this.marketprice 		= price;
			this.pay 				= pay;
		}

		public static ViewHolderPay fromView(View view) 
		{
			return new ViewHolderPay(
				(TextView)view.findViewById(R.id.item_pay_info_package),
				(TextView)view.findViewById(R.id.item_pay_info_text),
				(TextView)view.findViewById(R.id.item_pay_text)
				);
		}
	}

	@Override
	public void onHttpPayInfoCallback(int status,
                                      List<BuypackageItemModel> bItems,
                                      List<PayChannelItemModel> pItems)
	{
		Debug.print(TAG + " ,onHttpPayInfoCallback");
		//隐藏进度条
		if (progressDialog != null)
		{
			// The dialog from initDatas is dismissed on either outcome, and the field is cleared
			// so onDestroy does not dismiss it a second time.
			progressDialog.dismiss();
			progressDialog = null;
		}

		if(status != 200 )
		{
			AppHelper.showToastCenter(getString(R.string.buy_payinfo_failed));
			//获取本地table
			RaldavanDPBuypackageUtil.getInstance().setBuypackageCallBack(this);
			RaldavanDPBuypackageUtil.getInstance().DBGetBuypackage();

			return;
		}
		else {
			// If either list is missing on a successful reply, nothing is replaced and the list
			// stays as it was.
			if(bItems != null && pItems != null)
			{
				mBuyList = bItems;
				mChannelList = pItems;

				// 发送回主线程 Message
				Message msg = mHandler.obtainMessage(HANDLE_PAYINFO_RETURN);
				msg.arg1 = status;
				mHandler.sendMessage(msg);
			}
		}
	}
}
