/*
 * One pay channel, as an integer item id and a name.
 */
package com.raldavan.kind.model;

/**
 * 支付渠道
 */
public class PayChannelItemModel {

	public int itemid;
	public String name;
}
