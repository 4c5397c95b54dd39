/*
 * Drives one purchase of a package through three server round trips and one payment SDK call. A
 * click on the OK container posts an order. The order callback starts an Alipay payment on a
 * worker thread, and the payment result triggers a payment confirmation. A confirmed payment
 * triggers a user-role fetch, whose end date is then shown. Every HTTP callback and the payment
 * result become Messages for mHandler, so all screen updates happen on the handler's thread. The
 * package model, pay channel and current order number are shared state read by each step, and
 * three nested dialogs offer retry or acknowledgement when a step fails.
 */
package com.raldavan.kind.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.alipay.sdk.pay.AlipayResult;
import com.alipay.sdk.pay.AlipayUtil;
import com.raldavan.base.BaseActivity;
import com.raldavan.business.IRaldavanBusinessInterface;
import com.raldavan.business.RaldavanHttpUtil;
import com.raldavan.kind.config.AppHelper;
import com.raldavan.kind.config.FusionField;
import com.raldavan.kind.model.BuypackageItemModel;
import com.raldavan.kind.model.ConfirmItemModel;
import com.raldavan.kind.model.DeviceModel;
import com.raldavan.kind.model.OrderItemModel;
import com.raldavan.kind.model.UserRoleModel;
import com.raldavan.kind84_15.R;
import com.raldavan.util.Debug;
import com.raldavan.util.LogUtil;
import com.raldavan.widget.ProgressDialog;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.UmengRegistrar;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MagookkindCheckOrderActivity extends BaseActivity implements View.OnClickListener,
		IRaldavanBusinessInterface.IHttpOrderCallback, IRaldavanBusinessInterface.IHttpConfirmCallback,
		IRaldavanBusinessInterface.IHttpUserRoleCallback {

	private final static String TAG = MagookkindCheckOrderActivity.class.getName();

	/**
	 * What codes for mHandler are 1 to 4 and must stay distinct from each other. The ALIPAY_STATUS
	 * values are a separate space sent as paystatus, so ALIPAY_STATUS_WAITFOR sharing 2 with
	 * MESSAGE_USERROLE does not clash.
	 */
	private static final int SDK_PAY_FLAG = 1;
	private static final int ALIPAY_STATUS_SUCCESS = 1;
	private static final int ALIPAY_STATUS_WAITFOR = 2;
	private static final int MESSAGE_USERROLE = 2;
	private static final int MESSAGE_CONFIRM = 3;
	private static final int MESSAGE_ORDER = 4;

	/**
	 * Starts as an empty model and is replaced in the MESSAGE_ORDER branch. Its orderno is then
	 * used by doConfirmPay, by the success screen and by a repay from RePayDialog.
	 */
	private OrderItemModel mOrderItemModel = new OrderItemModel();
	/**
	 * Replaced in initDatas by the "payindex" extra. The price, the package name and the info for
	 * the payment are all read from it.
	 */
	private BuypackageItemModel mBuypackageItemModel = new BuypackageItemModel();

	/**
	 * Sent as paychannel in both the order and the confirm request. It stays 1 when the intent
	 * carries no "paychannel" extra.
	 */
	private int mPayChannel = 1;
	/**
	 * Sent as cancelorderno. initDatas overwrites it with the "orderno" extra, which is null when
	 * absent, and JSONObject.put with a null value leaves the key out of the request.
	 */
	private String mStrCancleOrder = "";

	private RelativeLayout mLLpayinfo_id_container = null;
	private RelativeLayout mLLpayinfo_date_container = null;

	private LinearLayout mLLpayinfo_check_container = null;
	private LinearLayout mLLpayinfo_return_container = null;

	/**
	 * Created by the handler only when a payment result is neither "9000" nor "8000"; dismissed in
	 * onDestroy.
	 */
	private RePayDialog mRePayDialog = null;
	private ReCheckPayDialog mReCheckPayDialog = null;
	/**
	 * Opened by doConfirmPay and closed by the user-role branch of mHandler or by onDestroy.
	 */
	private ProgressDialog progressDialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_checkorder);
		Debug.print(TAG + " ,onCreate");

		this.initViews();
		this.initDatas();
	}

	@Override
	public void finish() {
		super.finish();
		// Runs after super.finish, so both the back button and any other finish leave with the
		// push-right animation.
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(this);
		LogUtil.record(25, "Out", "");
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(TAG);
		MobclickAgent.onResume(this); // 统计时长
		LogUtil.record(25, "In", "");
		// Runs on every resume, not only the first, and logs the package id from the model loaded
		// in initDatas.
		LogUtil.record(25, "order_submit", "" + mBuypackageItemModel.packageid);
		MobclickAgent.onEvent(MagookkindCheckOrderActivity.this, "order_submit");
	}

	@Override
	public void onClick(View v) {
		Debug.print(TAG + " ,onCreate");

		switch (v.getId()) {
		case R.id.checkorder_payinfo_ok_container:
			this.onCheckPay();
			break;
		case R.id.base_btn_back:
			finish();
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Each dialog is dismissed and cleared, so that its window does not outlive the destroyed
		// activity.
		if (null != mRePayDialog) {
			mRePayDialog.dismiss();
			mRePayDialog = null;
		}
		if (null != mReCheckPayDialog) {
			mReCheckPayDialog.dismiss();
			mReCheckPayDialog = null;
		}
		if (null != progressDialog) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Builds the order request from device details, user identity and the package model, then
	 * posts it. The reply comes back through onHttpOrderCallback as MESSAGE_ORDER.
	 * ReCheckPayDialog also calls this to create the order again.
	 */
	private void onCheckPay() {
		Debug.print(TAG + " ,onCheckPay");

		DeviceModel deviceModel = new DeviceModel();
		deviceModel.machinecode = AppHelper.getMachineCode(this);
		deviceModel.clientplatform = AppHelper.getClientPlatform(this);
		deviceModel.apptypeid = AppHelper.getAppTypeId();
		deviceModel.appversion = AppHelper.getVersionCode();
		deviceModel.bundleid = AppHelper.getBundleId();
		deviceModel.devicemodel = AppHelper.getDevicemodel();
		deviceModel.resolution = AppHelper.getResolution(this);
		deviceModel.systemverion = AppHelper.getOSVersionName();
		deviceModel.system = AppHelper.getOSName();
		deviceModel.devicetoken_umeng = UmengRegistrar.getRegistrationId(this);

		JSONObject deviceJson = new JSONObject();
		JSONObject orderjson = new JSONObject();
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

			orderjson.put("userid", FusionField.getUserID());
			orderjson.put("userhash", FusionField.getUserHash());
			orderjson.put("ordertype", mBuypackageItemModel.ordertype);

			// 组杂志ID数组
			JSONArray jsonArray1 = new JSONArray();
			// The magazine list sent to the server holds one entry, the app type id, which the
			// user-role branch later matches against magazineid.
			jsonArray1.put(AppHelper.getAppTypeId());

			orderjson.put("magazineid", jsonArray1);
			orderjson.put("buypackageid", mBuypackageItemModel.packageid);
			// The raw fee_cny value is sent here, unlike the display and payment amounts, which
			// divide it by 10000.
			orderjson.put("money", mBuypackageItemModel.fee_cny);
			orderjson.put("paychannel", mPayChannel);
			orderjson.put("cancelorderno", mStrCancleOrder);
			orderjson.put("device", deviceJson);

			// Swaps the placeholder prefix for the purchase server base. For example, a base of
			// "B/" gives "B/order/add", so the base must carry its own trailing separator.
			RaldavanHttpUtil.getInstance().postOrderToServer("{purchaseServer}/order/add".replace("{purchaseServer}/", FusionField.getpurchase_server()),
					orderjson);
		} catch (JSONException e) {
			// When building the JSON fails, only the stack trace is printed and nothing is posted,
			// so no order callback follows.
			e.printStackTrace();
		}

	}

	/**
	 * Reports the payment outcome for mOrderItemModel.orderno, with status 1 after a "9000" result
	 * or 2 after "8000". The reply arrives as MESSAGE_CONFIRM.
	 */
	private void doConfirmPay(int status) {
		Debug.print(TAG + " ,onConfirmPay");

		DeviceModel deviceModel = new DeviceModel();
		deviceModel.machinecode = AppHelper.getMachineCode(this);
		deviceModel.clientplatform = AppHelper.getClientPlatform(this);
		deviceModel.apptypeid = AppHelper.getAppTypeId();
		deviceModel.appversion = AppHelper.getVersionCode();
		deviceModel.bundleid = AppHelper.getBundleId();
		deviceModel.devicemodel = AppHelper.getDevicemodel();
		deviceModel.resolution = AppHelper.getResolution(this);
		deviceModel.systemverion = AppHelper.getOSVersionName();
		deviceModel.system = AppHelper.getOSName();
		deviceModel.devicetoken_umeng = UmengRegistrar.getRegistrationId(this);

		JSONObject deviceJson = new JSONObject();
		JSONObject confirmjson = new JSONObject();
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

			confirmjson.put("userid", FusionField.getUserID());
			confirmjson.put("userhash", FusionField.getUserHash());
			confirmjson.put("orderno", mOrderItemModel.orderno);
			confirmjson.put("paystatus", status);
			confirmjson.put("paychannel", mPayChannel);
			confirmjson.put("device", deviceJson);

			// The dialog is shown before the post and kept in the field, so the user-role branch
			// can dismiss it at the end of the chain.
			progressDialog = ProgressDialog.createDialog(this);
			progressDialog.setMessage(getString(R.string.loading));
			progressDialog.show();

			RaldavanHttpUtil.getInstance().postConfirmToServer("{purchaseServer}/payment/confirm".replace("{purchaseServer}/", FusionField.getpurchase_server()),
					confirmjson);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void initViews() {
		Debug.print(TAG + " ,initViews");

		// 返回和标题
		findViewById(R.id.base_btn_back).setOnClickListener(this);
		((TextView) findViewById(R.id.base_tv_title)).setText(getString(R.string.vipstore_order));

		mLLpayinfo_id_container = (RelativeLayout) findViewById(R.id.checkorder_payinfo_id_container);
		mLLpayinfo_id_container.setVisibility(View.GONE);

		mLLpayinfo_date_container = (RelativeLayout) findViewById(R.id.checkorder_payinfo_date_container);
		mLLpayinfo_date_container.setVisibility(View.GONE);

		mLLpayinfo_check_container = (LinearLayout) findViewById(R.id.checkorder_payinfo_check_container);
		mLLpayinfo_return_container = (LinearLayout) findViewById(R.id.checkorder_payinfo_return_container);
		mLLpayinfo_return_container.setVisibility(View.GONE);

		findViewById(R.id.checkorder_payinfo_ok_container).setOnClickListener(this);

	}

	@Override
	public void initDatas() {
		// The "payindex" extra must be present, because the lines below read fee_cny and packageid
		// from it straight away.
		mBuypackageItemModel = (BuypackageItemModel) this.getIntent().getParcelableExtra("payindex");
		mPayChannel = this.getIntent().getIntExtra("paychannel", 1);
		mStrCancleOrder = this.getIntent().getStringExtra("orderno");

		// The fee is stored in units of 1/10000. For example, 150000 gives 150000/10000.0 = 15.0,
		// shown as "15.0" followed by the unit string.
		String money = String.valueOf(((double) mBuypackageItemModel.fee_cny/(double) 10000));
		((TextView) findViewById(R.id.checkorder_payinfo_id_money)).setText(money + getString(R.string.vipstore_unit));

		// Only package ids 1 and 2 set a type label; any other id keeps whatever text the layout
		// supplies.
		if (mBuypackageItemModel.packageid == 1) {
			((TextView) findViewById(R.id.checkorder_payinfo_id_type)).setText(getString(R.string.order_pay_vip_month));
		} else if (mBuypackageItemModel.packageid == 2) {
			((TextView) findViewById(R.id.checkorder_payinfo_id_type)).setText(getString(R.string.order_pay_vip_year));
		}

		// The HTTP helper is a shared instance, so registering here routes all three callbacks to
		// this activity. This has to happen before the first click on the OK container.
		RaldavanHttpUtil.getInstance().setHttpOrderCallback(MagookkindCheckOrderActivity.this);
		RaldavanHttpUtil.getInstance().setHttpConfirmCallback(MagookkindCheckOrderActivity.this);
		RaldavanHttpUtil.getInstance().setHttpUserRoleCallback(MagookkindCheckOrderActivity.this);

	}

	/**
	 * 
	 * @param subject
	 *            商品的标题
	 * @param body
	 *            商品的描述
	 * @param price
	 *            总价格
	 */
	private void doAliPay(String subject, String body, String price, String order) {
		// 获取订单信息
		String orderInfo = AlipayUtil.getInstance().getOrderInfo(subject, body, price, order);
		// 对订单的签名
		String sign = AlipayUtil.getInstance().sign(orderInfo);
		try {
			// URL-encoding keeps the signature's characters from breaking the key=value string
			// built below. UTF-8 is a charset every Java runtime must support, so the catch is not
			// expected to run.
			sign = URLEncoder.encode(sign, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// The result has the form orderInfo&sign="<encoded sign>"&<sign type>.
		String payInfo = orderInfo + "&sign=\"" + sign + "\"&" + AlipayUtil.getInstance().getSignType();
		Runnable payRunnable = new Runnable() {
			@Override
			public void run() {
				PayTask alipay = new PayTask(MagookkindCheckOrderActivity.this);
				// pay blocks until the payment flow returns, which is why it runs on its own
				// thread. The result string is handed back to mHandler as SDK_PAY_FLAG.
				String result = alipay.pay(payInfo);
				Message msg = new Message();
				msg.what = SDK_PAY_FLAG;
				msg.obj = result;

				mHandler.sendMessage(msg);
			}
		};
		// 必须异步调用
		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the activity. As a
	 * result, messages sent from the payment thread or from HTTP callbacks are handled there, and
	 * can touch views.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SDK_PAY_FLAG: {
				AlipayResult resultObj = new AlipayResult((String) msg.obj);
				String resultStatus = resultObj.resultStatus;
				// The "9000" status is the success path: it shows the order number, hides the OK
				// button, greys the labels and confirms with status 1. "8000" confirms with status
				// 2, and any other status, including null, offers a repay.
				if (TextUtils.equals(resultStatus, "9000")) {
					Toast.makeText(MagookkindCheckOrderActivity.this, getString(R.string.buy_record_success), Toast.LENGTH_SHORT).show();
					mLLpayinfo_id_container.setVisibility(View.VISIBLE);
					if (mOrderItemModel != null) {
						((TextView) findViewById(R.id.checkorder_payinfo_id_text)).setText(mOrderItemModel.orderno);
					}
					findViewById(R.id.checkorder_payinfo_ok_container).setVisibility(View.GONE);

					((TextView) findViewById(R.id.checkorder_payinfo_id_type)).setTextColor(getResources().getColor(R.color.front_context));
					((TextView) findViewById(R.id.checkorder_payinfo_id_money)).setTextColor(getResources().getColor(R.color.front_context));

					doConfirmPay(ALIPAY_STATUS_SUCCESS);
				} else if (TextUtils.equals(resultStatus, "8000")) {
					Toast.makeText(MagookkindCheckOrderActivity.this, getString(R.string.buy_record_checking), Toast.LENGTH_SHORT).show();
					doConfirmPay(ALIPAY_STATUS_WAITFOR);
				} else {
					Toast.makeText(MagookkindCheckOrderActivity.this, getString(R.string.buy_record_failed), Toast.LENGTH_SHORT).show();

					mRePayDialog = new RePayDialog(MagookkindCheckOrderActivity.this);
					mRePayDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					mRePayDialog.show();

					// 统计
					LogUtil.record(25, "order_fail", "");
					MobclickAgent.onEvent(MagookkindCheckOrderActivity.this, "order_fail");
				}
				break;
			}
			case MESSAGE_ORDER: {
				int status = msg.arg1;
				OrderItemModel item = (OrderItemModel) msg.obj;

				// An arg1 of 1 marks success in the order reply. The new order replaces
				// mOrderItemModel before payment starts, so later steps see its number.
				if (status == 1) {
					mOrderItemModel = item;
					String money = String.valueOf(((double) mBuypackageItemModel.fee_cny/(double) 10000));
					// The amount string is the same fee_cny/10000 value shown on screen, for
					// example "15.0".
					doAliPay(mBuypackageItemModel.name, mBuypackageItemModel.packageinfo, money, item.orderno);

					LogUtil.record(25, "order_buy", "");
					MobclickAgent.onEvent(MagookkindCheckOrderActivity.this, "order_buy");
				} else {
					// A failed order creation offers ReCheckPayDialog, whose confirm button calls
					// onCheckPay again.
					mReCheckPayDialog = new ReCheckPayDialog(MagookkindCheckOrderActivity.this);
					mReCheckPayDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					mReCheckPayDialog.show();
				}

				break;
			}
			case MESSAGE_CONFIRM: {
				int status = msg.arg1;
				ConfirmItemModel item = (ConfirmItemModel) msg.obj;

				if (status == 1) {
					// 发送订阅成功标签
					new AppHelper.AddAliasTask("VIP", "RALDAVAN_USERGROUP").execute();

					// The role reply arrives through onHttpUserRoleCallback as MESSAGE_USERROLE,
					// which ends the purchase chain.
					RaldavanHttpUtil.getInstance().doGetUserRole();
					
					LogUtil.record(25, "order_done", "");
					MobclickAgent.onEvent(MagookkindCheckOrderActivity.this, "order_done");
				} else {
					// A failed confirmation only shows an informational dialog; no retry is
					// started from here.
					ConfirmDialog dlg = new ConfirmDialog(MagookkindCheckOrderActivity.this);
					dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dlg.show();
				}
				break;
			}
			case MESSAGE_USERROLE:
				Debug.print(TAG + " ,onHttpUserRoleCallback");
				int status = msg.arg1;
				UserRoleModel item = (UserRoleModel) msg.obj;

				// This closes the progress dialog that doConfirmPay opened.
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}

				// Success here is status 200, not the status 1 used by the order and confirm
				// replies.
				if (status == 200 && item != null) {
					int mEndDate = 0;
					// The first entry whose magazineid equals the app type id supplies the end
					// date, which is also stored through FusionField.
					for (int i = 0; i < item.data.size(); i++) {
						if (item.data.get(i).magazineid == AppHelper.getAppTypeId()) {
							mEndDate = item.data.get(i).enddate;
							FusionField.setUserRoleEndtate(String.valueOf(mEndDate));
							break;
						}
					}
					mLLpayinfo_date_container.setVisibility(View.VISIBLE);
					TextView TVdate = ((TextView) findViewById(R.id.checkorder_payinfo_date_text));
					TVdate.setVisibility(View.VISIBLE);

					// mEndDate stays 0 when no entry matched, and then the waiting text is shown
					// instead of a date.
					if (mEndDate == 0) {
						TVdate.setText(String.valueOf(getString(R.string.vipstore_waitfor)));
					} else {
						// The number is split as four, two and two digits, so it must have at
						// least eight digits. For example, 12345678 gives "1234", "56" and "78".
						String strDate = String.valueOf(mEndDate);
						String temp = String.format(getString(R.string.order_datetime), strDate.substring(0, 4), strDate.substring(4, 6),
								strDate.substring(6, 8));
						TVdate.setText(temp);
					}

					// The return container replaces the check container once the role reply has
					// been shown.
					mLLpayinfo_return_container.setVisibility(View.VISIBLE);
					mLLpayinfo_check_container.setVisibility(View.GONE);
				} else {
					showToast(getString(R.string.net_error));
				}

				break;
			default:
				break;
			}
		};
	};

	@Override
	public void onHttpUserRoleCallback(int status, UserRoleModel item) {
		// Each HTTP callback packs status into arg1 and the model into obj, so the handler does
		// all the UI work.
		Message msg = new Message();
		msg.what = MESSAGE_USERROLE;
		msg.obj = item;
		msg.arg1 = status;
		mHandler.sendMessage(msg);
	}

	@Override
	public void onHttpOrderCallback(int status, String message, OrderItemModel item) {
		Debug.print(TAG + " ,onHttpOrderCallback");

		Message msg = new Message();
		msg.what = MESSAGE_ORDER;
		msg.obj = item;
		msg.arg1 = status;
		mHandler.sendMessage(msg);
	}

	@Override
	public void onHttpConfirmCallback(int status, String message, ConfirmItemModel item) {
		Debug.print(TAG + " ,onHttpConfirmCallback");

		Message msg = new Message();
		msg.what = MESSAGE_CONFIRM;
		msg.obj = item;
		msg.arg1 = status;
		mHandler.sendMessage(msg);
	}

	/**
	 * Offered after a failed payment result. Its confirm button pays again for the existing order
	 * number instead of creating a new order.
	 */
	private class RePayDialog extends Dialog {

		public RePayDialog(Context context) {
			super(context);
		}

		public RePayDialog(Context context, int theme) {
			super(context, theme);
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.item_dialog_defineself);
			setCanceledOnTouchOutside(false);

			Button btnConfirm = (Button) findViewById(R.id.clear_cache_dialog_confirm);
			Button btnCancel = (Button) findViewById(R.id.clear_cache_dialog_cancel);
			TextView tvNotice = (TextView) findViewById(R.id.clear_cache_dialog_notice);
			TextView title = (TextView) findViewById(R.id.clear_cache_dialog_title);

			title.setText(getString(R.string.order_pay_failed));
			tvNotice.setText(getString(R.string.order_pay_failed_info));
			btnConfirm.setText(getString(R.string.order_pay_repay));
			btnCancel.setText(getString(R.string.order_pay_cancel));

			btnConfirm.setOnClickListener(new android.view.View.OnClickListener() {
				public void onClick(View v) {
					String money = String.valueOf(((double) mBuypackageItemModel.fee_cny/(double) 10000));
					// mOrderItemModel still holds the order from the last successful order reply,
					// so the retry reuses that orderno.
					doAliPay(mBuypackageItemModel.name, mBuypackageItemModel.packageinfo, money, mOrderItemModel.orderno);
					RePayDialog.this.dismiss();
				}
			});
			btnCancel.setOnClickListener(new android.view.View.OnClickListener() {

				@Override
				public void onClick(View v) {
					RePayDialog.this.dismiss();
				}
			});
		}
	}

	/**
	 * Offered when order creation fails. Confirming resubmits the order, and cancelling only logs
	 * an order_cancel event.
	 */
	private class ReCheckPayDialog extends Dialog {

		public ReCheckPayDialog(Context context) {
			super(context);
		}

		public ReCheckPayDialog(Context context, int theme) {
			super(context, theme);
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.item_dialog_defineself);
			setCanceledOnTouchOutside(false);

			Button btnConfirm = (Button) findViewById(R.id.clear_cache_dialog_confirm);
			Button btnCancel = (Button) findViewById(R.id.clear_cache_dialog_cancel);
			TextView tvNotice = (TextView) findViewById(R.id.clear_cache_dialog_notice);
			TextView title = (TextView) findViewById(R.id.clear_cache_dialog_title);

			title.setText(getString(R.string.order_pay_failed));
			tvNotice.setText(getString(R.string.order_checkpay_failed_info));
			btnConfirm.setText(getString(R.string.order_pay_repay));
			btnCancel.setText(getString(R.string.order_pay_cancel));

			btnConfirm.setOnClickListener(new android.view.View.OnClickListener() {
				public void onClick(View v) {
					// onCheckPay posts a fresh order request with the same package, pay channel
					// and cancelorderno.
					onCheckPay();
					ReCheckPayDialog.this.dismiss();
				}
			});
			btnCancel.setOnClickListener(new android.view.View.OnClickListener() {

				@Override
				public void onClick(View v) {
					LogUtil.record(25, "order_cancel", "");
					MobclickAgent.onEvent(MagookkindCheckOrderActivity.this, "order_cancel");

					ReCheckPayDialog.this.dismiss();
				}
			});
		}
	}

	/**
	 * Shown when payment confirmation fails. It carries only a title, a notice and one button that
	 * closes it.
	 */
	private class ConfirmDialog extends Dialog {
		public ConfirmDialog(Context context) {
			super(context);
		}

		public ConfirmDialog(Context context, int theme) {
			super(context, theme);
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.item_dialog_no_update);
			((TextView) findViewById(R.id.item_dialog_noupdate_title)).setText(getString(R.string.order_pay_confirm_title));
			((TextView) findViewById(R.id.item_dialog_noupdate_notice)).setText(getString(R.string.order_pay_confirm_context));

			setCanceledOnTouchOutside(false);
			((Button) findViewById(R.id.item_dialog_noupdate_cancle)).setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// cancel closes the dialog. Outside touches cannot close it, because of
					// setCanceledOnTouchOutside(false) above.
					cancel();
				}
			});
		}
	}
}
