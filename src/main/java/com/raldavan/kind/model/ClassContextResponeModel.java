/*
 * Issue list response; data starts as an empty list, which the table insert loops iterate
 * directly.
 */
package com.raldavan.kind.model;

import java.util.ArrayList;
import java.util.List;

public class ClassContextResponeModel {

	public List<ClassContextItemModel> data = new ArrayList<ClassContextItemModel>();
}
