/*
 * Plain holder for an order number and its integer status.
 */
package com.raldavan.kind.model;

/**
 * 订单确认结果
 */
public class ConfirmItemModel {

	public String orderno;
	public int orderstatus;
}
