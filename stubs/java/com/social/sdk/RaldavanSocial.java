// Stand-in for the maker's share SDK (com.social.sdk.RaldavanSocial): hands the text and URL to Android's share chooser.
package com.social.sdk;

import android.app.Activity;
import android.content.Intent;

public class RaldavanSocial {
	private Activity mActivity;

	public RaldavanSocial(Activity activity) {
		mActivity = activity;
	}

	/**
	 * @param title    share title (subject)
	 * @param content  share text
	 * @param url      link to the shared pages
	 * @param imageRes the SDK's share picture; a text share carries none
	 * @param silent   the SDK's direct-share switch; the chooser is always shown here
	 */
	public void openShare(String title, String content, String url, int imageRes, boolean silent) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, content + "\n" + url);
		mActivity.startActivity(Intent.createChooser(intent, title));
	}
}
