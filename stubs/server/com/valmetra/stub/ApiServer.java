/*
 * Working replacement for the app's REST server, which can't be had. It is written from
 * ApiClient's requests (the paths in its constructor and the form fields of each public method)
 * and answers in ApiClient's envelope {result_code, result_msg, result_data} with the keys that
 * parseResult reads. It does the real work in memory: users known by device_id get a uid and keep
 * their profile, points and cash; clubs, neighbours, waiting users, moments and comments, talks,
 * notes, history, video rooms and random rooms; uploads are kept and served back at the URLs it
 * returns, and as thumbnails at CommonUtils.toThumbnailUrl's. Billing (the Alipay and WeChat order
 * info) only makes unpaid orders. The App-X-Auth token is not checked. The update info says "no
 * update" unless a test sets it.
 */
package com.valmetra.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each request reaches handle, which parses an /api/ path's url-encoded or multipart form and then
 * runs call while holding this object's monitor, the same one the synchronized test methods take.
 * call answers the update, upload, device, video request, random search, emoticon and announcement
 * requests by itself. For any other request it finds the account by uid (user_id for
 * room/setBusy), fails with FAILED if there is none, and otherwise passes the request to callAs.
 * One nextId counter numbers accounts, rooms, moments, comments, history items, announcements and
 * orders alike. Every reply is wrapped by ok or fail and built with the obj and put helpers.
 */
public class ApiServer {

    /** result_code that ApiClient's callers read as "not enough points". */
    public static final int NOT_ENOUGH_POINTS = -4;
    /** result_code that SplashActivity reads as "this device has no account yet". */
    public static final int UNKNOWN_DEVICE = -1;
    public static final int FAILED = 1;

    // The server's own rules, sent to the app in app_setting.
    static final int POINT_NOTE = 10;
    static final int CASH_NOTE = 5;
    static final int POINT_VIDEO_PER_MINUTE = 100;
    static final int CASH_VIDEO_PER_MINUTE = 50;
    static final int POINT_CHECKIN = 20;
    static final int POINT_TALK = 0;
    static final int POINT_MOMENT = 0;
    static final int FREE_TIME = 10;
    static final int REJECT_TIME = 30;
    static final int POINT_PER_GIFT = 50;
    static final int CASH_PER_GIFT = 25;
    static final int SIGN_UP_POINTS = 300;
    static final String[] CLUBS = {"Music", "Movies", "Sports", "Games", "Travel", "Food", "Books", "Pets", "Fashion"};
    static final String[] DOCUMENTS = {"usage_agreement", "privacy_policy", "locationservice_agreement", "guide"};
    // History types, as HistoryListActivity's spinner numbers them.
    static final int HISTORY_POINTS = 0, HISTORY_CALLS = 1, HISTORY_GIFTS = 2, HISTORY_WITHDRAWALS = 3;

    static class Account {
        int uid, sex, birth, point, cash, busy, club;
        String deviceId, gcmToken = "", phone = "", email = "", nickname, motto = "", profileImage = "";
        String flag = "cn", country = "cn", checkinDay = "";
        double latitude, longitude;
        boolean alarmNote, alarmVideo, waiting;
    }

    static class Room {
        int id, createUid, joinUid;
        boolean random, started, ended;
        String name;
    }

    static class Moment {
        int id, uid, category;
        String title, description, imageUrls, date;
        final List<Integer> likes = new ArrayList<>();
    }

    static class Comment {
        int id, uid, momentId, parent, order, depth;
        String text, date;
    }

    private final HttpServer http;
    private final String baseUrl;
    private final Map<Integer, Account> accounts = new LinkedHashMap<>();
    private final Map<Integer, Room> rooms = new HashMap<>();
    private final Map<Integer, Moment> moments = new LinkedHashMap<>();
    private final Map<Integer, Comment> comments = new LinkedHashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final List<JSONObject> announcements = new ArrayList<>();
    private final List<JSONObject> history = new ArrayList<>();
    private final List<JSONObject> records = new ArrayList<>();
    private JSONObject updateInfo;
    private int nextId = 1;
    private final XmppAccounts xmppAccounts;

