/*
 * Parcelable logged-in user record. writeToParcel flattens its public fields in a fixed order, and
 * the private parcel constructor, reached through CREATOR, rebuilds them in that same order.
 */
package com.raldavan.kind.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 登录用户
 */
public class UserModel implements Parcelable {

	public int userid;
	public String username;
	public String userhash;
	public String phonenum;
	public String nick;
	public String age;
	public String email;
	public String level;
	public String assets;
	public int sex;

	public UserModel() {
	}

	/**
	 * writeString and readString carry null through a Parcel, so a missing email or nick stays
	 * null after a round trip.
	 */
	private UserModel(Parcel in) {
		userid = in.readInt();
		username = in.readString();
		userhash = in.readString();
		phonenum = in.readString();
		nick = in.readString();
		age = in.readString();
		email = in.readString();
		level = in.readString();
		assets = in.readString();
		sex = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(userid);
		dest.writeString(username);
		dest.writeString(userhash);
		dest.writeString(phonenum);
		dest.writeString(nick);
		dest.writeString(age);
		dest.writeString(email);
		dest.writeString(level);
		dest.writeString(assets);
		dest.writeInt(sex);
	}

	public static final Parcelable.Creator<UserModel> CREATOR = new Parcelable.Creator<UserModel>() {
		public UserModel createFromParcel(Parcel in) {
			return new UserModel(in);
		}

		public UserModel[] newArray(int size) {
			return new UserModel[size];
		}
	};
}
