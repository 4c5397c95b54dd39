/*
 * Parcelable value object for a VIP package. RaldavanDBHelper also serialises it to JSON through
 * its public fields. The parcel constructor reads the fields in exactly the order writeToParcel
 * writes them, so a new field must be added at the same position in both.
 */
package com.raldavan.kind.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * VIP 套餐（金额单位：万分之一元）
 */
public class BuypackageItemModel implements Parcelable {

	public int packageid;
	public String name;
	public String packageinfo;
	public String packagesign;
	public int duration;
	public int ordertype;
	/**
	 * fee_cny uses the unit stated for the class, so a value of 150000 means 15 yuan.
	 */
	public int fee_cny;
	public int fee_md;
	public int fee_usd;
	public int paperprice;

	public BuypackageItemModel() {
	}

	private BuypackageItemModel(Parcel in) {
		packageid = in.readInt();
		name = in.readString();
		packageinfo = in.readString();
		packagesign = in.readString();
		duration = in.readInt();
		ordertype = in.readInt();
		fee_cny = in.readInt();
		fee_md = in.readInt();
		fee_usd = in.readInt();
		paperprice = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(packageid);
		dest.writeString(name);
		dest.writeString(packageinfo);
		dest.writeString(packagesign);
		dest.writeInt(duration);
		dest.writeInt(ordertype);
		dest.writeInt(fee_cny);
		dest.writeInt(fee_md);
		dest.writeInt(fee_usd);
		dest.writeInt(paperprice);
	}

	public static final Parcelable.Creator<BuypackageItemModel> CREATOR = new Parcelable.Creator<BuypackageItemModel>() {
		public BuypackageItemModel createFromParcel(Parcel in) {
			return new BuypackageItemModel(in);
		}

		public BuypackageItemModel[] newArray(int size) {
			return new BuypackageItemModel[size];
		}
	};
}
