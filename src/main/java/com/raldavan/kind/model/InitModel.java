/*
 * Plain holder for the init response: mostly string settings, plus an int sharepage.
 */
package com.raldavan.kind.model;

/**
 * 初始化服务器的应答
 */
public class InitModel {

	public String business;
	public String ids;
	public String log;
	public String page;
	public String purchase;
	public String share;
	public String url;
	public String download;
	public String challengecode;
	public int sharepage;
	public String deviceid;
	public String servertime;
}
