/*
 * Static helpers used across the app. They cover the distance between two coordinates, relative
 * and absolute time text, and device and account lookups through system services. They also build
 * image thumbnail URLs and file paths and read the app's version info.
 */
package com.valmetra.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Patterns;

import com.valmetra.R;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

public class CommonUtils {

    /**
     * Combines sine and cosine products of both points into the cosine of the central angle, then
     * multiplies its arc cosine by the 6,366,000 metre radius. The -1 returned for a zero point is
     * a sentinel, not a distance.
     */
    private static double haversineMeters(final float lat1, final float lng1, final float lat2, final float lng2) {
        // 0점인 좌표는 정상이 아닌 좌표라고 판단한다.
        if ( (lat1 == 0 && lng1 == 0) || (lat2 == 0 && lng2 == 0)) {
            return -1;
        }

        final float earthRadius = 6366*1000; // meters

        final double a = Math.sin(lat1 / 57.294003f) *
                Math.sin(lat2 / 57.294003f)
                + (Math.cos(lat1 / 57.294003f) *
                Math.cos(lng1/ 57.294003f) *
                Math.cos(lat2 / 57.294003f) *
                Math.cos(lng2/ 57.294003f)
                + Math.cos(lat1 / 57.294003f) *
                Math.sin(lng1/ 57.294003f) *
                Math.cos(lat2 / 57.294003f) *
                Math.sin(lng2/ 57.294003f));
        final double c = Math.acos(a)*earthRadius;
        return c;
    }

    public static float distanceKm(final double lat1, final double lng1, final double lat2, final double lng2) {
        // Inputs are narrowed to float first. The cast applies to the metre value before the
        // division, so the sentinel comes out as -1 / 1000 = -0.001 km; a negative result marks an
        // invalid point.
        return (float) haversineMeters((float) lat1, (float) lng1, (float) lat2, (float) lng2)/1000;
    }


    public static String formatNow(){
        return formatTimestamp(new Date());
    }


    /**
     * Prefers the telephony device ID and falls back to Build.SERIAL when that ID is null;
     * TokenEncryptor builds its token message from this value.
     */
    public static String getDeviceSerial(Context context) {
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId = null;
        //Returns the unique device ID, for example, the IMEI for GSM and the MEID or ESN for CDMA phones.
        if (tm.getDeviceId() != null) {
            deviceId = tm.getDeviceId();
        } else {
            deviceId = Build.SERIAL;
        }
        return deviceId;
    }

    /**
     * Parses text in yyyy-MM-dd HH:mm:ss form; text that does not parse is returned unchanged
     * instead of as a relative time.
     */
    public static String timeAgoFromText(Context context, String timestamp){
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            return timeAgo(context, format.parse(timestamp));
        } catch (ParseException ignored) {

        }

        return timestamp;
    }

    /**
     * Picks the largest unit that is still under its limit, counting months as 30 days and years
     * as 12 such months. Example: 5,400 seconds ago gives 90 minutes, then 1 hour, so the result
     * is 1 followed by the hours_ago text. A future date gives a negative difference and therefore
     * just_now.
     */
    public static String timeAgo(Context context, Date date){
        long diff = System.currentTimeMillis() - date.getTime();

        long seconds = diff / 1000;
        if(seconds < 60){
            return context.getString(R.string.just_now);
        }

        long minutes = seconds / 60;
        if(minutes < 60){
            return minutes + context.getString(R.string.minutes_ago);
        }

        long hours = minutes / 60;
        if(hours < 24){
            return hours + context.getString(R.string.hours_ago);
        }

        long days = hours / 24;
        if(days < 30){
            return days + context.getString(R.string.days_ago);
        }

        long months = days / 30;
        if(months < 12){
            return months + context.getString(R.string.months_ago);
        }

        return (months / 12) + context.getString(R.string.years_ago);
    }

    public static String toThumbnailUrl(String url){
        if( !url.startsWith("file://") ){
            String[] segments = url.split("/");
            String newUrl = "";
            for( int i=0; segments.length>i; i++ ){
                if( segments.length - 1 > i ){
                    newUrl += segments[i]+"/";
                }
                else{
                    newUrl += segments[i].replace(".", "_thumb.");
                }
            }
            return newUrl;
        }
        return url;
    }

    public static String formatTimestamp(Date d) {
        // A null date gives an empty string instead of an exception.
        if (d == null) {
            return "";
        }
        String strDate = formatDateWith(d, "");
        String strTime = formatTime(d, ":");
        return String.format("", strDate, strTime);
    }

    public static String formatDateWith(Date d, String sep) {
        String format = String.format("yyyy%sMM%sdd", sep, sep);
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(d);
    }

    /**
     * Returns the line number only when both the device ID and the line number are non-null. Every
     * +82 in it is replaced by 0, so +8212 becomes 012.
     */
    public static String getPhoneNumber(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String number = "";
        if (tm.getDeviceId() != null && tm.getLine1Number() != null) {


            number = tm.getLine1Number();
        }

        if (number.length() == 0) {
            number = "";
        }

        number = number.replace("+82","0");
        return number;
    }

    public static String formatTime(Date d, String sep) {
        String format = String.format("",sep,sep);
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(d);
    }

    /**
     * Checks only the last three characters, ignoring case: a.GIF and agif both match, while names
     * of three characters or fewer, including gif itself, do not.
     */
    public static boolean isGif(String name) {
        if (name.length() > 3)
        {
            String extension = name.substring(name.length() - 3);
            return extension.equalsIgnoreCase("gif");
        }
        return false;
    }

    /**
     * Looks up this app's own package; the checked not-found case is turned into an unchecked
     * exception.
     */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never be reached
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Nice way to get current version name at runtime.
     */
    public static String getVersionName(Context context) {
        try {
            return    context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // should never be reached
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Returns the first Google-type account whose name matches the email pattern, or an empty
     * string when none does.
     */
    public static String getGoogleEmail(Context context) {
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        Account[] accounts = AccountManager.get(context).getAccounts();
        for (Account account : accounts) {
            if ("com.google".equalsIgnoreCase(account.type)) {
                if (emailPattern.matcher(account.name).matches()) {
                    return account.name;
                }
            }
        }
        return "";
    }

    /**
     * Collects every Google-type account name that matches the email pattern, in AccountManager
     * order; returns an empty list when there are no accounts.
     */
    public static List<String> getGoogleEmails(Context context) {
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        Account[] accounts = AccountManager.get(context).getAccounts();
        List<String> emails = new ArrayList<>();
        if( accounts == null || accounts.length == 0 ){
            return emails;
        }

        for (int i=0; i<accounts.length; i++) {
            if ("com.google".equalsIgnoreCase(accounts[i].type)) {
                if (emailPattern.matcher(accounts[i].name).matches()) {
                    emails.add(accounts[i].name);
                }
            }
        }

        return emails;
    }


    public static String[] stringTable;

    static {
        String[] entries = new String[] {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "oo", "", "",
                "", "", "oo", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "", ""};
        stringTable = entries;
    }

    private static int sequence = 0;

    /**
     * Builds a .jpg path inside the app-specific external files directory, with the current time
     * formatted into the file name after IMG_.
     */
    public static String createImageFilePath(Context context) {
        // build a path for a new image file
        String timeStamp = new SimpleDateFormat("").format(new Date());
        File filesDir = context.getExternalFilesDir(null);
        return new File(filesDir.getPath(),"/IMG_"+timeStamp+".jpg").getPath();
    }
}
