/*
 * Wraps the app's JSON HTTP API. Each public request method packs its arguments into form
 * parameters and passes them, with an ApiMethod tag, to sendRequest. sendRequest posts them to
 * apiBaseUrl plus the path the constructor mapped for that tag. Every post runs on a new
 * AsyncHttpClient with app and device headers from addRequestHeaders and a 10-second timeout, and
 * may show a wait dialog the user can cancel. A reply whose result_code is 0 is turned by
 * parseResult into the ApiResult subclass chosen by the tag and handed to ApiCallback.onSuccess.
 * Any other code, a network error or a JSON error goes to onFailure instead. The only state shared
 * across calls is the tag-to-path map, filled once per instance and afterwards only read.
 */
package com.valmetra.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;

import com.valmetra.MyApplication;
import com.valmetra.R;
import com.valmetra.model.Announcement;
import com.valmetra.model.CurrentUser;
import com.valmetra.model.Moment;
import com.valmetra.model.Notice;
import com.valmetra.model.OrderInfo;
import com.valmetra.model.RecordItem;
import com.valmetra.model.Report;
import com.valmetra.model.Setting;
import com.valmetra.model.Talk;
import com.valmetra.model.Transaction;
import com.valmetra.model.User;
import com.valmetra.model.UserScore;
import com.valmetra.utils.CommonUtils;
import com.valmetra.utils.TokenEncryptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

public class ApiClient {

  /////////////////////////////////////////////////////////
  // Constants

  public static String siteUrl = "https://www.app.example";
  /**
   * Read once when the class is loaded, so setting the property later changes none of the URLs
   * below. The value must end with a slash, because every derived URL is built by plain
   * concatenation.
   */
  public static String adminUrl = System.getProperty("valmetra.adminUrl", "https://admin.app.example/");
  /**
   * Every request URL is this prefix plus a path from apiPaths. For example, the login tag gives
   * the admin URL followed by api/user/login.
   */
  public static String apiBaseUrl = adminUrl + "api/";
  /**
   * The document and share-image addresses hang off the same admin URL, so they all move together
   * when the system property overrides it.
   */
  public static String usageAgreementUrl = adminUrl + "asset/doc/usage_agreement.html";
  public static String privacyPolicyUrl = adminUrl + "asset/doc/privacy_policy.html";
  public static String locationAgreementUrl = adminUrl + "asset/doc/locationservice_agreement.html";
  public static String guideUrl = adminUrl + "asset/doc/guide.html";
  public static String facebookShareImageUrl = adminUrl + "asset/share/facebook.jpg";
  public static String kakaoShareImageUrl = adminUrl + "asset/share/kakao.jpg";
  public static String twitterShareImageUrl = adminUrl + "asset/share/twitter.jpg";

  /**
   * These fixed host names and port are instance fields. Unlike the static URLs above, they are
   * not derived from the admin URL property.
   */
  public final String chatHost = "chat.app.example";
  public final String conferenceHost = "conference.chat.app.example";
  public final int chatPort = 5222;

  /**
   * Base for the anonymous handler built in sendRequest. It is a non-static inner class, so each
   * handler instance keeps a reference to the ApiClient that created it.
   */
  public abstract class JsonResponseHandler extends JsonHttpResponseHandler {
    /**
     * Reports asynchronous mode to loopj, so replies are delivered through its looper-backed
     * handler rather than processed inline on the request thread.
     */
    @Override
    public boolean getUseSynchronousMode() {
      return false;
    }
  }

  /**
   * Empty base type. Callbacks receive this and cast it to the subclass that parseResult builds
   * for the request's tag. For tags without a parse case they receive null instead.
   */
  public static class ApiResult {
  }

  /**
   * Callers may pass null for the callback. sendRequest and uploadFiles check for null before
   * every call into it.
   */
  public interface ApiCallback {
    /**
     * result is null when the reply has no result_data, or when the tag has no case in
     * parseResult. Examples are logout, the create calls and the like calls.
     */
    public void onSuccess(ApiResult result);

    /**
     * code is the HTTP status for transport and JSON-parse failures, and the server's nonzero
     * result_code when the server rejects the request. It is 0 when uploadFiles cannot open a
     * file.
     */
    public void onFailure(int code, String message);
  }

  /**
   * Keyed by ApiMethod ordinal, filled in the constructor and afterwards only read in sendRequest.
   */
  HashMap<Integer, String> apiPaths = null;

  /**
   * A tag selects both the URL path in apiPaths and the parsing branch in parseResult. A tag with
   * no parsing branch still posts normally but yields a null result.
   */
  enum ApiMethod {
    f_getUpdateInfo,
    f_uploadFiles,
    f_getAreas,
    f_getRooms,
    f_getRoomUserList,
    f_getRoomUserInfo,
    f_enterRoom,
    f_leaveRoom,
    f_setBusy,
    f_register,
    f_login,
    f_logout,
    f_getMyInfo,
    f_updateMyInfo,
    f_updateUserLocation,
    f_updateGcmToken,
    f_checkin,
    f_getHistory,
    f_clubList,
    f_clubUserList,
    f_neighbourUserList,
    f_waitingUserList,
    f_talkList,
    f_talkItem,
    f_talkCreate,
    f_talkUpdate,
    f_talkDelete,
    f_momentList,
    f_momentItem,
    f_momentCreate,
    f_momentUpdate,
    f_momentDelete,
    f_momentLike,
    f_momentLikeCancel,
    f_momentReport,
    f_momentCommentList,
    f_momentCommentPost,
    f_momentCommentDelete,
    f_momentCommentMomentList,
    f_announceList,
    f_announceQna,
    f_announcePopup,
    f_supportCreate,
    f_reportUser,
    f_noteSend,
    f_getEmoticonList,
    f_requestVideoChat,
    f_acceptVideoChat,
    f_cancelVideoChat,
    f_startVideoChat,
    f_endVideoChat,
    f_sendGift,
    f_sendGiftRandom,
    f_purchaseItem,
    f_getAliPayOrderInfo,
    f_historyList,
    f_convert2Point,
    f_verifyEmail,
    f_verifyEmailCode,
    f_refundPaypal,
    f_refundGift,
    f_refundBank,
    f_randomSearchRoom,
    f_randomLeaveRoom,
    f_randomStartVideoChat,
    f_facebookLike,
    f_getChargeInfo,
    f_setLineBusy,
    f_getWeChatPayOrderInfo,
  }

