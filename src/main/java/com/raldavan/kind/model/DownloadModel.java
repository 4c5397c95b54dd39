package com.raldavan.kind.model;

/**
 * 下载列表条目，status：0 未选，1 选中，2 未选（编辑状态）
 */
public class DownloadModel {

	public DownloadItemModel item;
	/**
	 * Three states, not a boolean: 2 is unselected while the list is being edited.
	 */
	public int status;
}
