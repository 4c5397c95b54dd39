/*
 * Catalog response holder; its data list starts empty rather than null.
 */
package com.raldavan.kind.model;

import java.util.ArrayList;
import java.util.List;

public class CatalogModel {

	public List<CatalogItemModel> data = new ArrayList<CatalogItemModel>();
}
