/*
 * Acts as a second user next to the app under test. The constructor registers through the API
 * server's user/register form, loads the returned user, logs into XMPP and queues every message
 * body that decodes as an XmppPacket. send encodes outgoing packets the same way. receive and
 * quietFor read that queue while running the app's main looper, so the app can keep answering.
 * close drops the connection, which is why callers open a peer in try-with-resources.
 */
package com.valmetra;

import com.valmetra.api.ApiClient;
import com.valmetra.model.User;
import com.valmetra.xmpp.XmppPacket;
import com.valmetra.xmpp.XmppPacket.PacketSubType;
import com.valmetra.xmpp.XmppPacket.PacketType;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.json.JSONObject;

/**
 * The other user: registered with the API server like any user, and chatting over its own XMPP
 * connection in the app's XmppPacket bodies.
 */
public class XmppPeer implements AutoCloseable {

    public final User user = new User();
    private final XMPPTCPConnection connection;
    private final LinkedBlockingQueue<XmppPacket> received = new LinkedBlockingQueue<>();

    /**
     * api() runs first so that both servers are up before registering; its register hook creates
     * the chat account that the login below needs.
     */
    public XmppPeer(String nickname, int sex) throws Exception {
        TestServers.api();
        // The nanoTime suffix makes each peer a new device, so peers created in one run do not
        // collide.
        String device = "peer-" + System.nanoTime();
        JSONObject reply = post("user/register", "device_id=" + device + "&nickname=" + URLEncoder.encode(nickname, "UTF-8")
                + "&sex=" + sex + "&birth=1990&motto=hi&alarm_note=Y&alarm_video=Y");
        user.updateFromJson(reply.getJSONObject("result_data"));
        // The host comes from the valmetra.xmppHost system property, and 5222 is the standard XMPP
        // client port; with security disabled the connection is plain TCP.
        ConnectionConfiguration config = new ConnectionConfiguration(System.getProperty("valmetra.xmppHost"), 5222);
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        connection = new XMPPTCPConnection(config);
        connection.connect();
        // The uid is the username, the device string the second argument, and "peer" the resource.
        connection.login(String.valueOf(user.uid), device, "peer");
        // Smack calls this on its own thread, so the queue is a LinkedBlockingQueue; the filter
        // admits only Message packets, so the cast holds, and bodies that decode to null are
        // dropped.
        connection.addPacketListener(packet -> {
            XmppPacket decoded = XmppPacket.decode(((Message) packet).getBody());
            if (decoded != null) {
                received.add(decoded);
            }
        }, new PacketTypeFilter(Message.class));
    }

    /** Calls the API server as this user would. */
    public static JSONObject post(String path, String form) throws Exception {
        // The form goes out as given, so callers must URL-encode values themselves; writing a body
        // makes HttpURLConnection send a POST.
        HttpURLConnection http = (HttpURLConnection) new URL(ApiClient.apiBaseUrl + path).openConnection();
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = http.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            // The "\A" delimiter makes the whole reply one token, so the entire body is parsed as
            // a single JSON object.
            return new JSONObject(scanner.useDelimiter("\\A").next());
        }
    }

    public void send(User to, PacketType type, PacketSubType subType, String content) throws Exception {
        // Addresses the receiver as uid@host on the same server, with this peer's user as the
        // sender inside the packet.
        Message message = new Message(to.uid + "@" + System.getProperty("valmetra.xmppHost"), Message.Type.chat);
        message.setBody(new XmppPacket(type, subType, user, to, content).encode());
        connection.sendPacket(message);
    }

    /** The next packet that reached this peer, waiting up to 10 s for it. */
    public XmppPacket receive() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        XmppPacket packet = null;
        // Each 50 ms poll is paired with one idle of the main looper, so packets the app sends
        // from posted work can go out; with nothing arriving, this gives up after about 10 s.
        while (packet == null && System.currentTimeMillis() < end) {
            Screens.idle();
            packet = received.poll(50, TimeUnit.MILLISECONDS);
        }
        if (packet == null) {
            throw new AssertionError("Nothing reached " + user.nickname);
        }
        return packet;
    }

    /** Whether no packet reaches this peer for the given time. */
    public boolean quietFor(long millis) throws Exception {
        // The queue is not cleared first, so a packet that arrived before this call also makes the
        // result false.
        Screens.settle(millis);
        return received.isEmpty();
    }

    @Override
    public void close() throws Exception {
        connection.disconnect();
    }
}
