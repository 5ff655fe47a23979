/*
 * Each field is stored under its own key in the "UserInfo" preferences. load builds a new object
 * from those keys, save writes them back, and updateFromJson fills them from a server profile. A
 * field read by load must be written by save under the identical key, or the value is lost between
 * runs. level and score have no key, so every load returns them as 0. isLoggedIn depends on load
 * giving uid -1 when nothing has been stored.
 */
package com.valmetra.model;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The logged-in user, persisted in the private "UserInfo" preferences file. Adds
 * balances, alarm flags, referrer data and server-supplied app settings to User.
 */
public class CurrentUser extends User {

	/**
	 * Current balances; updateFromJson fills them from user_point and user_cash.
	 */
	public int point;
	public int cash;
	public int userStatus;
	// The profile screen copies these along with the rest; the server's profile does not fill them.
	public int level;
	public int score;
	// The history type that HistoryListActivity opens on; kept only while the app runs.
	public int historyTypeIndex;
	public String email;
	public boolean alarmNote;
	public boolean alarmVideo;
	public boolean waiting;
	public String referrerId;
	public String referrerPath;
	
	/**
	 * Costs and limits from the server's app_setting object; each stays 0 until a profile has been
	 * read or a stored value loaded.
	 */
	public int noteSendPoint = 0;
	public int chatPointPerMinute = 0;
	public int chatCash = 0;
	public int checkinPoint = 0;
	public int talkCreatePoint = 0;
	public int momentCreatePoint = 0;
	public int freeTime = 0;
	public int rejectTime = 0;
	public int reportBlind = 0;
	public int facebookLike = 0;
	public int randomSex = 0;
	public int pointPerGift = 0;
	
	/**
	 * Translation credentials from the profile's bing_translate object; empty strings until
	 * loaded.
	 */
	public String bingClientId = "";
	public String bingClientSecret = "";
	
	/**
	 * Every missing key falls back to its default, so a never-written file gives uid -1, empty
	 * strings, zero balances and false flags.
	 */
	public static CurrentUser load(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(
				"UserInfo", Context.MODE_PRIVATE);
		if (preferences != null) {
			CurrentUser user = new CurrentUser();
			user.uid = preferences.getInt("uid", -1);
			user.nickname = preferences.getString("nickname", "");
			user.email = preferences.getString("email", "");
			user.profileImage = preferences.getString("profile_image", "");
			user.sex = preferences.getInt("sex", -1);
			user.birth = preferences.getInt("birth", -1);
			user.motto = preferences.getString("motto", "");
			user.flag = preferences.getString("flag", "");
			user.country = preferences.getString("country", "");
			user.point = preferences.getInt("point", 0);
			user.cash = preferences.getInt("cash", 0);
			user.userStatus = preferences.getInt("status", 0);
			user.latitude = preferences.getFloat("latitude", 0f);
			user.longitude = preferences.getFloat("longitude", 0f);
			user.alarmNote = preferences.getBoolean("alarm_note", false);
			user.alarmVideo = preferences.getBoolean("alarm_video", false);
			user.waiting = preferences.getBoolean("waiting", false);
			// save writes neither referrer key, so saving a user leaves the stored referrer values
			// untouched.
			user.referrerPath = preferences.getString("ReferrerPath", "");
			user.referrerId = preferences.getString("ReferrerID", "");
			
			user.noteSendPoint = preferences.getInt("NoteSendPoint", 0);
			user.chatPointPerMinute = preferences.getInt("ChatPointPerMinute", 0);
			user.chatCash = preferences.getInt("ChatCash", 0);
			user.checkinPoint = preferences.getInt("CheckinPoint", 0);
			user.talkCreatePoint = preferences.getInt("TalkCreatePoint", 0);
			user.momentCreatePoint = preferences.getInt("MomentCreatePoint", 0);
			user.freeTime = preferences.getInt("FreeTime", 0);
			user.rejectTime = preferences.getInt("RejectTime", 0);
			user.reportBlind = preferences.getInt("ReportBlind", 0);
			user.facebookLike = preferences.getInt("FacebookLike", 0);
			user.randomSex = preferences.getInt("RandomSex", 0);
			user.pointPerGift = preferences.getInt("PointPerGift", 0);
			
			user.bingClientId = preferences.getString("BingClientId", "");
			// This key spelling must match the one used in save, since each side reads what the
			// other wrote.
			user.bingClientSecret = preferences.getString("BingCLientSecret", "");

			return user;
		} else {
			return null;
		}
	}
	
	/**
	 * Reads the single key without building a whole user; returns an empty string when it was
	 * never stored.
	 */
	public static String getReferrerPath(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(
				"UserInfo", Context.MODE_PRIVATE);
		
		return preferences.getString("ReferrerPath", "");
	}
	
