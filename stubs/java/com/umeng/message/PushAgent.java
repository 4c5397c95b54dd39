// Stand-in for Umeng push (com.umeng.message.PushAgent): no push service; it registers the device locally and keeps
// the handlers the app gives it, so a run can hand a message to getMessageHandler() as the push service would.
package com.umeng.message;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class PushAgent {
	private static PushAgent instance;
	private Context mContext;
	private boolean mEnabled = false;
	private UmengMessageHandler mMessageHandler = new UmengMessageHandler();
	private UmengNotificationClickHandler mNotificationClickHandler = new UmengNotificationClickHandler();
	private Map<String, String> mAliases = new HashMap<String, String>();

	public static synchronized PushAgent getInstance(Context context) {
		if (instance == null) {
			instance = new PushAgent();
		}
		instance.mContext = context.getApplicationContext();
		return instance;
	}

	public void setDebugMode(boolean debug) {
	}

	public void onAppStart() {
	}

	public void enable(IUmengRegisterCallback callback) {
		mEnabled = true;
		String id = getRegistrationId();
		if (id.length() == 0) {
			id = UUID.randomUUID().toString().replace("-", "");
			mContext.getSharedPreferences(UmengRegistrar.PREFS, Context.MODE_PRIVATE).edit()
					.putString(UmengRegistrar.KEY_ID, id).commit();
		}
		if (callback != null) {
			// Calls back at once on this thread; Umeng calls back only after its server registers
			// the device.
			callback.onRegistered(id);
		}
	}

	public void setNoDisturbMode(int startHour, int startMinute, int endHour, int endMinute) {
	}

	public boolean isEnabled() {
		return mEnabled;
	}

	public boolean isRegistered() {
		return getRegistrationId().length() > 0;
	}

	public String getRegistrationId() {
		return UmengRegistrar.getRegistrationId(mContext);
	}

	/** Binds the device to an alias of the given type (a device has one alias per type). */
	public boolean addAlias(String alias, String type) {
		if (!isRegistered()) {
			return false;
		}
		mAliases.put(type, alias);
		return true;
	}

	public String getAlias(String type) {
		return mAliases.get(type);
	}

	public void setMessageHandler(UmengMessageHandler handler) {
		mMessageHandler = handler;
	}

	public UmengMessageHandler getMessageHandler() {
		return mMessageHandler;
	}

	public void setNotificationClickHandler(UmengNotificationClickHandler handler) {
		mNotificationClickHandler = handler;
	}

	public UmengNotificationClickHandler getNotificationClickHandler() {
		return mNotificationClickHandler;
	}
}
