package com.valmetra.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A notice from the server. Parcelable so a list of them rides in Intent extras ("announce_list")
 * and as the children of the expandable notice list.
 */
public class Announcement implements Parcelable {

	public int id;
	public String title;
	public String description;
	public String imageUrl;
	public String date;

	public Announcement() {
	}

	protected Announcement(Parcel in) {
		id = in.readInt();
		title = in.readString();
		description = in.readString();
		imageUrl = in.readString();
		date = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(imageUrl);
		dest.writeString(date);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<Announcement> CREATOR = new Creator<Announcement>() {
		@Override
		public Announcement createFromParcel(Parcel in) {
			return new Announcement(in);
		}

		@Override
		public Announcement[] newArray(int size) {
			return new Announcement[size];
		}
	};
}
