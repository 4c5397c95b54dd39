/*
 * Holds a user's per-magazine VIP rights; data starts as an empty list.
 */
package com.raldavan.kind.model;

import java.util.ArrayList;
import java.util.List;

public class UserRoleModel {

	public List<UserRoleItemModel> data = new ArrayList<UserRoleItemModel>();
}
