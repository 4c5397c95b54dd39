/*
 * Pairs one issue's item with its download progress; the download table stores it whole as JSON.
 */
package com.raldavan.kind.model;

/**
 * 一期杂志的下载记录，progress 为百分比
 */
public class DownloadItemModel {

	public ClassContextItemModel item;
	public int progress;
}