  /**
   * Every tag passed to sendRequest needs a put here. Without one, get returns null and string
   * concatenation makes the URL end in the text null. Ordinals are read from the enum on every
   * construction, so reordering the constants keeps the map consistent.
   */
  public ApiClient() {
    apiPaths = new HashMap<Integer, String>();
    apiPaths.put(ApiMethod.f_getUpdateInfo.ordinal(), "setting/getUpdateInfo");
    apiPaths.put(ApiMethod.f_uploadFiles.ordinal(), "upload/images");
    apiPaths.put(ApiMethod.f_getAreas.ordinal(), "room/getAreas");
    apiPaths.put(ApiMethod.f_getRooms.ordinal(), "room/getRooms");
    apiPaths.put(ApiMethod.f_getRoomUserList.ordinal(), "room/getRoomUserList");
    apiPaths.put(ApiMethod.f_getRoomUserInfo.ordinal(), "room/getUserInfo");
    apiPaths.put(ApiMethod.f_setBusy.ordinal(), "room/setBusy");
    apiPaths.put(ApiMethod.f_enterRoom.ordinal(), "room/enterRoom");
    apiPaths.put(ApiMethod.f_leaveRoom.ordinal(), "room/leaveRoom");
    apiPaths.put(ApiMethod.f_register.ordinal(), "user/register");
    apiPaths.put(ApiMethod.f_login.ordinal(), "user/login");
    apiPaths.put(ApiMethod.f_logout.ordinal(), "user/logout");
    apiPaths.put(ApiMethod.f_getMyInfo.ordinal(), "user/getProfile");
    apiPaths.put(ApiMethod.f_updateMyInfo.ordinal(), "user/updateProfile");
    apiPaths.put(ApiMethod.f_updateUserLocation.ordinal(), "user/updateLocation");
    apiPaths.put(ApiMethod.f_updateGcmToken.ordinal(), "user/registerGCMToken");
    apiPaths.put(ApiMethod.f_checkin.ordinal(), "user/checkin");
    apiPaths.put(ApiMethod.f_getHistory.ordinal(), "user/getHistory");
    apiPaths.put(ApiMethod.f_clubList.ordinal(), "club/getClubList");
    apiPaths.put(ApiMethod.f_clubUserList.ordinal(), "club/getUserList");
    apiPaths.put(ApiMethod.f_neighbourUserList.ordinal(), "neighbour/getUserList");
    apiPaths.put(ApiMethod.f_waitingUserList.ordinal(), "neighbour/getWaitingList");
    apiPaths.put(ApiMethod.f_talkList.ordinal(), "talk/getList");
    apiPaths.put(ApiMethod.f_talkItem.ordinal(), "talk/getItem");
    apiPaths.put(ApiMethod.f_talkCreate.ordinal(), "talk/create");
    apiPaths.put(ApiMethod.f_talkUpdate.ordinal(), "talk/update");
    apiPaths.put(ApiMethod.f_talkDelete.ordinal(), "talk/delete");
    apiPaths.put(ApiMethod.f_momentList.ordinal(), "moment/getList");
    apiPaths.put(ApiMethod.f_momentItem.ordinal(), "moment/getItem");
    apiPaths.put(ApiMethod.f_momentCreate.ordinal(), "moment/create");
    apiPaths.put(ApiMethod.f_momentUpdate.ordinal(), "moment/update");
    apiPaths.put(ApiMethod.f_momentDelete.ordinal(), "moment/delete");
    apiPaths.put(ApiMethod.f_momentLike.ordinal(), "moment/like");
    apiPaths.put(ApiMethod.f_momentLikeCancel.ordinal(), "moment/likeCancel");
    apiPaths.put(ApiMethod.f_momentReport.ordinal(), "moment/report");
    apiPaths.put(ApiMethod.f_momentCommentList.ordinal(), "moment/getCommentList");
    apiPaths.put(ApiMethod.f_momentCommentPost.ordinal(), "moment/postComment");
    apiPaths.put(ApiMethod.f_momentCommentDelete.ordinal(), "moment/deleteComment");
    apiPaths.put(ApiMethod.f_momentCommentMomentList.ordinal(), "moment/searchCommentMomentList");
    apiPaths.put(ApiMethod.f_announceList.ordinal(), "announce/getAnnounceList");
    apiPaths.put(ApiMethod.f_announceQna.ordinal(), "announce/getQnaList");
    apiPaths.put(ApiMethod.f_announcePopup.ordinal(), "announce/getPopupList");
    apiPaths.put(ApiMethod.f_supportCreate.ordinal(), "support/create");
    apiPaths.put(ApiMethod.f_reportUser.ordinal(), "support/report");
    apiPaths.put(ApiMethod.f_noteSend.ordinal(), "message/noteSend");
    apiPaths.put(ApiMethod.f_getEmoticonList.ordinal(), "message/getEmoticonList");
    apiPaths.put(ApiMethod.f_requestVideoChat.ordinal(), "video/requestVideoChat");
    apiPaths.put(ApiMethod.f_acceptVideoChat.ordinal(), "video/acceptVideoChat");
    apiPaths.put(ApiMethod.f_cancelVideoChat.ordinal(), "video/cancelVideoChat");
    apiPaths.put(ApiMethod.f_startVideoChat.ordinal(), "video/startVideoChat");
    apiPaths.put(ApiMethod.f_endVideoChat.ordinal(), "video/endVideoChat");
    apiPaths.put(ApiMethod.f_sendGift.ordinal(), "video/sendGift");
    apiPaths.put(ApiMethod.f_sendGiftRandom.ordinal(), "random/sendGift");
    apiPaths.put(ApiMethod.f_purchaseItem.ordinal(), "Iap/purchaseItem");
    apiPaths.put(ApiMethod.f_getAliPayOrderInfo.ordinal(), "Alipay/getAliPayOrderInfo");
    apiPaths.put(ApiMethod.f_historyList.ordinal(), "history/getHistoryList");
    apiPaths.put(ApiMethod.f_facebookLike.ordinal(), "facebook/like");
    apiPaths.put(ApiMethod.f_getChargeInfo.ordinal(), "history/getChargeInfo");
    apiPaths.put(ApiMethod.f_convert2Point.ordinal(), "refund/convertCash2Point");
    apiPaths.put(ApiMethod.f_verifyEmail.ordinal(), "refund/verifyEmail");
    apiPaths.put(ApiMethod.f_verifyEmailCode.ordinal(), "refund/verifyEmailCode");
    apiPaths.put(ApiMethod.f_refundPaypal.ordinal(), "refund/paypal");
    apiPaths.put(ApiMethod.f_refundGift.ordinal(), "refund/gift");
    apiPaths.put(ApiMethod.f_refundBank.ordinal(), "refund/bank");
    apiPaths.put(ApiMethod.f_randomSearchRoom.ordinal(), "random/searchRoom");
    apiPaths.put(ApiMethod.f_randomLeaveRoom.ordinal(), "random/leaveRoom");
    apiPaths.put(ApiMethod.f_randomStartVideoChat.ordinal(), "random/startVideoChat");
    apiPaths.put(ApiMethod.f_setLineBusy.ordinal(), "user/setLineBusy");
    apiPaths.put(ApiMethod.f_getWeChatPayOrderInfo.ordinal(), "WeChatPay/getWeChatPayOrderInfo");
  }

