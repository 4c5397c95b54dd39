/*
 * Loads the signed-in user's purchase orders from the purchase server and lists them, letting the
 * user reopen any unpaid order on the payment page. initDatas registers this activity as the
 * buy-record HTTP callback, posts a JSON request and shows a loading dialog. onHttpReturn closes
 * the dialog and passes the error code and payload to mHandler. The handler shows an error or
 * swaps in the new list. The adapter reads the mListDatas field on every call, so swapping the
 * reference and calling notifyDataSetChanged refreshes the list.
 */
package com.raldavan.kind.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raldavan.base.BaseActivity;
import com.raldavan.business.IRaldavanBusinessInterface;
import com.raldavan.business.RaldavanHttpUtil;
import com.raldavan.kind.config.FusionField;
import com.raldavan.kind.model.BuypackageItemModel;
import com.raldavan.kind.model.OrderRecordModel;
import com.raldavan.kind84_15.R;
import com.raldavan.util.Debug;
import com.raldavan.util.LogUtil;
import com.raldavan.util.PreferenceUtils;
import com.raldavan.widget.ProgressDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RaldavanKindBuyRecordActivity extends BaseActivity implements
		IRaldavanBusinessInterface.IHttpCallback, View.OnClickListener {
	/**
	 * Message "what" used to hand HTTP results to mHandler.
	 */
	private static final int HANDLE_RECORD_RETURN = 1;
	private BuyRecordAdapter mBuyRecordAdapter = null;
	private static final String TAG = RaldavanKindBuyRecordActivity.class
			.getName();
	private RelativeLayout mRelayTabContainer;
	private RelativeLayout mRelayClose;
	private TextView mTvTitle;
	private ListView listView = null;
	/**
	 * Starts empty, so the list shows no rows until the server reply replaces this reference.
	 */
	private List<OrderRecordModel> mListDatas = new ArrayList<OrderRecordModel>();
	private ProgressDialog mProgressDialog = null;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_buy_record);
		Debug.print(TAG + " onCreate");
		initViews();
		initDatas();
	}

	@Override
	public void initViews() {
		Debug.print(TAG + " initViews");
		mRelayTabContainer = (RelativeLayout) findViewById(R.id.buy_record_tab);
		mRelayClose = (RelativeLayout) mRelayTabContainer
				.findViewById(R.id.catalog_cancel_container);
		mTvTitle = (TextView) mRelayTabContainer
				.findViewById(R.id.catalog_title);
		listView = (ListView) findViewById(R.id.buy_record_listview);

		mTvTitle.setText(getString(R.string.buy_record));
		mRelayClose.setOnClickListener(this);
	}

	@Override
	public void initDatas() {
		Debug.print(TAG + " initDatas");
		// Must be set before the post so the reply reaches onHttpReturn.
		RaldavanHttpUtil.getInstance().setHttpBuyRecordCallback(this);
		JSONObject json = new JSONObject();
		try {
			json.put("userid",
					PreferenceUtils.getInt("userid", 0));
			json.put("userhash", FusionField.gReshash.userhash(
					PreferenceUtils.getString("userName",
							""), FusionField.getChallengcode()));
			// Empty year, sent as-is with every request.
			json.put("year", "");
			json.put("device", FusionField.deviceJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		RaldavanHttpUtil
				.getInstance()
				.postBuyRecordServer(
						"{purchaseServer}/order/orders".replace("{purchaseServer}",
								FusionField.getpurchase_server()), json);
		mBuyRecordAdapter = new BuyRecordAdapter(this);
		listView.setAdapter(mBuyRecordAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				OrderRecordModel model = mListDatas.get(position);
				// Only status 0 (unpaid) rows react to a tap; other statuses do nothing.
				if (model.orderstatus == 0) { // 未付款，可继续付款
					goCheckOrderActivity(position);
				}
			}
		});

		mProgressDialog = ProgressDialog.createDialog(this);
		mProgressDialog.setMessage(getString(R.string.loading));
		mProgressDialog.show();
	}

	protected void onDestroy() {
		super.onDestroy();
		// Closes the loading dialog if the activity ends before the reply arrives.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	private void goCheckOrderActivity(int pos) {// 进入支付订单页面
		Debug.print(TAG + " onGenerateOrder");
		// Rebuilds a package item from the order so the payment page can reuse its purchase flow,
		// passing the existing orderno and paychannel so the page continues this order rather than
		// starting a new one.
		Intent intent = new Intent(this, MagookkindCheckOrderActivity.class);// 进入支付页面

		OrderRecordModel model = mListDatas.get(pos);
		BuypackageItemModel item = new BuypackageItemModel();
		// Fields with no counterpart in the order record are zeroed or left empty.
		item.duration = 0;
		item.fee_cny = model.fee_cny;
		item.fee_md = model.fee_md;
		item.fee_usd = model.fee_usd;
		item.name = model.packagename;
		item.ordertype = model.ordertype;
		item.packageid = model.buypackageid;
		item.packageinfo = "";
		item.packagesign = "";

		intent.putExtra("payindex", item);
		intent.putExtra("paychannel", model.paychannel);
		intent.putExtra("orderno", model.orderno);
		startActivity(intent);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	protected void onPause() {
		super.onPause();
		// 3,友盟统计分析
		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(this);
		LogUtil.record(10, "Out", "");
	}

	protected void onResume() {
		super.onResume();
		// 3,友盟统计分析
		MobclickAgent.onPageStart(TAG);
		MobclickAgent.onResume(this);
		LogUtil.record(10, "In", "");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 导航栏
		case R.id.catalog_cancel_container:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onHttpReturn(int ErrorCode, Object obj) {
		Debug.print(TAG + " onHttpReturn");
		// The dialog is cleared on any reply, so a later onDestroy has nothing left to dismiss.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		// Result code goes in arg1 and the payload in obj for the handler to decode.
		Message msg = mHandler.obtainMessage(HANDLE_RECORD_RETURN);
		msg.arg1 = ErrorCode;
		msg.obj = obj;
		mHandler.sendMessage(msg);
	}

	/**
	 * Created without a Looper, so it runs on the thread that builds the activity, where the
	 * adapter and toasts are touched.
	 */
	private Handler mHandler = new Handler() {

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLE_RECORD_RETURN:
				int ErrorCode = msg.arg1;
				// -1 means a network failure, 0 carries a server message in obj, and 1 carries the
				// order list. Any other code is ignored.
				if (-1 == ErrorCode) {
					showToast(getString(R.string.net_error));
				} else if (0 == ErrorCode) {
					showToast(msg.obj.toString());
				} else if (1 == ErrorCode) {
					mListDatas = (List<OrderRecordModel>) msg.obj;
					mBuyRecordAdapter.notifyDataSetChanged();
				}
				break;
			default:
				break;
			}
		}

	};

	public class BuyRecordAdapter extends BaseAdapter {
		private Context mContext;

		public BuyRecordAdapter(Context context) {
			mContext = context;
		}

		@Override
		public int getCount() {
			return mListDatas.size();
		}

		@Override
		public Object getItem(int position) {
			return mListDatas.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row id is just the position; rows carry no stable id.
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View view = convertView;
			// New rows inflate the layout and cache their TextViews in a tag; recycled rows reuse
			// the cached holder.
			if (view == null) {
				view = (LayoutInflater.from(mContext).inflate(
						R.layout.item_buy_record, null));
				ViewHolderBuyRecord holder = ViewHolderBuyRecord
						.fromView(view);
				view.setTag(holder);
			}
			ViewHolderBuyRecord holder = (ViewHolderBuyRecord) view.getTag();
			// Guards against a position beyond the current list, leaving the row's old content in
			// place.
			if (position < mListDatas.size()) {
				OrderRecordModel model = mListDatas
						.get(position);
				if (mContext != null) {
					holder.tvOrderGoods.setText(model.packagename);
					holder.tvOrderInfo
							.setText(String.format(
									mContext.getString(R.string.buy_record_info),
									model.orderno));
					holder.tvdt.setText(String.valueOf(model.submitdate));
					int orderStatus = model.orderstatus;
					// Colours are reset before the status check because a recycled row may still
					// have the red unpaid styling from an earlier position.
					holder.tvOrderStatus.setBackgroundColor(getResources()
							.getColor(R.color.transparent));
					holder.tvOrderStatus.setTextColor(getResources().getColor(
							R.color.front_context));
					// Status 0 is shown with a red background and white text; 1 to 4 get their own
					// labels and any other value a generic label.
					if (orderStatus == 0) {
						holder.tvOrderStatus.setText(mContext
								.getString(R.string.buy_record_order_status_0));
						holder.tvOrderStatus
								.setBackgroundResource(R.drawable.bg_red);
						holder.tvOrderStatus.setTextColor(getResources()
								.getColor(R.color.white));
					} else if (1 == orderStatus) {
						holder.tvOrderStatus.setText(mContext
								.getString(R.string.buy_record_order_status_1));
					} else if (2 == orderStatus) {
						holder.tvOrderStatus.setText(mContext
								.getString(R.string.buy_record_order_status_2));
					} else if (3 == orderStatus) {
						holder.tvOrderStatus.setText(mContext
								.getString(R.string.buy_record_order_status_3));
					} else if (4 == orderStatus) {
						holder.tvOrderStatus.setText(mContext
								.getString(R.string.buy_record_order_status_4));
					} else {
						holder.tvOrderStatus.setText(mContext
								.getString(R.string.buy_record_order_status_n));
					}
				}
			}
			return view;
		}

	}

	public static final class ViewHolderBuyRecord {
		public TextView tvOrderGoods;
		public TextView tvOrderInfo;
		public TextView tvdt;
		public TextView tvOrderStatus;

		/**
		 * Parameter order is goods, info, status, then time; fromView passes the views in that
		 * same order.
		 */
		private ViewHolderBuyRecord(TextView orderGoods, TextView orderInfo,
				TextView orderStatus, TextView datetime) {
			this.tvOrderGoods = orderGoods;
			this.tvOrderInfo = orderInfo;
			this.tvOrderStatus = orderStatus;
			this.tvdt = datetime;
		}

		public static ViewHolderBuyRecord fromView(View view) {
			return new ViewHolderBuyRecord(
					(TextView) view.findViewById(R.id.buy_record_order_goods),
					(TextView) view.findViewById(R.id.buy_record_order_info),
					(TextView) view.findViewById(R.id.buy_record_order_status),
					(TextView) view.findViewById(R.id.buy_record_order_time));
		}
	}

}
