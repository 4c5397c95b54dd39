/*
 * Wraps the year list in data, which starts as an empty list rather than null.
 */
package com.raldavan.kind.model;

import java.util.ArrayList;
import java.util.List;

public class YearResponeModel {

	public List<YearItemModel> data = new ArrayList<YearItemModel>();
}
