package com.raldavan.kind.model;

/**
 * 用户在某本杂志上的 VIP 权限，enddate 为 yyyyMMdd
 */
public class UserRoleItemModel {

	public int magazineid;
	public int enddate;
}
