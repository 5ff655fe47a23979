/*
 * Checks XmppPacket's encode and decode as plain Java: a packet encoded and decoded keeps its
 * type, subtype, users and content, one built without content decodes with "", and bodies that are
 * not packets decode to null.
 */
package com.valmetra.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.valmetra.model.User;
import com.valmetra.xmpp.XmppPacket.PacketSubType;
import com.valmetra.xmpp.XmppPacket.PacketType;

import org.junit.Test;

public class XmppPacketTest {

    /**
     * Fills every User field the packet writes, with an empty profileImage.
     */
    private static User user(int uid, String nickname) {
        User user = new User();
        user.uid = uid;
        user.nickname = nickname;
        user.profileImage = "";
        user.flag = "cn";
        user.country = "cn";
        return user;
    }

    @Test
    public void encodedPacketDecodesToTheSameTypeUsersAndContent() {
        String body = new XmppPacket(PacketType.PacketType_Gift, PacketSubType.PacketSubType_Gift,
                user(1, "Ann"), user(2, "Bob"), "1#25").encode();

        XmppPacket packet = XmppPacket.decode(body);

        assertEquals(PacketType.PacketType_Gift, packet.type);
        assertEquals(PacketSubType.PacketSubType_Gift, packet.subType);
        assertEquals(1, packet.from.uid);
        assertEquals("Ann", packet.from.nickname);
        assertEquals(2, packet.to.uid);
        assertEquals("1#25", packet.content);
    }

    @Test
    public void packetWithoutContentDecodesWithEmptyContent() {
        String body = new XmppPacket(PacketType.PacketType_Control, PacketSubType.PacketSubType_Control_DeleteMessage,
                user(1, "Ann"), user(2, "Bob")).encode();

        assertEquals("", XmppPacket.decode(body).content);
    }

    @Test
    public void bodiesThatAreNotPacketsDecodeToNull() {
        // Plain text that is not JSON.
        assertNull(XmppPacket.decode("hello"));
        // JSON with an unknown packet type name.
        assertNull(XmppPacket.decode("{\"type\":\"PacketType_Nope\",\"sub_type\":\"PacketSubType_Gift\",\"from\":{},\"to\":{}}"));
        // JSON with known types but no from or to user.
        assertNull(XmppPacket.decode("{\"type\":\"PacketType_Gift\",\"sub_type\":\"PacketSubType_Gift\"}"));
    }
}
