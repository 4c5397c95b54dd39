/*
 * Public-field holder for one catalog entry's title, page number and level.
 */
package com.raldavan.kind.model;

/**
 * 目录条目：level 0 为栏目，其它为文章
 */
public class CatalogItemModel {

	public String title;
	public int page;
	public int level;
}
