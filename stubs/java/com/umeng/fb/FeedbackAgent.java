// Stand-in for Umeng feedback (com.umeng.fb.FeedbackAgent): there is no feedback service nor its conversation screen.
package com.umeng.fb;

import android.content.Context;

public class FeedbackAgent {
	public FeedbackAgent(Context context) {
	}

	public void sync() {
	}
}
