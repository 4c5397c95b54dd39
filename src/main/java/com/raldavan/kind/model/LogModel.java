/*
 * One usage log entry; toString joins all fields except id with '|' separators.
 */
package com.raldavan.kind.model;

/**
 * 一条使用日志
 */
public class LogModel {

	public int id;
	public String time;
	public String sessionid;
	public int page;
	public String action;
	public String data;

	@Override
	public String toString() {
		return time + "|" + sessionid + "|" + page + "|" + action + "|" + data;
	}
}