    public ApiServer(int port, XmppAccounts xmppAccounts) throws IOException {
        this.xmppAccounts = xmppAccounts;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        http.createContext("/", this::handle);
        http.start();
    }

    /** Creates the chat server account that the app logs in with once the user registers. */
    public interface XmppAccounts {
        void register(String user, String password);
    }

    /** The URL the app's admin address is set to. */
    public String adminUrl() {
        return baseUrl;
    }

    public void stop() {
        http.stop(0);
    }

    // What an operator does on the real server; tests call these.

    public synchronized void setUpdateInfo(int forceUpdate, String packageName, String message) {
        updateInfo = new JSONObject();
        put(updateInfo, "force_update", forceUpdate, "package", packageName, "update_msg", message);
    }

    public synchronized void setBalance(int uid, int point, int cash) {
        accounts.get(uid).point = point;
        accounts.get(uid).cash = cash;
    }

    public synchronized void closeRooms() {
        for (Room room : rooms.values()) {
            room.ended = true;
        }
    }

    public synchronized void clearAnnouncements() {
        announcements.clear();
    }

    public synchronized void clearUpdateInfo() {
        updateInfo = null;
    }

    public synchronized void addAnnouncement(String title, String description, String imageUrl) {
        JSONObject item = new JSONObject();
        put(item, "id", nextId++, "title", title, "desc", description, "image_url", imageUrl, "date", now());
        announcements.add(item);
    }

    public synchronized JSONArray records(String kind) {
        JSONArray result = new JSONArray();
        for (JSONObject record : records) {
            if (record.optString("kind").equals(kind)) {
                result.put(record);
            }
        }
        return result;
    }

    public synchronized int accountCount() {
        return accounts.size();
    }

