// Stand-in for Umeng push's message (com.umeng.message.entity.UMessage): the fields the app and the handlers read.
package com.umeng.message.entity;

public class UMessage {
	public static final String DISPLAY_TYPE_NOTIFICATION = "notification";
	public static final String DISPLAY_TYPE_CUSTOM = "custom";

	public String title;
	public String text;
	public String custom;
	public int builder_id;
	public String display_type = DISPLAY_TYPE_NOTIFICATION;
	public String url;
	public String activity;
}
