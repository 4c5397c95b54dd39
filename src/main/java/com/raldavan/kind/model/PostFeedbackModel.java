/*
 * Feedback content with user identity fields and a nested DeviceModel.
 */
package com.raldavan.kind.model;

/**
 * 意见反馈
 */
public class PostFeedbackModel {

	public String userid;
	public String userhash;
	public String orgid;
	public String content;
	public DeviceModel device;
}