    // Requests

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.startsWith("/api/")) {
                Map<String, String> form = new HashMap<>();
                List<byte[]> files = new ArrayList<>();
                readForm(exchange, form, files);
                JSONObject reply;
                synchronized (this) {
                    reply = call(path.substring("/api/".length()), form, files);
                }
                send(exchange, 200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/upload/") && uploads.containsKey(path.replace("_thumb.", "."))) {
                byte[] upload = uploads.get(path.replace("_thumb.", "."));
                String format = path.endsWith(".png") ? "png" : "jpeg";
                send(exchange, 200, "image/" + format, path.contains("_thumb.") ? thumbnail(upload, format) : upload);
            } else if (path.startsWith("/asset/doc/")) {
                String name = path.substring("/asset/doc/".length()).replace(".html", "");
                send(exchange, 200, "text/html", ("<html><body><h1>" + name.replace('_', ' ')
                        + "</h1><p>This document is served by the replacement server.</p></body></html>")
                        .getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject call(String method, Map<String, String> f, List<byte[]> files) {
        switch (method) {
            case "setting/getUpdateInfo":
                return updateInfo == null ? fail(FAILED, "No update") : ok(updateInfo);
            case "upload/images": {
                JSONArray urls = new JSONArray();
                for (byte[] file : files) {
                    String name = "/upload/" + UUID.randomUUID() + (isPng(file) ? ".png" : ".jpg");
                    uploads.put(name, file);
                    urls.put(baseUrl + name.substring(1));
                }
                return ok(obj("file_urls", urls));
            }
            case "user/register": {
                if (findByDevice(f.get("device_id")) != null) {
                    return fail(FAILED, "This device is already registered");
                }
                Account a = new Account();
                a.uid = nextId++;
                a.deviceId = f.get("device_id");
                a.point = SIGN_UP_POINTS;
                a.club = (a.uid - 1) % CLUBS.length + 1;
                a.gcmToken = str(f, "gcm_token");
                a.phone = str(f, "phone_number");
                a.email = str(f, "email");
                a.profileImage = str(f, "profile_image");
                a.nickname = str(f, "nickname");
                a.motto = str(f, "motto");
                a.sex = num(f, "sex");
                a.birth = num(f, "birth");
                a.alarmNote = "Y".equals(f.get("alarm_note"));
                a.alarmVideo = "Y".equals(f.get("alarm_video"));
                accounts.put(a.uid, a);
                record("push_channel", a, "gcm_token", a.gcmToken);
                if (xmppAccounts != null) {
                    xmppAccounts.register(String.valueOf(a.uid), a.deviceId);
                }
                return ok(profile(a));
            }
            case "user/login": {
                Account a = findByDevice(f.get("device_id"));
                return a == null ? fail(UNKNOWN_DEVICE, "This device is not registered") : ok(profile(a));
            }
            case "user/registerGCMToken": {
                Account a = findByDevice(f.get("device_id"));
                if (a != null) {
                    a.gcmToken = str(f, "gcm_token");
                    record("push_channel", a, "gcm_token", a.gcmToken);
                }
                return ok(null);
            }
            case "video/requestVideoChat":
                return requestVideoChat(f);
            case "random/searchRoom":
                return searchRandomRoom(f);
            case "message/getEmoticonList": {
                JSONArray list = new JSONArray();
                for (int i = 1; i <= 4; i++) {
                    list.put(obj("emoticon", baseUrl + "upload/emoticon" + i + ".png"));
                    uploads.put("/upload/emoticon" + i + ".png", solid(48, 0x3F51B5 * i & 0xFFFFFF));
                }
                return ok(list);
            }
            case "announce/getPopupList": {
                JSONArray list = new JSONArray();
                for (JSONObject item : page(announcements, f)) {
                    list.put(item);
                }
                return ok(list);
            }
            default:
                break;
        }
        Account me = accounts.get(num(f, method.equals("room/setBusy") ? "user_id" : "uid"));
        if (me == null) {
            return fail(FAILED, "Unknown user");
        }
        return callAs(me, method, f);
    }

    private JSONObject callAs(Account me, String method, Map<String, String> f) {
        switch (method) {
            case "user/getProfile":
                return ok(profile(me));
            case "user/logout":
                record("logout", me);
                return ok(null);
            case "user/updateProfile":
                if (!str(f, "profile_image").isEmpty()) {
                    me.profileImage = f.get("profile_image");
                }
                me.nickname = str(f, "nickname");
                me.email = str(f, "email");
                me.sex = num(f, "sex");
                me.birth = num(f, "birth");
                me.motto = str(f, "motto");
                me.alarmNote = "Y".equals(f.get("alarm_note"));
                me.alarmVideo = "Y".equals(f.get("alarm_video"));
                me.waiting = "Y".equals(f.get("waiting"));
                if (!str(f, "country_code").isEmpty()) {
                    me.country = f.get("country_code");
                    me.flag = me.country;
                }
                return ok(profile(me));
            case "user/updateLocation":
                me.latitude = Double.parseDouble(f.get("latitude"));
                me.longitude = Double.parseDouble(f.get("longitude"));
                return ok(null);
            case "user/checkin": {
                String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
                if (today.equals(me.checkinDay)) {
                    return fail(FAILED, "You have already checked in today");
                }
                me.checkinDay = today;
                me.point += POINT_CHECKIN;
                addHistory(me, HISTORY_POINTS, "Check-in", "Daily check-in", POINT_CHECKIN, me.point);
                return ok(balance(me));
            }
            case "room/setBusy":
            case "user/setLineBusy":
                me.busy = num(f, "busy");
                return ok(null);
            case "club/getClubList": {
                JSONArray list = new JSONArray();
                for (int i = 0; i < CLUBS.length; i++) {
                    int count = 0;
                    for (Account a : accounts.values()) {
                        count += a.club == i + 1 ? 1 : 0;
                    }
                    list.put(obj("id", i + 1, "club_users", count, "name", CLUBS[i], "image_url", ""));
                }
                return ok(list);
            }
            case "club/getUserList":
            case "neighbour/getUserList":
            case "neighbour/getWaitingList": {
                List<Account> found = new ArrayList<>();
                for (Account a : accounts.values()) {
                    boolean inList = method.startsWith("club") ? a.club == num(f, "club")
                            : !method.endsWith("getWaitingList") || a.waiting;
                    if (a != me && inList && (num(f, "sex") < 0 || a.sex == num(f, "sex"))) {
                        found.add(a);
                    }
                }
                if (method.equals("neighbour/getUserList")) {
                    found.sort((x, y) -> Double.compare(distance(me, x), distance(me, y)));
                }
                JSONArray list = new JSONArray();
                for (Account a : page(found, f)) {
                    list.put(user(a));
                }
                return ok(list);
            }
            case "talk/create":
                if (me.point < POINT_TALK) {
                    return fail(NOT_ENOUGH_POINTS, "Not enough points");
                }
                me.point -= POINT_TALK;
                record("talk", me, "title", str(f, "title"), "image_urls", str(f, "image_urls"), "desc", str(f, "desc"));
                return ok(null);
            case "moment/create":
            case "moment/update": {
                Moment m = method.endsWith("create") ? new Moment() : moments.get(num(f, "moment_id"));
                if (m == null || (m.uid != 0 && m.uid != me.uid)) {
                    return fail(FAILED, "No such moment");
                }
                if (m.id == 0) {
                    if (me.point < POINT_MOMENT) {
                        return fail(NOT_ENOUGH_POINTS, "Not enough points");
                    }
                    me.point -= POINT_MOMENT;
                    m.id = nextId++;
                    m.uid = me.uid;
                    m.date = now();
                    moments.put(m.id, m);
                }
                m.category = num(f, "category");
                m.title = str(f, "title");
                m.imageUrls = str(f, "image_urls");
                m.description = str(f, "desc");
                record("moment", me, "moment_id", m.id, "category", m.category, "title", m.title,
                        "image_urls", m.imageUrls, "desc", m.description, "create_date", m.date);
                return ok(null);
            }
            case "moment/delete": {
                Moment m = moments.get(num(f, "moment_id"));
                if (m == null || m.uid != me.uid) {
                    return fail(FAILED, "No such moment");
                }
                moments.remove(m.id);
                comments.values().removeIf(c -> c.momentId == m.id);
                return ok(null);
            }
            case "moment/like":
            case "moment/likeCancel":
            case "moment/report": {
                Moment m = moments.get(num(f, "moment_id"));
                if (m == null) {
                    return fail(FAILED, "No such moment");
                }
                if (method.equals("moment/report")) {
                    record("moment_report", me, "moment_id", m.id, "title", str(f, "title"), "desc", str(f, "desc"));
                } else if (method.equals("moment/likeCancel")) {
                    m.likes.remove(Integer.valueOf(me.uid));
                } else if (!m.likes.contains(me.uid)) {
                    m.likes.add(me.uid);
                }
                return ok(null);
            }
            case "moment/getCommentList": {
                Moment m = moments.get(num(f, "moment_id"));
                if (m == null) {
                    return fail(FAILED, "No such moment");
                }
                List<Comment> found = new ArrayList<>();
                for (Comment c : comments.values()) {
                    if (c.momentId == m.id) {
                        found.add(c);
                    }
                }
                JSONArray list = new JSONArray();
                for (Comment c : page(found, f)) {
                    JSONObject item = user(accounts.get(c.uid));
                    put(item, "id", c.id, "comment", c.text, "date", c.date, "order", c.order, "depth", c.depth);
                    list.put(item);
                }
                return ok(list);
            }
            case "moment/postComment": {
                Moment m = moments.get(num(f, "moment_id"));
                if (m == null) {
                    return fail(FAILED, "No such moment");
                }
                Comment c = new Comment();
                c.id = nextId++;
                c.uid = me.uid;
                c.momentId = m.id;
                c.parent = num(f, "parent");
                c.depth = comments.containsKey(c.parent) ? comments.get(c.parent).depth + 1 : 0;
                c.order = comments.size() + 1;
                c.text = str(f, "comment");
                c.date = now();
                comments.put(c.id, c);
                return ok(obj("id", c.id, "order", c.order, "depth", c.depth));
            }
            case "moment/deleteComment": {
                Comment c = comments.get(num(f, "cid"));
                if (c == null || c.uid != me.uid) {
                    return fail(FAILED, "No such comment");
                }
                comments.remove(c.id);
                return ok(null);
            }
            case "support/create":
                record("support", me, "category", str(f, "category"), "title", str(f, "title"),
                        "image_url", str(f, "image_url"), "desc", str(f, "desc"));
                return ok(null);
            case "support/report": {
                Account reported = accounts.get(num(f, "report_uid"));
                if (reported == null) {
                    return fail(FAILED, "Unknown user");
                }
                record("user_report", me, "report_uid", reported.uid, "image_url", str(f, "image_url"), "desc", str(f, "desc"));
                return ok(null);
            }
            case "message/noteSend": {
                Account to = accounts.get(num(f, "to_uid"));
                if (to == null) {
                    return fail(FAILED, "Unknown user");
                }
                if (me.point < POINT_NOTE) {
                    return fail(NOT_ENOUGH_POINTS, "Not enough points");
                }
                me.point -= POINT_NOTE;
                to.cash += CASH_NOTE;
                record("note", me, "to_uid", to.uid, "message", str(f, "message"));
                return ok(balance(me));
            }
            case "history/getHistoryList": {
                List<JSONObject> found = new ArrayList<>();
                for (JSONObject item : history) {
                    if (item.optInt("uid") == me.uid && item.optInt("type") == num(f, "type")) {
                        found.add(item);
                    }
                }
                JSONArray list = new JSONArray();
                for (JSONObject item : page(found, f)) {
                    list.put(item);
                }
                return ok(list);
            }
            case "refund/bank": {
                int cash = num(f, "cash");
                if (cash <= 0 || cash > me.cash) {
                    return fail(FAILED, "Not enough cash");
                }
                me.cash -= cash;
                addHistory(me, HISTORY_WITHDRAWALS, "Withdrawal", str(f, "bank") + " " + str(f, "account_number"), -cash, me.cash);
                record("refund", me, "bank_holder", str(f, "bank_holder"), "bank", str(f, "bank"),
                        "account_number", str(f, "account_number"), "cash", cash);
                return ok(balance(me));
            }
            case "video/acceptVideoChat": {
                Room room = rooms.get(num(f, "room_id"));
                if (room == null || room.ended || room.joinUid != me.uid) {
                    return fail(FAILED, "The call is over");
                }
                if (payer(room) == me && me.point < POINT_VIDEO_PER_MINUTE) {
                    return fail(NOT_ENOUGH_POINTS, "Not enough points");
                }
                return ok(videoRoom(room));
            }
            case "video/cancelVideoChat": {
                Room room = rooms.get(num(f, "room_id"));
                if (room != null) {
                    room.ended = true;
                }
                return ok(null);
            }
            case "video/startVideoChat":
            case "random/startVideoChat": {
                Room room = rooms.get(num(f, "room_id"));
                if (room == null || room.ended) {
                    return fail(FAILED, "The call is over");
                }
                room.started = true;
                return ok(obj("room_id", room.id, "chat_max_time", maxSeconds(room)));
            }
            case "video/endVideoChat":
            case "random/leaveRoom":
                return endCall(me, rooms.get(num(f, "room_id")), num(f, "duration_in_second"));
            case "video/sendGift":
            case "random/sendGift": {
                Account to = accounts.get(num(f, "to_uid"));
                int boxes = Math.max(1, num(f, "box"));
                if (to == null) {
                    return fail(FAILED, "Unknown user");
                }
                if (me.point < POINT_PER_GIFT * boxes) {
                    return fail(NOT_ENOUGH_POINTS, "Not enough points");
                }
                me.point -= POINT_PER_GIFT * boxes;
                to.cash += CASH_PER_GIFT * boxes;
                addHistory(me, HISTORY_GIFTS, "Gift sent", "To " + to.nickname, -POINT_PER_GIFT * boxes, me.point);
                addHistory(to, HISTORY_GIFTS, "Gift received", "From " + me.nickname, CASH_PER_GIFT * boxes, to.cash);
                JSONObject data = balance(me);
                put(data, "gift_point", POINT_PER_GIFT * boxes, "gift_cash", CASH_PER_GIFT * boxes);
                return ok(data);
            }
            case "Alipay/getAliPayOrderInfo":
            case "WeChatPay/getWeChatPayOrderInfo": {
                String order = "order-" + nextId++;
                record("order", me, "order_id", order, "product_id", num(f, "product_id"), "paid", false);
                if (method.startsWith("Alipay")) {
                    return ok(obj("signed_order_info", "out_trade_no=" + order + "&product_id=" + num(f, "product_id") + "&status=unpaid"));
                }
                return ok(obj("mch_id", "replacement", "nonce_str", UUID.randomUUID().toString().replace("-", ""),
                        "prepay_id", order, "sign", "unpaid", "timestamp", String.valueOf(System.currentTimeMillis() / 1000)));
            }
            case "history/getChargeInfo": {
                JSONObject data = balance(me);
                put(data, "fb_like", 0);
                return ok(data);
            }
            default:
                return fail(FAILED, "Unknown request " + method);
        }
    }

    private JSONObject requestVideoChat(Map<String, String> f) {
        Account from = accounts.get(num(f, "from_uid"));
        Account to = accounts.get(num(f, "to_uid"));
        if (from == null || to == null) {
            return fail(FAILED, "Unknown user");
        }
        // A payer without a minute's points gets a room with no time (chat_max_time 0).
        return ok(videoRoom(newRoom(from.uid, to.uid, false)));
    }

    private JSONObject searchRandomRoom(Map<String, String> f) {
        Account me = accounts.get(num(f, "uid"));
        if (me == null) {
            return fail(FAILED, "Unknown user");
        }
        if (me.sex == 0 && me.point < POINT_VIDEO_PER_MINUTE) {
            return fail(NOT_ENOUGH_POINTS, "Not enough points");
        }
        int favSex = num(f, "fav_sex");
        for (Room room : rooms.values()) {
            Account creator = accounts.get(room.createUid);
            if (room.random && !room.ended && room.joinUid == 0 && room.createUid != me.uid
                    && (favSex < 0 || creator.sex == favSex)) {
                room.joinUid = me.uid;
                return ok(obj("id", room.id, "room_base", baseUrl + "room/", "room_name", room.name,
                        "join_uid", me.uid, "create_user", user(creator)));
            }
        }
        Room room = newRoom(me.uid, 0, true);
        return ok(obj("id", room.id, "room_base", baseUrl + "room/", "room_name", room.name,
                "join_uid", 0, "create_uid", me.uid));
    }

    private JSONObject endCall(Account me, Room room, int seconds) {
        if (room != null && !room.ended) {
            room.ended = true;
            Account payer = payer(room);
            if (room.started && seconds > 0) {
                int minutes = (seconds + 59) / 60;
                int points = Math.min(payer.point, minutes * POINT_VIDEO_PER_MINUTE);
                payer.point -= points;
                Account earner = accounts.get(payer.uid == room.createUid ? room.joinUid : room.createUid);
                addHistory(payer, HISTORY_CALLS, "Video call", seconds + " s", -points, payer.point);
                if (earner != null && earner != payer) {
                    earner.cash += minutes * CASH_VIDEO_PER_MINUTE;
                    addHistory(earner, HISTORY_CALLS, "Video call", seconds + " s", minutes * CASH_VIDEO_PER_MINUTE, earner.cash);
                }
            }
        }
        return ok(balance(me));
    }

    private Room newRoom(int createUid, int joinUid, boolean random) {
        Room room = new Room();
        room.id = nextId++;
        room.createUid = createUid;
        room.joinUid = joinUid;
        room.random = random;
        room.name = "room" + room.id;
        rooms.put(room.id, room);
        return room;
    }

    /** The man in the call pays for it; between two women, the caller does. */
    private Account payer(Room room) {
        Account creator = accounts.get(room.createUid);
        Account joiner = accounts.get(room.joinUid);
        return joiner != null && joiner.sex == 0 && creator.sex != 0 ? joiner : creator;
    }

    /** What the payer's points buy, in whole minutes' seconds. */
    private int maxSeconds(Room room) {
        return payer(room).point / POINT_VIDEO_PER_MINUTE * 60;
    }

    private JSONObject videoRoom(Room room) {
        return obj("room_id", room.id, "room_base", baseUrl + "room/", "room_name", room.name,
                "chat_max_time", maxSeconds(room), "is_ai", 0);
    }

    // JSON shapes

    private JSONObject user(Account a) {
        return obj("uid", a.uid, "user_profile_image", a.profileImage, "user_nickname", a.nickname,
                "user_birth", a.birth, "user_sex", a.sex, "user_motto", a.motto, "user_flag", a.flag,
                "user_country", a.country, "user_latitude", a.latitude, "user_longitude", a.longitude,
                "user_busy", a.busy, "user_online", "Y");
    }

    private JSONObject profile(Account a) {
        JSONObject json = user(a);
        put(json, "user_point", a.point, "user_cash", a.cash, "user_status", 0, "user_email", a.email,
                "user_alarm_note", a.alarmNote ? "Y" : "N", "user_alarm_video", a.alarmVideo ? "Y" : "N",
                "user_waiting", a.waiting ? "Y" : "N",
                "bing_translate", obj("client_id", "", "client_secret", ""),
                "app_setting", obj("point_note", POINT_NOTE, "point_video_per_minute", POINT_VIDEO_PER_MINUTE,
                        "cash_video", CASH_VIDEO_PER_MINUTE, "point_checkin", POINT_CHECKIN, "point_talk", POINT_TALK,
                        "point_moment", POINT_MOMENT, "free_time", FREE_TIME, "reject_time", REJECT_TIME,
                        "report_blind", 3, "facebook_like", 0, "random_sex", -1, "point_per_gift", POINT_PER_GIFT));
        return json;
    }

    private static JSONObject balance(Account a) {
        return obj("point", a.point, "cash", a.cash);
    }

    private void addHistory(Account a, int type, String title, String description, int value, int total) {
        JSONObject item = obj("id", nextId++, "title", title, "desc", description, "value", value,
                "value_total", total, "date", now());
        put(item, "uid", a.uid, "type", type);
        history.add(0, item);
    }

    private void record(String kind, Account from, Object... fields) {
        JSONObject record = obj(fields);
        put(record, "kind", kind, "uid", from.uid);
        records.add(record);
    }

    private Account findByDevice(String deviceId) {
        for (Account a : accounts.values()) {
            if (a.deviceId.equals(deviceId)) {
                return a;
            }
        }
        return null;
    }

    private static double distance(Account a, Account b) {
        return Math.hypot(a.latitude - b.latitude, a.longitude - b.longitude);
    }

    private static <T> List<T> page(List<T> items, Map<String, String> f) {
        int offset = Math.min(items.size(), Math.max(0, num(f, "offset")));
        int limit = f.containsKey("limit") ? num(f, "limit") : items.size();
        return items.subList(offset, Math.min(items.size(), offset + Math.max(0, limit)));
    }

    private static JSONObject ok(Object data) {
        return obj("result_code", 0, "result_msg", "", "result_data", data == null ? JSONObject.NULL : data);
    }

    private static JSONObject fail(int code, String message) {
        return obj("result_code", code, "result_msg", message, "result_data", JSONObject.NULL);
    }

    static JSONObject obj(Object... keysAndValues) {
        JSONObject json = new JSONObject();
        put(json, keysAndValues);
        return json;
    }

    static void put(JSONObject json, Object... keysAndValues) {
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                json.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static String str(Map<String, String> f, String key) {
        String value = f.get(key);
        return value == null ? "" : value;
    }

    private static int num(Map<String, String> f, String key) {
        try {
            return Integer.parseInt(str(f, key).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static boolean isPng(byte[] data) {
        return data.length > 4 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G';
    }

    // Images: an emoticon is one colour; a thumbnail (<name>_thumb.<ext>) is its upload at most
    // 160 px on a side.

    private static byte[] solid(int size, int rgb) {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(rgb));
        graphics.fillRect(0, 0, size, size);
        return encode(image, "png");
    }

    private static byte[] thumbnail(byte[] upload, String format) throws IOException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(upload));
        double scale = Math.min(1, 160.0 / Math.max(image.getWidth(), image.getHeight()));
        int width = (int) Math.max(1, image.getWidth() * scale);
        int height = (int) Math.max(1, image.getHeight() * scale);
        BufferedImage thumbnail = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        thumbnail.createGraphics().drawImage(image, 0, 0, width, height, null);
        return encode(thumbnail, format);
    }

    private static byte[] encode(BufferedImage image, String format) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, format, out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    // HTTP plumbing: url-encoded forms, and the multipart form that an upload sends.

    private static void readForm(HttpExchange exchange, Map<String, String> form, List<byte[]> files) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("multipart/form-data")) {
            String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length()).replace("\"", "");
            Multipart.parse(body, boundary.getBytes(StandardCharsets.ISO_8859_1), form, files);
        } else {
            for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
