/*
 * A year and its issue count, kept as public ints.
 */
package com.raldavan.kind.model;

/**
 * 年份及该年的期数
 */
public class YearItemModel {

	public int year;
	public int count;
}
