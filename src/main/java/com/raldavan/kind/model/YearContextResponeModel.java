/*
 * Year content response holder whose data list starts empty, not null.
 */
package com.raldavan.kind.model;

import java.util.ArrayList;
import java.util.List;

public class YearContextResponeModel {

	public List<YearContextItemModel> data = new ArrayList<YearContextItemModel>();
}
