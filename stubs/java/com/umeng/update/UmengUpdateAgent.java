// Stand-in for Umeng update (com.umeng.update.UmengUpdateAgent): there is no update server, so update() tells the
// listener, on the main thread, that no update is needed.
package com.umeng.update;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * setUpdateOnlyWifi and setUpdateAutoPopup are no-ops here; Umeng's agent uses them to limit
 * checks to Wi-Fi and toggle its popup.
 */
public class UmengUpdateAgent {
	public static final int STATUS_NO_UPDATE = 1;

	private static UmengUpdateListener updateListener;

	public static void setUpdateOnlyWifi(boolean onlyWifi) {
	}

	public static void setUpdateAutoPopup(boolean autoPopup) {
	}

	public static void setUpdateListener(UmengUpdateListener listener) {
		updateListener = listener;
	}

	public static void update(Context context) {
		final UmengUpdateListener listener = updateListener;
		if (listener == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				UpdateResponse response = new UpdateResponse();
				response.hasUpdate = false;
				listener.onUpdateReturned(STATUS_NO_UPDATE, response);
			}
		});
	}

	public static void showUpdateDialog(Context context, UpdateResponse updateInfo) {
		new AlertDialog.Builder(context)
				.setTitle(updateInfo.version)
				.setMessage(updateInfo.updateLog)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}
}
