/*
 * Reads another user from two JSON shapes. fromJson takes plain keys such as "nickname", while
 * updateFromJson takes keys prefixed with "user_" and also fills motto, busy and online. toJson
 * writes the plain shape back, so fromJson can read it again. getDistanceText and getSexAgeText
 * format a user's distance and sex-and-age for display.
 */
package com.valmetra.model;

import android.content.Context;

import com.valmetra.R;
import com.valmetra.utils.CommonUtils;

import java.io.Serializable;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializable so a User can ride inside a serialized ChatMessage in Intent extras.
 */
public class User implements Serializable {

	public int uid;
	public String profileImage;
	public String nickname;
	public int birth;
	public int sex;
	public String motto;
	public String flag;
	public String country;
	public float latitude;
	public float longitude;
	public int busy;
	public boolean online;

	/**
	 * Never throws: on the first missing key it prints the stack trace and returns the user with
	 * only the earlier fields set.
	 */
	public static User fromJson(JSONObject json) {
		User user = new User();
		try {
			user.uid = json.getInt("uid");
			user.nickname = json.getString("nickname");
			user.profileImage = json.getString("profile_image");
			user.sex = json.getInt("sex");
			user.birth = json.getInt("birth");
			user.flag = json.getString("flag");
			user.country = json.getString("country");
			user.latitude = (float) json.getDouble("latitude");
			user.longitude = (float) json.getDouble("longitude");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return user;
	}

	public String getDistanceText(User loginUser) {
		float distance = CommonUtils.distanceKm(
				loginUser.latitude, loginUser.longitude, this.latitude,
				this.longitude);

		// Distances from 0 up to just under 5000 km show one decimal, so 12.345 becomes "12.3km";
		// anything else gives "???km". The default locale may use a comma as the decimal
		// separator.
		if (distance < 5000 && distance >= 0) {
			return String.format("%.1fkm", distance);
		} else {
			return "???km";
		}
	}
	
	/**
	 * Throws on the first missing key, after the fields before it have already been overwritten.
	 */
	public void updateFromJson(JSONObject json) throws JSONException {
		this.uid = json.getInt("uid");
		this.profileImage = json.getString("user_profile_image");
		this.nickname = json.getString("user_nickname");
		this.birth = json.getInt("user_birth");
		this.sex = json.getInt("user_sex");
		this.motto = json.getString("user_motto");
		this.flag = json.getString("user_flag");
		this.country = json.getString("user_country");
		this.latitude = (float) json.getDouble("user_latitude");
		this.longitude = (float) json.getDouble("user_longitude");
		this.busy = json.getInt("user_busy");
		this.online = json.getString("user_online").equals("Y");
	}

	public int getAge() {
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		// Counts the current year inclusively, so a birth year equal to the current year gives age
		// 1.
		return year - this.birth + 1;
	}
	
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("uid", this.uid);
			json.put("nickname", this.nickname);
			json.put("profile_image", this.profileImage);
			json.put("sex", this.sex);
			json.put("birth", this.birth);
			json.put("flag", this.flag);
			json.put("country", this.country);
			json.put("latitude", this.latitude);
			json.put("longitude", this.longitude);
		} catch (JSONException e) {
			// put rejects NaN or infinite numbers, so a NaN latitude makes this method return
			// null.
			json = null;
		}
		
		return json;
	}
	
	public String getSexAgeText(Context context) {
		// Only sex 0 is labelled male; every other value is labelled female.
		String sex_text = (this.sex == 0 ? context.getString(R.string.common_sex_male) : context.getString(R.string.common_sex_female));
		String age_string = context.getString(R.string.common_age);
		return String.format("%s%d%s", sex_text, getAge(), age_string);
	}

}