  /**
   * Maps a successful reply to a typed result. A result_data that is missing or JSON null gives
   * null, as does a tag without a case. Each case reads its keys with the throwing getters, so a
   * missing or mistyped key raises JSONException, which sendRequest reports as a parse-error
   * failure.
   */
  private ApiResult parseResult(ApiMethod tag, JSONObject json) throws JSONException {
    if (!json.isNull("result_data")) {
      switch (tag) {
        case f_register:
        case f_getMyInfo:
        case f_updateMyInfo:
        // Registration, login and both profile calls share one reply shape. result_data is a
        // single user object, and CurrentUser fills itself from it.
        case f_login: {
          JSONObject data = json.getJSONObject("result_data");
          UserProfileResult result = new UserProfileResult();
          result.profile = new CurrentUser();
          result.profile.updateFromJson(data);
          return result;
        }
        case f_getUpdateInfo: {
          JSONObject data = json.getJSONObject("result_data");
          UpdateInfoResult result = new UpdateInfoResult();
          // force_update is kept as a raw int, and the caller decides what each value means.
          result.forceUpdate = data.getInt("force_update");
          result.packageName = data.getString("package");
          result.updateMessage = data.getString("update_msg");
          return result;
        }
        case f_uploadFiles: {
          JSONObject data = json.getJSONObject("result_data");
          UploadResult result = new UploadResult();
          // URLs are appended in the order the server lists them, into the list UploadResult
          // already created.
          JSONArray files = data.getJSONArray("file_urls");
          for (int i = 0; i < files.length(); i++) {
            result.fileUrls.add(files.getString(i));
          }
          return result;
        }
        case f_clubList: {
          JSONArray data = json.getJSONArray("result_data");
          ClubListResult result = new ClubListResult();
          result.clubs = new ArrayList<Notice>();
          for (int i = 0; i < data.length(); i++) {
            JSONObject item = data.getJSONObject(i);
            Notice club = new Notice();
            // Club data travels in Notice fields: the id goes to type, club_users to status, the
            // name to title and the image URL to content.
            club.type = item.getInt("id");
            club.status = item.getInt("club_users");
            club.title = item.getString("name");
            club.content = item.getString("image_url");
            result.clubs.add(club);
          }
          return result;
        }
        case f_clubUserList:
        case f_neighbourUserList:
        case f_waitingUserList: {
          JSONArray data = json.getJSONArray("result_data");
          UserListResult result = new UserListResult();
          result.users = new ArrayList<User>();
          for (int i = 0; i < data.length(); i++) {
            // Each element must be a user object; User.updateFromJson reads its own fields from
            // it.
            JSONObject item = (JSONObject) data.get(i);
            User user = new User();
            user.updateFromJson(item);
            result.users.add(user);
          }
          return result;
        }
        // User fields come from the same item object.
        case f_talkList: {
          JSONArray data = json.getJSONArray("result_data");
          TalkListResult result = new TalkListResult();
          result.talks = new ArrayList<Talk>();
          for (int i = 0; i < data.length(); i++) {
            JSONObject item = data.getJSONObject(i);
            Talk talk = new Talk();
            talk.user = new User();
            talk.user.updateFromJson(item);
            talk.id = item.getInt("id");
            talk.title = item.getString("title");
            talk.description = item.getString("desc");
            // image_urls arrives as one string separated by #. For example, a#b becomes the
            // two-element array a, b.
            talk.images = item.getString("image_urls").split("#");
            talk.createDate = item.getString("create_date");
            result.talks.add(talk);
          }
          return result;
        }
        // The moment list reads the same fields as the single-item case below except is_like, so
        // liked keeps its default for every moment listed here.
        case f_momentList: {
          JSONArray data = json.getJSONArray("result_data");
          MomentListResult result = new MomentListResult();
          result.moments = new ArrayList<Moment>();
          for (int i = 0; i < data.length(); i++) {
            JSONObject item = data.getJSONObject(i);
            Moment moment = new Moment();
            moment.user = new User();
            moment.user.updateFromJson(item);
            moment.id = item.getInt("id");
            moment.category = item.getInt("category");
            moment.title = item.getString("title");
            moment.description = item.getString("desc");
            // Uses the same #-separated format as the talk list.
            moment.imageUrls = item.getString("image_urls").split("#");
            moment.visitCount = item.getInt("visit_count");
            moment.commentCount = item.getInt("comment_count");
            moment.likeCount = item.getInt("like_count");
            moment.reportCount = item.getInt("report_count");
            moment.status = item.getInt("status");
            moment.createDate = item.getString("create_date");
            result.moments.add(moment);
          }
          return result;
        }
        // A single moment carries the list fields plus is_like. is_like counts as liked only when
        // it equals exactly 1; 0 or 2 both give false.
        case f_momentItem: {
          JSONObject item = json.getJSONObject("result_data");
          MomentItemResult result = new MomentItemResult();
          Moment moment = new Moment();
          moment.user = new User();
          moment.user.updateFromJson(item);
          moment.id = item.getInt("id");
          moment.category = item.getInt("category");
          moment.title = item.getString("title");
          moment.description = item.getString("desc");
          moment.imageUrls = item.getString("image_urls").split("#");
          moment.visitCount = item.getInt("visit_count");
          moment.commentCount = item.getInt("comment_count");
          moment.likeCount = item.getInt("like_count");
          moment.reportCount = item.getInt("report_count");
          moment.status = item.getInt("status");
          moment.createDate = item.getString("create_date");
          moment.liked = item.getInt("is_like") == 1;
          result.moment = moment;
          return result;
        }
        case f_momentCommentList: {
          JSONArray data = json.getJSONArray("result_data");
          MomentCommentListResult result = new MomentCommentListResult();
          result.comments = new ArrayList<Transaction>();
          for (int i = 0; i < data.length(); i++) {
            JSONObject item = data.getJSONObject(i);
            // Comments reuse Transaction: the comment text goes to name, the date to text, order
            // to total and depth to count. The poster's user fields come from the same item.
            Transaction comment = new Transaction();
            comment.user = new User();
            comment.user.updateFromJson(item);
            comment.id = item.getInt("id");
            comment.name = item.getString("comment");
            comment.text = item.getString("date");
            comment.total = item.getInt("order");
            comment.count = item.getInt("depth");
            result.comments.add(comment);
          }
          return result;
        }
        // The reply to a new comment carries only its id, order and depth. The user, text and date
        // of the returned Transaction stay unset, so the caller supplies them locally.
        case f_momentCommentPost: {
          JSONObject data = json.getJSONObject("result_data");
          MomentCommentPostResult result = new MomentCommentPostResult();
          Transaction comment = new Transaction();
          comment.id = data.getInt("id");
          comment.total = data.getInt("order");
          comment.count = data.getInt("depth");
          result.comment = comment;
          return result;
        }
        case f_announceList:
        case f_announceQna:
        // The three announcement tags share one item shape and one result class. They differ only
        // in the server path.
        case f_announcePopup: {
          JSONArray data = json.getJSONArray("result_data");
          AnnounceListResult result = new AnnounceListResult();
          result.announcements = new ArrayList<Announcement>();
          for (int i = 0; i < data.length(); i++) {
            JSONObject item = data.getJSONObject(i);
            Announcement announcement = new Announcement();
            announcement.id = item.getInt("id");
            announcement.title = item.getString("title");
            announcement.description = item.getString("desc");
            announcement.imageUrl = item.getString("image_url");
            announcement.date = item.getString("date");
            result.announcements.add(announcement);
          }
          return result;
        }
        case f_getAreas: {
          JSONArray data = json.getJSONArray("result_data");
          AreaListResult result = new AreaListResult();
          result.areas = new ArrayList<Setting>();
          for (int i = 0; i < data.length(); i++) {
            // Areas reuse Setting: the id goes to index and the name to label.
            JSONObject item = (JSONObject) data.get(i);
            Setting area = new Setting();
            area.index = item.getInt("id");
            area.label = item.getString("name");
            result.areas.add(area);
          }
          return result;
        }
        case f_getRooms: {
          JSONArray data = json.getJSONArray("result_data");
          RoomListResult result = new RoomListResult();
          result.rooms = new ArrayList<RecordItem>();
          for (int i = 0; i < data.length(); i++) {
            JSONObject item = (JSONObject) data.get(i);
            // Rooms reuse RecordItem: id goes to ownerId, areaid to type, name to name and number
            // to size.
            RecordItem room = new RecordItem();
            room.ownerId = item.getInt("id");
            room.type = item.getInt("areaid");
            room.name = item.getString("name");
            room.size = item.getInt("number");
            result.rooms.add(room);
          }
          return result;
        }
        case f_getRoomUserList: {
          JSONArray data = json.getJSONArray("result_data");
          RoomUserListResult result = new RoomUserListResult();
          result.roomUsers = new ArrayList<UserScore>();
          for (int i = 0; i < data.length(); i++) {
            JSONObject item = data.getJSONObject(i);
            UserScore roomUser = new UserScore();
            roomUser.user = new User();
            roomUser.user.updateFromJson(item);
            // room_user_busy is kept as the score paired with each user.
            roomUser.score = item.getInt("room_user_busy");
            result.roomUsers.add(roomUser);
          }
          return result;
        }
        case f_getRoomUserInfo: {
          JSONObject data = json.getJSONObject("result_data");
          RoomUserInfoResult result = new RoomUserInfoResult();
          result.user = new User();
          result.user.updateFromJson(data);
          return result;
        }
        // Requesting and accepting a call both return the room to join. is_ai becomes true only
        // when it equals 1.
        case f_requestVideoChat:
        case f_acceptVideoChat: {
          JSONObject data = json.getJSONObject("result_data");
          VideoChatResult result = new VideoChatResult();
          result.room = new Report();
          result.room.roomId = data.getInt("room_id");
          result.room.roomBase = data.getString("room_base");
          result.room.roomName = data.getString("room_name");
          result.room.chatMaxTime = data.getInt("chat_max_time");
          result.room.isAi = (data.getInt("is_ai") == 1);
          return result;
        }
        // A start reply fills only roomId and chatMaxTime. Every other Report field keeps its
        // default.
        case f_startVideoChat: {
          JSONObject data = json.getJSONObject("result_data");
          VideoChatResult result = new VideoChatResult();
          result.room = new Report();
          result.room.roomId = data.getInt("room_id");
          result.room.chatMaxTime = data.getInt("chat_max_time");
          return result;
        }
        // Ending a call returns the balance as point and cash.
        case f_endVideoChat: {
          JSONObject data = json.getJSONObject("result_data");
          PointResult result = new PointResult();
          result.point = data.getInt("point");
          result.cash = data.getInt("cash");
          return result;
        }
        // Both gift tags return gift_point and gift_cash beside the point and cash balance.
        case f_sendGift:
        case f_sendGiftRandom: {
          JSONObject data = json.getJSONObject("result_data");
          GiftResult result = new GiftResult();
          result.point = data.getInt("point");
          result.cash = data.getInt("cash");
          result.giftPoint = data.getInt("gift_point");
          result.giftCash = data.getInt("gift_cash");
          return result;
        }
        // Here the room id comes from the key id, not room_id. The creator is a full user when
        // create_user is present; otherwise only its uid is set. Callers therefore cannot rely on
        // the creator's other User fields.
        case f_randomSearchRoom: {
          JSONObject data = json.getJSONObject("result_data");
          VideoChatResult result = new VideoChatResult();
          result.room = new Report();
          result.room.roomId = data.getInt("id");
          result.room.roomBase = data.getString("room_base");
          result.room.roomName = data.getString("room_name");
          result.room.joinUser = new User();
          result.room.joinUser.uid = data.getInt("join_uid");
          result.room.createUser = new User();
          if (data.has("create_user")) {
            result.room.createUser.updateFromJson(data.getJSONObject("create_user"));
          } else {
            result.room.createUser.uid = data.getInt("create_uid");
          }
          return result;
        }
        // Same shape as the ordinary start reply: only roomId and chatMaxTime are filled.
        case f_randomStartVideoChat: {
          JSONObject data = json.getJSONObject("result_data");
          VideoChatResult result = new VideoChatResult();
          result.room = new Report();
          result.room.roomId = data.getInt("room_id");
          result.room.chatMaxTime = data.getInt("chat_max_time");
          return result;
        }
        // endRandomVideoChat posts under this tag, so ending a random call also yields a
        // PointResult with the new balance.
        case f_randomLeaveRoom: {
          JSONObject data = json.getJSONObject("result_data");
          PointResult result = new PointResult();
          result.point = data.getInt("point");
          result.cash = data.getInt("cash");
          return result;
        }
        // Purchases and the Facebook like both report point and purchased_point in one
        // PurchaseResult.
        case f_purchaseItem:
        case f_facebookLike: {
          JSONObject data = json.getJSONObject("result_data");
          PurchaseResult result = new PurchaseResult();
          result.point = data.getInt("point");
          result.purchasedPoint = data.getInt("purchased_point");
          return result;
        }
        case f_historyList: {
          JSONArray data = json.getJSONArray("result_data");
          HistoryListResult result = new HistoryListResult();
          result.histories = new ArrayList<OrderInfo>();
          for (int i = 0; i < data.length(); i++) {
            JSONObject item = data.getJSONObject(i);
            OrderInfo history = new OrderInfo();
            // History entries reuse OrderInfo: id goes to code, value to minValue, value_total to
            // maxValue and date to unit.
            history.code = item.getInt("id");
            history.title = item.getString("title");
            history.description = item.getString("desc");
            history.minValue = item.getInt("value");
            history.maxValue = item.getInt("value_total");
            history.unit = item.getString("date");
            result.histories.add(history);
          }
          return result;
        }
        // Refunds, cash conversion, notes and check-in all answer with the updated point and cash
        // balance, so they share this branch.
        case f_convert2Point:
        case f_refundPaypal:
        case f_refundGift:
        case f_refundBank:
        case f_noteSend:
        case f_checkin: {
          JSONObject data = json.getJSONObject("result_data");
          PointResult result = new PointResult();
          result.point = data.getInt("point");
          result.cash = data.getInt("cash");
          return result;
        }
        case f_getEmoticonList: {
          JSONArray data = json.getJSONArray("result_data");
          EmoticonListResult result = new EmoticonListResult();
          result.emoticons = new ArrayList<String>();
          for (int i = 0; i < data.length(); i++) {
            JSONObject item = data.getJSONObject(i);
            // Only the emoticon string of each item is kept; any other keys are ignored.
            result.emoticons.add(item.getString("emoticon"));
          }
          return result;
        }
        case f_getChargeInfo: {
          JSONObject data = json.getJSONObject("result_data");
          ChargeInfoResult result = new ChargeInfoResult();
          result.point = data.getInt("point");
          result.cash = data.getInt("cash");
          // fb_like counts as true only when it equals 1.
          result.fbLiked = data.getInt("fb_like") == 1;
          return result;
        }
        case f_getAliPayOrderInfo: {
          JSONObject data = json.getJSONObject("result_data");
          AliPayOrderResult result = new AliPayOrderResult();
          // Kept as one opaque string, exactly as received, for the payment step.
          result.signedOrderInfo = data.getString("signed_order_info");
          return result;
        }

        case f_getWeChatPayOrderInfo: {
          JSONObject data = json.getJSONObject("result_data");
          WeChatPayOrderResult result = new WeChatPayOrderResult();
          // All five fields are read with getString, which also accepts numbers and returns their
          // text. A numeric timestamp therefore arrives here as a string.
          result.mchId = data.getString("mch_id");
          result.nonceStr = data.getString("nonce_str");
          result.prepayId = data.getString("prepay_id");
          result.sign = data.getString("sign");
          result.timestamp = data.getString("timestamp");
          return result;
        }
        // Tags without a case, such as logout, setBusy or the talk and moment create calls, fall
        // through to here. They yield null even when result_data is present.
        default:
          break;
      }
    }
    return null;
  }