	public static String getReferrerId(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(
				"UserInfo", Context.MODE_PRIVATE);
		
		return preferences.getString("ReferrerID", "");
	}

	/**
	 * Puts every persisted field into one editor, so all keys change together on commit.
	 */
	public void save(Context context) {
		SharedPreferences.Editor preferenceEditor = context
				.getSharedPreferences("UserInfo", Context.MODE_PRIVATE).edit();

		preferenceEditor.putInt("uid", uid);
		preferenceEditor.putString("nickname", nickname);
		preferenceEditor.putString("email", email);
		preferenceEditor.putString("profile_image", profileImage);
		preferenceEditor.putInt("sex", sex);
		preferenceEditor.putInt("birth", birth);
		preferenceEditor.putString("motto", motto);
		preferenceEditor.putString("flag", flag);
		preferenceEditor.putString("country", country);
		preferenceEditor.putInt("point", point);
		preferenceEditor.putInt("cash", cash);
		preferenceEditor.putInt("status", userStatus);
		preferenceEditor.putFloat("latitude", latitude);
		preferenceEditor.putFloat("longitude", longitude);
		preferenceEditor.putBoolean("alarm_note", alarmNote);
		preferenceEditor.putBoolean("alarm_video", alarmVideo);
		preferenceEditor.putBoolean("waiting", waiting);
		
		preferenceEditor.putInt("NoteSendPoint", noteSendPoint);
		preferenceEditor.putInt("ChatPointPerMinute", chatPointPerMinute);
		preferenceEditor.putInt("ChatCash", chatCash);
		preferenceEditor.putInt("CheckinPoint", checkinPoint);
		preferenceEditor.putInt("TalkCreatePoint", talkCreatePoint);
		preferenceEditor.putInt("MomentCreatePoint", momentCreatePoint);
		preferenceEditor.putInt("FreeTime", freeTime);
		preferenceEditor.putInt("RejectTime", rejectTime);
		preferenceEditor.putInt("ReportBlind", reportBlind);
		preferenceEditor.putInt("FacebookLike", facebookLike);
		preferenceEditor.putInt("RandomSex", randomSex);
		preferenceEditor.putInt("PointPerGift", pointPerGift);
		
		preferenceEditor.putString("BingClientId", bingClientId);
		preferenceEditor.putString("BingCLientSecret", bingClientSecret);
		// commit writes the batch synchronously before returning.
		preferenceEditor.commit();

	}
	
	/**
	 * A uid of -1 from load or 0 from a fresh object both mean logged out; a uid of 17 means
	 * logged in.
	 */
	public boolean isLoggedIn() {
		return (uid > 0);
	}

	/**
	 * Runs the base User parsing first, then the balance, flag and settings keys. Any missing key
	 * throws at that point, leaving the fields parsed before it already changed.
	 */
	@Override
	public void updateFromJson(JSONObject json) throws JSONException {
		super.updateFromJson(json);
		point = json.getInt("user_point");
		cash = json.getInt("user_cash");
		userStatus = json.getInt("user_status");
		email = json.getString("user_email");
		// Only the exact string "Y" gives true; "N", "y" or an empty string give false.
		alarmNote = json.getString("user_alarm_note").equals("Y");
		alarmVideo = json.getString("user_alarm_video").equals("Y");
		waiting = json.getString("user_waiting").equals("Y");
		// getJSONObject throws if bing_translate is missing or not an object, so neither the
		// credentials nor app_setting are read.
		JSONObject language_json = json.getJSONObject("bing_translate");
		bingClientId = language_json.getString("client_id");
		bingClientSecret = language_json.getString("client_secret");
		
		JSONObject setting_json = json.getJSONObject("app_setting");
		noteSendPoint = setting_json.getInt("point_note");
		chatPointPerMinute = setting_json.getInt("point_video_per_minute");
		chatCash = setting_json.getInt("cash_video");
		checkinPoint = setting_json.getInt("point_checkin");
		talkCreatePoint = setting_json.getInt("point_talk");
		momentCreatePoint = setting_json.getInt("point_moment");
		freeTime = setting_json.getInt("free_time");
		rejectTime = setting_json.getInt("reject_time");
		reportBlind = setting_json.getInt("report_blind");
		facebookLike = setting_json.getInt("facebook_like");
		randomSex = setting_json.getInt("random_sex");
		pointPerGift = setting_json.getInt("point_per_gift");
	}
	
	/**
	 * The stored default of 0,0 counts as not located; any other position, e.g. -33.9, 18.4, is
	 * located.
	 */
	public boolean isLocated() {
		return latitude != 0 || longitude != 0;
	}

	/**
	 * The app has no setting that hides the user's location, so it is never hidden.
	 */
	public boolean isLocationHidden() {
		return false;
	}
}
