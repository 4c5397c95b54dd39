/*
 * Parcelable push message with a read status. It crosses components through the matching field
 * order of writeToParcel and the parcel constructor.
 */
package com.raldavan.kind.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 推送消息
 */
public class MessageModel implements Parcelable {

	public int id;
	public String title;
	public String context;
	public String datetime;
	public int status;		// 0 未读，1 已读

	public MessageModel() {
	}

	/**
	 * Must read id, title, context, datetime and status in exactly the order writeToParcel writes
	 * them.
	 */
	private MessageModel(Parcel in) {
		id = in.readInt();
		title = in.readString();
		context = in.readString();
		datetime = in.readString();
		status = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(title);
		dest.writeString(context);
		dest.writeString(datetime);
		dest.writeInt(status);
	}

	public static final Parcelable.Creator<MessageModel> CREATOR = new Parcelable.Creator<MessageModel>() {
		public MessageModel createFromParcel(Parcel in) {
			return new MessageModel(in);
		}

		public MessageModel[] newArray(int size) {
			return new MessageModel[size];
		}
	};
}