  /**
   * Headers are added to the per-request client, so they apply only to that one post. A new token
   * is generated by TokenEncryptor for each request. App-Class is a fixed value, and App-Lang
   * comes from a string resource, so it follows the resource configuration. The application
   * context must be a MyApplication or the cast throws.
   */
  private void addRequestHeaders(Context context, AsyncHttpClient client) {
    final MyApplication application = (MyApplication) context.getApplicationContext();
    client.addHeader("App-Class", String.valueOf(101));
    client.addHeader("App-Version-Code", String.valueOf(CommonUtils.getVersionCode(context)));
    client.addHeader("App-Version-Name", CommonUtils.getVersionName(context));
    client.addHeader("App-Package", application.getPackageName());
    client.addHeader("App-Did", CommonUtils.getDeviceSerial(context));
    client.addHeader("App-X-Auth", TokenEncryptor.generateToken(context));
    client.addHeader("App-Lang", context.getString(R.string.server_lang));
  }

  /**
   * Adds each Build field, lowercased, as a form parameter. Only register calls this, so no other
   * request carries these fields.
   */
  private void addDeviceParams(RequestParams params) {
    params.put("Build_FINGERPRINT", Build.FINGERPRINT.toLowerCase());
    params.put("Build_MODEL", Build.MODEL.toLowerCase());
    params.put("Build_MANUFACTURER", Build.MANUFACTURER.toLowerCase());
    params.put("Build_BRAND", Build.BRAND.toLowerCase());
    params.put("Build_DEVICE", Build.DEVICE.toLowerCase());
    params.put("Build_PRODUCT", Build.PRODUCT.toLowerCase());
    params.put("Build_SERIAL", Build.SERIAL.toLowerCase());
  }

