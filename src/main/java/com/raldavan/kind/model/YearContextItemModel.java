/*
 * Holds one issue's id, name, counts, prices, guid and path as public fields.
 */
package com.raldavan.kind.model;

/**
 * 某年的一期杂志（封面墙）
 */
public class YearContextItemModel {

	public int issueid;
	public String issuename;
	public int count;
	public int start;
	public int toll;
	public int price0;
	public int price1;
	public String guid;
	public String path;
}
