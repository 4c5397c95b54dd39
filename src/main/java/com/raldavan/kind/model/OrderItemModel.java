/*
 * Holds only the order number returned for a new order.
 */
package com.raldavan.kind.model;

/**
 * 新建订单结果
 */
public class OrderItemModel {

	public String orderno;
}
