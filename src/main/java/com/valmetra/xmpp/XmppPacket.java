/*
 * Holds one app-level message and converts it to and from the JSON text sent as an XMPP body.
 * encode writes the enum names, both users through User.toJson, and the content. decode reverses
 * this with valueOf and User.fromJson. Content is never stored as null, so a packet built with
 * null content encodes an empty string.
 */
package com.valmetra.xmpp;

import com.valmetra.model.User;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's packet, carried as the body of an XMPP chat message. The body is a JSON object with
 * the type and subtype names, the sender and receiver as User JSON, and the content text.
 */
public class XmppPacket {

    /**
     * Constants travel by name, so renaming one stops bodies that use the old name from decoding;
     * reordering them changes nothing.
     */
    public enum PacketType {
        PacketType_Chat,
        PacketType_Message,
        PacketType_Video,
        PacketType_RandomVideo,
        PacketType_Control,
        PacketType_Gift
    }

    /**
     * Subtypes also travel by name, with the same effect of a rename on decoding.
     */
    public enum PacketSubType {
        PacketSubType_Chat_Request,
        PacketSubType_Chat_Busy,
        PacketSubType_Chat_Refuse,
        PacketSubType_Chat_Accept,
        PacketSubType_Chat_Start,
        PacketSubType_Chat_End,
        PacketSubType_Chat_Text,
        PacketSubType_Chat_Image,
        PacketSubType_Message_Text,
        PacketSubType_Message_Image,
        PacketSubType_Message_Emoticon,
        PacketSubType_Video_Request,
        PacketSubType_Video_Accept,
        PacketSubType_Video_Reject,
        PacketSubType_Video_Request_Cancel,
        PacketSubType_RandomVideo_Request,
        PacketSubType_RandomVideo_Accept,
        PacketSubType_RandomVideo_Reject,
        PacketSubType_Control_DeleteMessage,
        PacketSubType_Gift
    }

    public PacketType type;
    public PacketSubType subType;
    public User from;
    public User to;
    public String content;

    public XmppPacket(PacketType type, PacketSubType subType, User from, User to, String content) {
        this.type = type;
        this.subType = subType;
        this.from = from;
        this.to = to;
        this.content = content == null ? "" : content;
    }

    public XmppPacket(PacketType type, PacketSubType subType, User from, User to) {
        this(type, subType, from, to, "");
    }

    public String encode() {
        JSONObject json = new JSONObject();
        try {
            json.put("type", type.name());
            json.put("sub_type", subType.name());
            // from and to must be set; a null user throws a NullPointerException here, which this
            // catch does not handle.
            json.put("from", from.toJson());
            json.put("to", to.toJson());
            json.put("content", content);
        } catch (JSONException e) {
            // A JSON error yields null instead of a body, so a caller must check before sending.
            return null;
        }
        return json.toString();
    }

    /**
     * Returns null for a body that is not such a packet.
     */
    public static XmppPacket decode(String body) {
        try {
            // Text that is not a JSON object, or that lacks type, sub_type, from or to, throws
            // JSONException.
            JSONObject json = new JSONObject(body);
            return new XmppPacket(PacketType.valueOf(json.getString("type")),
                    PacketSubType.valueOf(json.getString("sub_type")),
                    User.fromJson(json.getJSONObject("from")),
                    User.fromJson(json.getJSONObject("to")),
                    json.optString("content"));
        } catch (JSONException | IllegalArgumentException e) {
            // valueOf throws IllegalArgumentException for an unknown name, so a body with an
            // unknown type or subtype also comes back as null. A missing content key decodes as an
            // empty string, because optString returns one.
            return null;
        }
    }
}
