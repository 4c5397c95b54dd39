// Stand-in for Umeng update's answer (com.umeng.update.UpdateResponse).
package com.umeng.update;

public class UpdateResponse {
	public boolean hasUpdate;
	public String version;
	public String updateLog;
}
