// Stand-in for Umeng push's unregistration callback (com.umeng.message.IUmengUnregisterCallback).
package com.umeng.message;

public interface IUmengUnregisterCallback {
	public void onUnregistered(String registrationId);
}
