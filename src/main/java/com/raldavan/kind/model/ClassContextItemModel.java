/*
 * Parcelable description of one magazine issue. It is passed between components and stored as JSON
 * in the collection and readrecord tables through its public fields. writeToParcel and the parcel
 * constructor must keep the same field order because Parcel reads values by position.
 */
package com.raldavan.kind.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 一期杂志（阅读、收藏、最近阅读、下载用）
 */
public class ClassContextItemModel implements Parcelable {

	public int issueid;
	public int magazineid;
	public String magazinename;
	public String issuename;
	public int count;		// 总页数
	public int start;		// 正文起始页偏移
	public int toll;		// 免费页数，0 表示免费刊
	public int price0;
	public int price1;
	public String guid;
	public String path;

	public ClassContextItemModel() {
	}

	/**
	 * Reads are positional: swapping two reads of the same type would swap their values without
	 * any error.
	 */
	private ClassContextItemModel(Parcel in) {
		issueid = in.readInt();
		magazineid = in.readInt();
		magazinename = in.readString();
		issuename = in.readString();
		count = in.readInt();
		start = in.readInt();
		toll = in.readInt();
		price0 = in.readInt();
		price1 = in.readInt();
		guid = in.readString();
		path = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(issueid);
		dest.writeInt(magazineid);
		dest.writeString(magazinename);
		dest.writeString(issuename);
		dest.writeInt(count);
		dest.writeInt(start);
		dest.writeInt(toll);
		dest.writeInt(price0);
		dest.writeInt(price1);
		dest.writeString(guid);
		dest.writeString(path);
	}

	public static final Parcelable.Creator<ClassContextItemModel> CREATOR = new Parcelable.Creator<ClassContextItemModel>() {
		public ClassContextItemModel createFromParcel(Parcel in) {
			return new ClassContextItemModel(in);
		}

		public ClassContextItemModel[] newArray(int size) {
			return new ClassContextItemModel[size];
		}
	};
}