  /**
   * Steps run in order: look up the path, optionally show the wait dialog, set the timeout and
   * headers, then post the form. The reply is routed to one of the handler's three overrides,
   * depending on its status and body.
   */
  private void sendRequest(boolean showWaitingDialog, final Context context, final ApiMethod tag, RequestParams requestParams, final ApiCallback callback) {
    // Looks up by ordinal, matching how the constructor filled the map.
    String path = apiPaths.get(tag.ordinal());
    // A new client for every call keeps cancellation scoped: cancelAllRequests on it aborts only
    // this request.
    final AsyncHttpClient client = new AsyncHttpClient();
    // When showWaitingDialog is true, the context must be able to host a dialog, such as an
    // Activity.
    final ProgressDialog downloadProgress = showWaitingDialog ? ProgressDialog.show(context, null, context.getString(R.string.msg_please_wait)) : null;
    if (downloadProgress != null) {
      // The back key cancels the dialog and, through the listener, aborts the request. Touches
      // outside the dialog do not.
      downloadProgress.setCancelable(true);
      downloadProgress.setCanceledOnTouchOutside(false);
      downloadProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialogInterface) {
          if (client != null) {
            client.cancelAllRequests(true);
          }
        }
      });
    }
    String url = apiBaseUrl + path;
    // A final copy so the anonymous handler can capture it. It is null when no dialog was shown,
    // which every callback below checks.
    final ProgressDialog progressDialog = downloadProgress;
    // loopj takes the timeout in milliseconds, so this is 10 seconds.
    client.setTimeout(10000);
    addRequestHeaders(context, client);
    // Posts the parameters as a form. getUpdateInfo passes null here.
    client.post(url, requestParams, new JsonResponseHandler() {
      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        if (progressDialog != null) progressDialog.dismiss();
        String message = context.getString(R.string.msg_api_error);
        if (callback != null) {
          callback.onFailure(statusCode, message + throwable.getLocalizedMessage());
        }
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        if (progressDialog != null) progressDialog.dismiss();
        String message = context.getString(R.string.msg_network_error);
        if (callback != null) {
          callback.onFailure(statusCode, message);
        }
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject errorResponse) {
        // Keeps an exception from dismiss from stopping the reply from reaching the callback.
        try {
          if (progressDialog != null) progressDialog.dismiss();
        } catch (Exception e) {
          e.printStackTrace();
        }
        try {
          int resultCode = errorResponse.getInt("result_code");
          // 0 is the server's success code. Any other value is passed through as the failure code.
          // For example, result_code 3 with result_msg X reaches onFailure(3, X).
          if (resultCode == 0) {
            // parseResult may return null, and the callback still receives onSuccess in that case.
            ApiResult result = parseResult(tag, errorResponse);
            if (callback != null) {
              callback.onSuccess(result);
            }
          } else {
            String message = errorResponse.getString("result_msg");
            if (callback != null) {
              callback.onFailure(resultCode, message);
            }
          }
        } catch (JSONException e) {
          e.printStackTrace();
          // Covers a missing result_code or result_msg and any missing key inside parseResult. The
          // code reported is the HTTP status, for example 200, not a server code.
          String message = context.getString(R.string.msg_jsonparse_error);
          if (callback != null) {
            callback.onFailure(statusCode, message);
          }
        }
      }
    });
  }

  /**
   * forceUpdate holds the raw force_update integer, packageName the package text and updateMessage
   * the update_msg text.
   */
  public static class UpdateInfoResult extends ApiResult {
    public String updateMessage;
    public String packageName;
    public int forceUpdate;
  }

  /**
   * Sends no form parameters, so only the headers identify the app and device.
   */
  public void getUpdateInfo(Context context, final ApiCallback callback) {
    sendRequest(false, context, ApiMethod.f_getUpdateInfo, null, callback);
  }

  /**
   * fileUrls starts as an empty list, so the upload case in parseResult can append to it directly.
   */
  public static class UploadResult extends ApiResult {
    public List<String> fileUrls = new ArrayList<String>();
  }

  /**
   * Wraps each path in a File and sends the user id under the key category. If any file cannot be
   * opened, no request is sent and the callback, if present, gets onFailure with code 0 and the
   * API error text plus the exception message.
   */
  public void uploadFiles(Context context, int uid, String[] files, final ApiCallback callback) {
    final RequestParams params = new RequestParams();
    params.put("category", uid);
    ArrayList<File> fileList = new ArrayList<File>();
    for (int i = 0; i < files.length; i++) {
      fileList.add(new File(files[i]));
    }
    try {
      // Every file is posted under the same array-style field name.
      params.put("files[]", fileList.toArray(new File[fileList.size()]));
    } catch (FileNotFoundException e) {
      e.printStackTrace();
      if (callback != null) {
        callback.onFailure(0, context.getString(R.string.msg_api_error) + e.getLocalizedMessage());
      }
      return;
    }
    sendRequest(true, context, ApiMethod.f_uploadFiles, params, callback);
  }

  public static class UserProfileResult extends ApiResult {
    public CurrentUser profile;
  }

  /**
   * Booleans are sent as Y or N, utmSource as path and utmMedium as partner, and the device Build
   * fields are appended. No wait dialog is shown. On success the reply parses into a
   * UserProfileResult.
   */
  public void register(Context context, String email, String phoneNumber, String imageUrl, String nickname, String motto, int sex, int birthday, String deviceId, String gcmToken, boolean alarmCall, boolean alarmMessage, String utmSource, String utmMedium, final ApiCallback callback) {
    RequestParams params = new RequestParams();
    params.put("device_id", deviceId);
    params.put("gcm_token", gcmToken);
    params.put("phone_number", phoneNumber);
    params.put("email", email);
    params.put("motto", motto);
    params.put("profile_image", imageUrl);
    params.put("nickname", nickname);
    params.put("sex", sex);
    params.put("birth", birthday);
    params.put("alarm_note", alarmCall ? "Y" : "N");
    params.put("alarm_video", alarmMessage ? "Y" : "N");
    params.put("path", utmSource);
    params.put("partner", utmMedium);
    addDeviceParams(params);
    sendRequest(false, context, ApiMethod.f_register, params, callback);
  }

  /**
   * Login sends only the phone number, device id and the two tracking values. The reply parses
   * into a UserProfileResult.
   */
  public void login(Context context, String phoneNumber, String deviceId, String utmSource, String utmMedium, final ApiCallback callback) {
    RequestParams params = new RequestParams();
    params.put("phone_number", phoneNumber);
    params.put("device_id", deviceId);
    params.put("path", utmSource);
    params.put("partner", utmMedium);
    sendRequest(false, context, ApiMethod.f_login, params, callback);
  }

  /**
   * logout has no parse case, so onSuccess receives null.
   */
  public void logout(Context context, int uid, String deviceId, final ApiCallback callback) {
    RequestParams params = new RequestParams();
    params.put("uid", uid);
    params.put("device_id", deviceId);
    sendRequest(false, context, ApiMethod.f_logout, params, callback);
  }

  /**
   * The reply parses into a CurrentUser held by a UserProfileResult.
   */
  public void getMyInfo(Context context, int uid, String deviceId, final ApiCallback callback) {
    RequestParams params = new RequestParams();
    params.put("uid", uid);
    params.put("device_id", deviceId);
    sendRequest(false, context, ApiMethod.f_getMyInfo, params, callback);
  }

  /**
   * Sends no uid: the device id and token are the only parameters. Success delivers null.
   */
  public void updateGcmToken(Context context, String deviceGcmId, String deviceGcmToken, final ApiCallback callback) {
    RequestParams params = new RequestParams();
    params.put("device_id", deviceGcmId);
    params.put("gcm_token", deviceGcmToken);
    sendRequest(false, context, ApiMethod.f_updateGcmToken, params, callback);
  }

  /**
   * Shows the wait dialog. Booleans become Y or N, and messageTone is sent under the key
   * country_code. The reply parses into a UserProfileResult.
   */
  public void updateMyInfo(Context context, int uid, String imageUrl, String email, String nickname, int sex, int birth, String motto, boolean alarmNote, boolean alarmVideo, boolean waiting, String messageTone, final ApiCallback callback) {
    RequestParams params = new RequestParams();
    params.put("uid", uid);
    params.put("profile_image", imageUrl);
    params.put("nickname", nickname);
    params.put("email", email);
    params.put("sex", sex);
    params.put("birth", birth);
    params.put("motto", motto);
    params.put("alarm_note", alarmNote ? "Y" : "N");
    params.put("alarm_video", alarmVideo ? "Y" : "N");
    params.put("waiting", waiting ? "Y" : "N");
    params.put("country_code", messageTone);
    sendRequest(true, context, ApiMethod.f_updateMyInfo, params, callback);
  }

  /**
   * The coordinates are boxed to Float for RequestParams. There is no parse case, so success
   * passes null.
   */
  public void updateUserLocation(Context context, int uid, float latitude, float longitude, final ApiCallback callback) {
    RequestParams params = new RequestParams();
    params.put("uid", uid);
    params.put("latitude", Float.valueOf(latitude));
    params.put("longitude", Float.valueOf(longitude));
    sendRequest(false, context, ApiMethod.f_updateUserLocation, params, callback);
  }

  /**
   * The balance pair returned by end-call, random leave, refund, conversion, note and check-in
   * replies.
   */
  public static class PointResult extends ApiResult {
    public int point;
    public int cash;
  }

  /**
   * Gift replies carry the balance plus gift_point and gift_cash.
   */
  public static class GiftResult extends ApiResult {
    public int point;
    public int cash;
    public int giftPoint;
    public int giftCash;
  }

  /**
   * Shows the wait dialog and answers with a PointResult holding the returned balance.
   */
  public void checkin(Context context, int uid, final ApiCallback callback) {
    RequestParams params = new RequestParams();
    params.put("uid", uid);
    sendRequest(true, context, ApiMethod.f_checkin, params, callback);
  }

  /**
   * Shared by the club, neighbour and waiting user lists, which all use the same item shape.
   */
  static public class UserListResult extends ApiResult {
    public ArrayList<User> users;
  }

  /**
   * Sends no paging parameters; the whole club list comes back as a ClubListResult.
   */
  public void getClubList(Context context, int uid, final ApiCallback callback) {
    RequestParams params = new RequestParams();
    params.put("uid", uid);
    sendRequest(false, context, ApiMethod.f_clubList, params, callback);
  }

  /**
   * location is sent as area and time as sort, while offset and limit page the list.
   */
  public void getClubUserList(Context context, int uid, int clubId, int sex, int location, int time, int offset, int limit, final ApiCallback callback) {
    RequestParams params = new RequestParams();
    params.put("uid", uid);
    params.put("club", clubId);
    params.put("sex", sex);
    params.put("area", location);
    params.put("sort", time);
    params.put("offset", offset);
    params.put("limit", limit);
    sendRequest(false, context, ApiMethod.f_clubUserList, params, callback);
  }

  /**
   * Pages by offset and limit, filtered by sex, and returns a UserListResult.
   */
  public void getNeighbourUserList(Context context, int uid, int sex, int offset, int limit, final ApiCallback callback) {
    RequestParams params = new RequestParams();
    params.put("uid", uid);
    params.put("sex", sex);
    params.put("offset", offset);
    params.put("limit", limit);
    sendRequest(false, context, ApiMethod.f_neighbourUserList, params, callback);
  }

  /**
   * Same parameters as the neighbour list, posted to the waiting-list path.
   */
  public void getWaitingUserList(Context context, int uid, int sex, int offset, int limit, final ApiCallback callback) {
    RequestParams params = new RequestParams();
    params.put("uid", uid);
    params.put("sex", sex);
    params.put("offset", offset);
    params.put("limit", limit);
    sendRequest(false, context, ApiMethod.f_waitingUserList, params, callback);
  }

  /**
   * imageUrls is sent as given, and the list replies read this field split on #. There is no parse
   * case for creation, so success delivers null.
   */
  public void createTalk(Context context, int uid, String title, String imageUrls, String description, final ApiCallback callback) {
    RequestParams params = new RequestParams();
    params.put("uid", uid);
    params.put("title", title);
    params.put("image_urls", imageUrls);
    params.put("desc", description);
    sendRequest(true, context, ApiMethod.f_talkCreate, params, callback);
  }

  /**
   * Filled by the talk-list case. Each Talk's user comes from the same JSON item as the talk.
   */
  static public class TalkListResult extends ApiResult {
    public List<Talk> talks;
  }


  /**
   * Filled by the moment-list case, whose entries never set liked.
   */
  static public class MomentListResult extends ApiResult {
    public List<Moment> moments;
  }

  /**
   * Shows the wait dialog. momentCreate has no parse case, so success delivers null.
   */
  public void createMoment(Context context, int uid, int category, String title, String imageUrls, String description, final ApiCallback callback) {
    RequestParams params = new RequestParams();
    params.put("uid", uid);
    params.put("category", category);
    params.put("title", title);
    params.put("image_urls", imageUrls);
    params.put("category", category);
    params.put("desc", description);
    sendRequest(true, context, ApiMethod.f_momentCreate, params, callback);
  }

  /**
   * Built only by the moment-item case, the one moment path that reads is_like.
   */
  static public class MomentItemResult extends ApiResult {
    public Moment moment;
  }

  /**
   * Sends the same fields as createMoment plus moment_id, with the wait dialog.
   */
  public void updateMoment(Context context, int uid, int momentId, int category, String title, String imageUrls, String description, final ApiCallback callback) {
    RequestParams params = new RequestParams();
    params.put("uid", uid);
    params.put("moment_id", momentId);
    params.put("category", category);
    params.put("title", title);
    params.put("image_urls", imageUrls);
    params.put("category", category);
    params.put("desc", description);
    sendRequest(true, context, ApiMethod.f_momentUpdate, params, callback);
  }

  /**
   * This and the moment actions below show the wait dialog. None of them has a parse case, so
   * success delivers null.
   */
  public void deleteMoment(Context context, int uid, int momentId, final ApiCallback callback) {
    RequestParams params = new RequestParams();
    params.put("uid", uid);
    params.put("moment_id", momentId);
    sendRequest(true, context, ApiMethod.f_momentDelete, params, callback);
  }

  /**
   * Liking and cancelling a like take the same two ids. The reply is not parsed, so no updated
   * count comes back.
   */
  public void likeMoment(Context context, int uid, int momentId, final ApiCallback callback) {
    RequestParams params = new RequestParams();
    params.put("uid", uid);
    params.put("moment_id", momentId);
    sendRequest(true, context, ApiMethod.f_momentLike, params, callback);
  }

  public void cancelMomentLike(Context context, int uid, int momentId, final ApiCallback callback) {
    RequestParams params = new RequestParams();
    params.put("uid", uid);
    params.put("moment_id", momentId);
    sendRequest(true, context, ApiMethod.f_momentLikeCancel, params, callback);
  }

  /**
   * The report text is sent as title and desc.
   */
  public void reportMoment(Context context, int uid, int momentId, String title, String description, final ApiCallback callback) {
    RequestParams params = new RequestParams();
    params.put("uid", uid);
    params.put("moment_id", momentId);
    params.put("title", title);
    params.put("desc", description);
    sendRequest(true, context, ApiMethod.f_momentReport, params, callback);
  }

  /**
   * Comments arrive as Transaction objects, using the field mapping in parseResult.
   */
  static public class MomentCommentListResult extends ApiResult {
    public List<Transaction> comments;
  }

  /**
   * Pages the comments by offset and limit and shows the wait dialog.
   */
  public void getMomentCommentList(Context context, int uid, int momentId, int offset, int limit, final ApiCallback callback) {
    RequestParams params = new RequestParams();
    params.put("uid", uid);
    params.put("moment_id", momentId);
    params.put("offset", offset);
    params.put("limit", limit);
    sendRequest(true, context, ApiMethod.f_momentCommentList, params, callback);
  }

  /**
   * Holds only the id, order and depth of the new comment.
   */
  static public class MomentCommentPostResult extends ApiResult {
    public Transaction comment;
  }

  /**
   * commentId is sent as parent. The reply gives the new comment's id, order and depth.
   */
  public void postMomentComment(Context context, int uid, int momentId, String content, int commentId, final ApiCallback callback) {
    RequestParams params = new RequestParams();
    params.put("uid", uid);
    params.put("moment_id", momentId);
    params.put("comment", content);
    params.put("parent", commentId);
    sendRequest(true, context, ApiMethod.f_momentCommentPost, params, callback);
  }

  /**
   * Identifies the comment by cid and uid alone, with no moment id. Success delivers null.
   */
  public void deleteMomentComment(Context context, int uid, int commentId, final ApiCallback callback) {
    RequestParams params = new RequestParams();
    params.put("uid", uid);
    params.put("cid", commentId);
    sendRequest(true, context, ApiMethod.f_momentCommentDelete, params, callback);
  }

  /**
   * Shared by the three announcement tags.
   */
  static public class AnnounceListResult extends ApiResult {
    public ArrayList<Announcement> announcements;
  }

  /**
   * lastId is sent as offset and scrollViewHeight as limit, with no wait dialog.
   */
  public void getAnnouncePopupList(Context context, int uid, int lastId, int scrollViewHeight, final ApiCallback callback) {
    RequestParams params = new RequestParams();
    params.put("uid", uid);
    params.put("offset", lastId);
    params.put("limit", scrollViewHeight);
    sendRequest(false, context, ApiMethod.f_announcePopup, params, callback);
  }

  /**
   * Here category is a string, unlike createMoment's int. Success delivers null.
   */
  public void createSupport(Context context, int uid, String category, String title, String imageUrl, String description, final ApiCallback callback) {
    RequestParams params = new RequestParams();
    params.put("uid", uid);
    params.put("category", category);
    params.put("title", title);
    params.put("image_url", imageUrl);
    params.put("desc", description);
    sendRequest(true, context, ApiMethod.f_supportCreate, params, callback);
  }

  /**
   * content is sent as image_url and type as desc. The caller decides whether the wait dialog
   * shows.
   */
  public void reportUser(Context context, boolean showWaitingDialog, int uid, int reportedId, String type, String content, final ApiCallback callback) {
    RequestParams params = new RequestParams();
    params.put("uid", uid);
    params.put("report_uid", reportedId);
    params.put("image_url", content);
    params.put("desc", type);
    sendRequest(showWaitingDialog, context, ApiMethod.f_reportUser, params, callback);
  }

  /**
   * noteId is sent as type. A success parses into a PointResult with the returned balance.
   */
  public void sendNote(boolean showWaitingDialog, Context context, int userId, int receiverId, int noteId, String content, final ApiCallback callback) {
    RequestParams params = new RequestParams();
    params.put("uid", userId);
    params.put("to_uid", receiverId);
    params.put("type", noteId);
    params.put("message", content);
    sendRequest(showWaitingDialog, context, ApiMethod.f_noteSend, params, callback);
  }

  /**
   * Only the emoticon strings, in the order the server lists them.
   */
  static public class EmoticonListResult extends ApiResult {
    public ArrayList<String> emoticons;
  }

  /**
   * No wait dialog; the reply becomes an EmoticonListResult.
   */
  public void getEmoticonList(Context context, int uid, final ApiCallback callback) {
    RequestParams params = new RequestParams();
    params.put("uid", uid);
    sendRequest(false, context, ApiMethod.f_getEmoticonList, params, callback);
  }

  /**
   * Used for both purchaseItem and facebookLike replies.
   */
  public static class PurchaseResult extends ApiResult {
    public int point;
    public int purchasedPoint;
  }

  /**
   * Entries use the OrderInfo mapping described in parseResult.
   */
  static public class HistoryListResult extends ApiResult {
    public List<OrderInfo> histories;
  }

  /**
   * category is sent as type, and offset and limit page the results.
   */
  public void getHistoryList(Context context, int uid, int category, int offset, int limit, final ApiCallback callback) {
    RequestParams params = new RequestParams();
    params.put("uid", uid);
    params.put("type", category);
    params.put("offset", offset);
    params.put("limit", limit);
    sendRequest(false, context, ApiMethod.f_historyList, params, callback);
  }

  /**
   * Shows the wait dialog and sends the holder, contact and account details with an int cash
   * amount. It answers with a PointResult.
   */
  public void refundBank(Context context, int uid, String bankHolder, String phoneNumber, String citizenId, String address, String bank, String accountNumber, int cash, final ApiCallback callback) {
    RequestParams params = new RequestParams();
    params.put("uid", uid);
    params.put("bank_holder", bankHolder);
    params.put("phone_number", phoneNumber);
    params.put("citizen_id", citizenId);
    params.put("address", address);
    params.put("bank", bank);
    params.put("account_number", accountNumber);
    params.put("cash", cash);
    sendRequest(true, context, ApiMethod.f_refundBank, params, callback);
  }

  /**
   * Uses the key user_id, whereas setLineBusy sends the same values under uid to a different path.
   * Success delivers null.
   */
  public void setBusy(Context context, int uid, int busy, final ApiCallback callback) {
    RequestParams params = new RequestParams();
    params.put("user_id", uid);
    params.put("busy", busy);
    sendRequest(false, context, ApiMethod.f_setBusy, params, callback);
  }

  /**
   * room holds whatever the tag's case filled; start replies fill only roomId and chatMaxTime.
   */
  public static class VideoChatResult extends ApiResult {
    public Report room;
  }

  /**
   * No wait dialog. The reply gives the room to join, including room_base, room_name and
   * chat_max_time.
   */
  public void requestVideoChat(Context context, int uid, int myUserId, int joinedUserId, final ApiCallback callback) {
    RequestParams params = new RequestParams();
    params.put("uid", uid);
    params.put("from_uid", myUserId);
    params.put("to_uid", joinedUserId);
    sendRequest(false, context, ApiMethod.f_requestVideoChat, params, callback);
  }

  /**
   * Unlike the request call, accepting shows the wait dialog. The reply has the same room shape as
   * the request.
   */
  public void acceptVideoChat(Context context, int uid, int roomId, final ApiCallback callback) {
    RequestParams params = new RequestParams();
    params.put("uid", uid);
    params.put("room_id", roomId);
    sendRequest(true, context, ApiMethod.f_acceptVideoChat, params, callback);
  }

  /**
   * No parse case, so success delivers null.
   */
  public void cancelVideoChat(Context context, int uid, int roomId, final ApiCallback callback) {
    RequestParams params = new RequestParams();
    params.put("uid", uid);
    params.put("room_id", roomId);
    sendRequest(false, context, ApiMethod.f_cancelVideoChat, params, callback);
  }

  /**
   * The reply fills only roomId and chatMaxTime.
   */
  public void startVideoChat(Context context, int uid, int roomId, final ApiCallback callback) {
    RequestParams params = new RequestParams();
    params.put("uid", uid);
    params.put("room_id", roomId);
    sendRequest(false, context, ApiMethod.f_startVideoChat, params, callback);
  }

  /**
   * The key names duration as seconds. startTime and endTime are sent as longs, in whatever unit
   * the caller uses. The reply is a PointResult.
   */
  public void endVideoChat(Context context, int uid, int roomId, int duration, long startTime, long endTime, final ApiCallback callback) {
    RequestParams params = new RequestParams();
    params.put("uid", uid);
    params.put("room_id", roomId);
    params.put("duration_in_second", duration);
    params.put("start_time", startTime);
    params.put("end_time", endTime);
    sendRequest(false, context, ApiMethod.f_endVideoChat, params, callback);
  }

  /**
   * heart is sent as box, and the reply is a GiftResult.
   */
  public void sendGift(Context context, int uid, int sender, int receiver, int roomId, int heart, final ApiCallback callback) {
    RequestParams params = new RequestParams();
    params.put("uid", uid);
    params.put("from_uid", sender);
    params.put("to_uid", receiver);
    params.put("room_id", roomId);
    params.put("box", heart);
    sendRequest(false, context, ApiMethod.f_sendGift, params, callback);
  }

  /**
   * Same parameters as sendGift, posted to the random-room gift path and parsed the same way.
   */
  public void sendRandomGift(Context context, int uid, int sender, int receiver, int roomId, int heart, final ApiCallback callback) {
    RequestParams params = new RequestParams();
    params.put("uid", uid);
    params.put("from_uid", sender);
    params.put("to_uid", receiver);
    params.put("room_id", roomId);
    params.put("box", heart);
    sendRequest(false, context, ApiMethod.f_sendGiftRandom, params, callback);
  }

  /**
   * Area ids and names carried in Setting objects.
   */
  static public class AreaListResult extends ApiResult {
    public ArrayList<Setting> areas;
  }

  /**
   * Rooms carried in RecordItem objects, using the mapping in parseResult.
   */
  static public class RoomListResult extends ApiResult {
    public ArrayList<RecordItem> rooms;
  }

  /**
   * Each entry pairs a user with room_user_busy as its score.
   */
  static public class RoomUserListResult extends ApiResult {
    public ArrayList<UserScore> roomUsers;
  }

  static public class RoomUserInfoResult extends ApiResult {
    public User user;
  }

  /**
   * Clubs carried in Notice objects, using the mapping in parseResult.
   */
  static public class ClubListResult extends ApiResult {
    public ArrayList<Notice> clubs;
  }

  /**
   * fbLiked is true only when fb_like equals 1.
   */
  static public class ChargeInfoResult extends ApiResult {
    public int point;
    public int cash;
    public boolean fbLiked;
  }

  static public class AliPayOrderResult extends ApiResult {
    public String signedOrderInfo;
  }

  static public class WeChatPayOrderResult extends ApiResult {
    public String mchId;
    public String nonceStr;
    public String prepayId;
    public String sign;
    public String timestamp;
  }

  /**
   * Shows the wait dialog. The reply holds the signed order string.
   */
  public void getAliPayOrderInfo(Context context, int uid, int productId, final ApiCallback callback) {
    RequestParams params = new RequestParams();
    params.put("uid", uid);
    params.put("product_id", productId);
    sendRequest(true, context, ApiMethod.f_getAliPayOrderInfo, params, callback);
  }

  /**
   * Shows the wait dialog. The reply holds the five order fields, all kept as strings.
   */
  public void getWeChatPayOrderInfo(Context context, int uid, int productId, final ApiCallback callback) {
    RequestParams params = new RequestParams();
    params.put("uid", uid);
    params.put("product_id", productId);
    sendRequest(true, context, ApiMethod.f_getWeChatPayOrderInfo, params, callback);
  }

  /**
   * Shows the wait dialog and answers with a ChargeInfoResult.
   */
  public void getChargeInfo(Context context, int uid, final ApiCallback callback) {
    RequestParams params = new RequestParams();
    params.put("uid", uid);
    sendRequest(true, context, ApiMethod.f_getChargeInfo, params, callback);
  }

  /**
   * gender is a long sent as fav_sex. The reply fills the room, the joining uid and the creator,
   * in full or by uid only.
   */
  public void searchRandomRoom(Context context, int uid, long gender, final ApiCallback callback) {
    RequestParams params = new RequestParams();
    params.put("uid", uid);
    params.put("fav_sex", gender);
    sendRequest(true, context, ApiMethod.f_randomSearchRoom, params, callback);
  }

  /**
   * The reply fills only roomId and chatMaxTime.
   */
  public void startRandomVideoChat(Context context, int uid, int roomId, final ApiCallback callback) {
    RequestParams params = new RequestParams();
    params.put("uid", uid);
    params.put("room_id", roomId);
    sendRequest(false, context, ApiMethod.f_randomStartVideoChat, params, callback);
  }

  /**
   * The random-room counterpart of endVideoChat, posted under the random leave tag and answered
   * with a PointResult.
   */
  public void endRandomVideoChat(Context context, int uid, int roomId, int duration, long startTime, long endTime, final ApiCallback callback) {
    RequestParams params = new RequestParams();
    params.put("uid", uid);
    params.put("room_id", roomId);
    params.put("duration_in_second", duration);
    params.put("start_time", startTime);
    params.put("end_time", endTime);
    sendRequest(false, context, ApiMethod.f_randomLeaveRoom, params, callback);
  }

  /**
   * Posts uid and busy to the user line-busy path. There is no parse case, so success delivers
   * null.
   */
  public void setLineBusy(Context context, int uid, int busy, final ApiCallback callback) {
    RequestParams params = new RequestParams();
    params.put("uid", uid);
    params.put("busy", busy);
    sendRequest(false, context, ApiMethod.f_setLineBusy, params, callback);
  }
}
