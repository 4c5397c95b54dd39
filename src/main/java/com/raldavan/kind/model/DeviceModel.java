/*
 * Plain holder of device and app identification fields; PostFeedbackModel carries one in its
 * device field.
 */
package com.raldavan.kind.model;

/**
 * 设备信息
 */
public class DeviceModel {

	public String machinecode;
	public int clientplatform;
	public int apptypeid;
	public int appversion;
	public String bundleid;
	public String devicemodel;
	public String resolution;
	public String systemverion;
	public String system;
	public String devicetoken_umeng;
}
