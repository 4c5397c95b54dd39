/*
 * One purchase record: order number and status, package, type, pay channel, three integer fees and
 * the submit date.
 */
package com.raldavan.kind.model;

/**
 * 购买记录
 */
public class OrderRecordModel {

	public String orderno;
	public int orderstatus;		// 0 未付款
	public int buypackageid;
	public String packagename;
	public int ordertype;
	public int paychannel;
	public int fee_cny;
	public int fee_md;
	public int fee_usd;
	public String submitdate;
}
