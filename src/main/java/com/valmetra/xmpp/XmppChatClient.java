/*
 * Keeps one XMPP connection on its own thread as the app's messaging layer. Send methods encode an
 * XmppPacket into the body of a chat Message addressed to uid@host, and run() decodes incoming
 * Message bodies and passes each packet to handlePacket. Chat packets drive a ChatStatus state
 * machine through request, accept, start and end, replying busy where a state cannot take them.
 * Message, video, random-video, control and gift packets go to registered listeners. Callbacks,
 * toasts and activity launches are posted to mainHandler, on the looper of the constructing
 * thread. connect() logs in and starts the reader thread, and disconnect() closes the connection
 * and interrupts that thread.
 */
package com.valmetra.xmpp;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import com.valmetra.MyApplication;
import com.valmetra.R;
import com.valmetra.activity.VideoCallRecvActivity;
import com.valmetra.model.User;
import com.valmetra.xmpp.XmppPacket.PacketSubType;
import com.valmetra.xmpp.XmppPacket.PacketType;

import java.util.ArrayList;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackAndroid;
import org.jivesoftware.smack.SmackException.NotConnectedException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * Thread that keeps the XMPP connection and dispatches incoming app packets to listeners.
 */
public class XmppChatClient extends Thread {

    /**
     * Read on the main thread while packets are handled. While true, an incoming video request
     * gets an automatic "busy" rejection, and a random-video request or accept is rejected with
     * its own content.
     */
    public boolean inRandomChat = false;
    /**
     * While true, an incoming video request is rejected with "busy" instead of opening the receive
     * screen.
     */
    public boolean inVideoChat = false;
    // Set while VideoCallSendActiviy waits for the callee's answer.
    public boolean receiptEnabled = false;
    /**
     * Multi-user room used only by notifyChatEnded, which does nothing while this is null.
     */
    private MultiUserChat chatRoom;
    /**
     * Built once in the constructor. connect() creates each connection from it, and toJid reads
     * the server host from it.
     */
    private ConnectionConfiguration config;
    /**
     * Null until connect(). The send methods and run() dereference it, so connect() has to come
     * first.
     */
    private XMPPConnection connection;
    /**
     * The single receiver of text, image and partner-left events while chatting. Its setter
     * replaces it rather than adding to it.
     */
    private ChatMessageListener chatMessageListener;
    /**
     * Users this client has invited while in Sender_WaitAcept. Each busy or refuse answer removes
     * the matching uid, and an empty list returns the state to Ready.
     */
    private ArrayList<User> pendingInvitees = new ArrayList<>();
    /**
     * Users whose chat requests were received, in arrival order. requesterFlags holds the flag for
     * each one at the same index: 1 when the request carried content, 0 when it was empty.
     */
    private ArrayList<User> requesters = new ArrayList<>();
    /**
     * Must stay the same length as requesters, so every add to one list is paired with an add to
     * the other.
     */
    private ArrayList<Integer> requesterFlags = new ArrayList<>();
    /**
     * Every registered listener receives each message packet, in list order.
     * addMessageListener(index, l) can place a listener ahead of the others.
     */
    private ArrayList<MessageListener> messageListeners = new ArrayList<>();
    /**
     * Receivers of Control_DeleteMessage packets, each called through onMessageDelivered with the
     * sender and the content.
     */
    private ArrayList<MessageDeliveryListener> deleteListeners = new ArrayList<>();
    private ChatResponseListener chatResponseListener;
    private RandomVideoListener randomVideoListener;
    private ChatRequestListener chatRequestListener;
    /**
     * Current chat state, starting at ChatStatus_None. handlePacket writes it on the reader
     * thread, and startChat and endChat write it on the caller's thread.
     */
    private ChatStatus chatStatus;
    private MyApplication app;
    /**
     * Bound to the looper of the thread that runs the constructor, because the no-argument Handler
     * constructor takes the current thread's looper.
     */
    private Handler mainHandler;
    private GiftListener giftListener;
    private VideoCallListener videoCallListener;
    private StatusListener statusListener;
    /**
     * Set only through setRandomMode, together with randomPartner. handlePacket does not read it.
     */
    private boolean randomMode;
    private User randomPartner;
    private String resource;
    /**
     * Kept so that the connected() callback registered in connect() can log in with these
     * credentials.
     */
    private String userName;
    private String password;

    /**
     * Must run on a thread with a looper, usually the main thread, because mainHandler binds to
     * that thread. Only configuration happens here, with no network work.
     */
    public XmppChatClient(Context context, String ip, int port, String resource) {
        this.app = (MyApplication) context.getApplicationContext();
        this.resource = resource;
        this.config = new ConnectionConfiguration(ip, port);
        // SecurityMode.enabled lets Smack use TLS whenever the server offers it, without requiring
        // it.
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled);
        this.chatStatus = ChatStatus.ChatStatus_None;
        this.mainHandler = new Handler();
        // Prepares Smack for Android with the application context, before connect() creates any
        // connection.
        SmackAndroid.init(this.app);
    }

    // Ignores packets sent by the current user; chat packets drive the chat state machine,
    // the other packet types are forwarded to their listeners on the main thread.
    private void handlePacket(XmppPacket packet) {
        // A packet with no sender is still handled; only a sender uid equal to the local uid is
        // skipped. Many of the branches below also require packet.to.uid to be the local uid.
        if ((packet.from == null) || (packet.from.uid != this.app.userManager.uid)) {
            if (packet.type == PacketType.PacketType_Chat) {
                // Chat packets are read against the current state. Each state handles only the
                // subtypes tested in its case and drops the rest, and ChatStatus_None ignores
                // every chat packet.
                switch (this.chatStatus) {
                    case ChatStatus_None:
                        break;
                    case ChatStatus_Ready:
                        if ((packet.type == PacketType.PacketType_Chat) && (packet.subType == PacketSubType.PacketSubType_Chat_Request)) {
                            // Queues the requester and its content flag, tells the request
                            // listener on the main thread, then moves to WaitAccept so that later
                            // requests keep queueing. Example: content "" adds flag 0, and any
                            // non-empty content adds flag 1.
                            this.requesters.add(packet.from);
                            this.requesterFlags.add(packet.content.isEmpty() ? 0 : 1);
                            this.mainHandler.post(new Runnable() {
                                public void run() {
                                    if (XmppChatClient.this.chatRequestListener != null) {
                                        XmppChatClient.this.chatRequestListener.onChatRequest(packet.from);
                                    }
                                }
                            });
                            this.chatStatus = ChatStatus.ChatStatus_WaitAccept;
                        }
                        break;
                    case ChatStatus_Sender_WaitAcept:
                        // Handles a busy or refuse answer from an invitee. Example: with invitees
                        // [A, B], a refusal from A leaves [B] and the state stays
                        // Sender_WaitAcept; a busy from B then empties the list and the state
                        // becomes Ready. A sender not in the list removes nothing, but the
                        // listener is still told.
                        if ((packet.type == PacketType.PacketType_Chat) && ((packet.subType == PacketSubType.PacketSubType_Chat_Busy) || (packet.subType == PacketSubType.PacketSubType_Chat_Refuse)) && (this.app.userManager.uid == packet.to.uid)) {
                            int index = -1;
                            for (int i = 0; i < this.pendingInvitees.size(); i++) {
                                if (this.pendingInvitees.get(i).uid == packet.from.uid) {
                                    index = i;
                                    break;
                                }
                            }
                            if (index > -1) {
                                this.pendingInvitees.remove(index);
                            }
                            if (this.pendingInvitees.isEmpty()) {
                                this.chatStatus = ChatStatus.ChatStatus_Ready;
                            }
                            // The response listener is told on the main thread even while other
                            // invitees remain, so it sees every individual refusal.
                            this.mainHandler.post(new Runnable() {
                                public void run() {
                                    if (XmppChatClient.this.chatResponseListener == null) {
                                        return;
                                    }
                                    if (packet.subType == PacketSubType.PacketSubType_Chat_Busy) {
                                        XmppChatClient.this.chatResponseListener.onChatBusy(packet.from);
                                    } else if (packet.subType == PacketSubType.PacketSubType_Chat_Refuse) {
                                        XmppChatClient.this.chatResponseListener.onChatRefused(packet.from);
                                    }
                                }
                            });
                        } else {
                            if ((packet.type == PacketType.PacketType_Chat) && (packet.subType == PacketSubType.PacketSubType_Chat_Accept) && (this.app.userManager.uid == packet.to.uid)) {
                                // The first accept wins. The state becomes Chatting before the
                                // Chat_Start reply goes out, so a later accept from another
                                // invitee lands in the Chatting case and gets a busy reply.
                                this.chatStatus = ChatStatus.ChatStatus_Chatting;
                                // flag makes onChatAccepted report true when the accept carried
                                // content. That same content is echoed back inside Chat_Start.
                                final int flag = packet.content.isEmpty() ? 0 : 1;
                                XmppPacket reply = new XmppPacket(PacketType.PacketType_Chat, PacketSubType.PacketSubType_Chat_Start, this.app.userManager, packet.from, packet.content);
                                Message message = new Message();
                                message.setType(Message.Type.chat);
                                message.setTo(toJid(packet.from));
                                message.setBody(reply.encode());
                                try {
                                    this.connection.sendPacket(message);
                                } catch (NotConnectedException e) {
                                    return;
                                }
                                this.mainHandler.post(new Runnable() {
                                    public void run() {
                                        if (XmppChatClient.this.chatResponseListener != null) {
                                            XmppChatClient.this.chatResponseListener.onChatAccepted(packet.from, flag == 1);
                                        }
                                    }
                                });
                            } else {
                                if ((packet.type == PacketType.PacketType_Chat) && (packet.subType == PacketSubType.PacketSubType_Chat_Request)) {
                                    // A request that arrives while inviting drops every
                                    // outstanding invitation and switches this side to answering,
                                    // queueing the requester just as Ready does. A later accept
                                    // from a dropped invitee arrives in WaitAccept and is answered
                                    // busy.
                                    this.pendingInvitees.clear();
                                    this.requesters.add(packet.from);
                                    this.requesterFlags.add(packet.content.isEmpty() ? 0 : 1);
                                    this.mainHandler.post(new Runnable() {
                                        public void run() {
                                            if (XmppChatClient.this.chatRequestListener != null) {
                                                XmppChatClient.this.chatRequestListener.onChatRequest(packet.from);
                                            }
                                        }
                                    });
                                    this.chatStatus = ChatStatus.ChatStatus_WaitAccept;
                                }
                            }
                        }
                        break;
                    case ChatStatus_WaitAccept:
                        // Further requests queue behind the first one, and the state is reassigned
                        // to the same value.
                        if ((packet.type == PacketType.PacketType_Chat) && (packet.subType == PacketSubType.PacketSubType_Chat_Request)) {
                            this.requesters.add(packet.from);
                            this.requesterFlags.add(packet.content.isEmpty() ? 0 : 1);
                            this.mainHandler.post(new Runnable() {
                                public void run() {
                                    if (XmppChatClient.this.chatRequestListener != null) {
                                        XmppChatClient.this.chatRequestListener.onChatRequest(packet.from);
                                    }
                                }
                            });
                            this.chatStatus = ChatStatus.ChatStatus_WaitAccept;
                        } else if ((packet.type == PacketType.PacketType_Chat) && (packet.subType == PacketSubType.PacketSubType_Chat_Accept) && (this.app.userManager.uid == packet.to.uid)) {
                            XmppPacket reply = new XmppPacket(PacketType.PacketType_Chat, PacketSubType.PacketSubType_Chat_Busy, this.app.userManager, packet.from);
                            Message message = new Message();
                            message.setType(Message.Type.chat);
                            message.setTo(toJid(packet.from));
                            message.setBody(reply.encode());
                            try {
                                this.connection.sendPacket(message);
                            } catch (NotConnectedException e) {
                                return;
                            }
                        }
                        break;
                    case ChatStatus_WaitStart:
                        // While waiting for Chat_Start from a partner, a new request addressed
                        // here gets an immediate busy reply.
                        if ((packet.type == PacketType.PacketType_Chat) && (packet.subType == PacketSubType.PacketSubType_Chat_Request)
                                && (this.app.userManager.uid == packet.to.uid)) {
                            XmppPacket reply = new XmppPacket(PacketType.PacketType_Chat, PacketSubType.PacketSubType_Chat_Busy, this.app.userManager, packet.from);
                            Message message = new Message();
                            message.setType(Message.Type.chat);
                            message.setTo(toJid(packet.from));
                            message.setBody(reply.encode());
                            try {
                                this.connection.sendPacket(message);
                            } catch (NotConnectedException e) {
                                return;
                            }
                        } else if ((packet.type == PacketType.PacketType_Chat) && (packet.subType == PacketSubType.PacketSubType_Chat_Busy)
                                && (this.app.userManager.uid == packet.to.uid)) {
                            // A busy answer returns the state to Ready and shows the xmpp_05
                            // string, formatted with the sender's nickname.
                            this.chatStatus = ChatStatus.ChatStatus_Ready;
                            showToast(String.format(this.app.getString(R.string.xmpp_05), packet.from.nickname));
                        } else if ((packet.type == PacketType.PacketType_Chat) && (packet.subType == PacketSubType.PacketSubType_Chat_Start)
                                && (this.app.userManager.uid == packet.to.uid)) {
                            // Chat_Start completes the handshake: the state becomes Chatting, and
                            // the request listener gets onChatStarted (the response listener does
                            // not).
                            this.chatStatus = ChatStatus.ChatStatus_Chatting;
                            this.mainHandler.post(new Runnable() {
                                public void run() {
                                    if (XmppChatClient.this.chatRequestListener != null) {
                                        XmppChatClient.this.chatRequestListener.onChatStarted(packet.from);
                                    }
                                }
                            });
                        }
                        break;
                    case ChatStatus_Chatting:
                        // While chatting, requests and accepts are refused with Chat_Busy, and no
                        // listener is told.
                        if ((packet.type == PacketType.PacketType_Chat)
                                && ((packet.subType == PacketSubType.PacketSubType_Chat_Request) || (packet.subType == PacketSubType.PacketSubType_Chat_Accept))
                                && (this.app.userManager.uid == packet.to.uid)) {
                            XmppPacket reply = new XmppPacket(PacketType.PacketType_Chat, PacketSubType.PacketSubType_Chat_Busy, this.app.userManager, packet.from);
                            Message message = new Message();
                            message.setType(Message.Type.chat);
                            message.setTo(toJid(packet.from));
                            message.setBody(reply.encode());
                            try {
                                this.connection.sendPacket(message);
                            } catch (NotConnectedException e) {
                                return;
                            }
                        } else if ((packet.type == PacketType.PacketType_Chat) && (packet.subType == PacketSubType.PacketSubType_Chat_End)
                                && (this.app.userManager.uid == packet.to.uid)) {
                            // A Chat_End from any sender addressed here sets Ready before the
                            // toast and the onPartnerLeft callback, so a sendChatText made from
                            // inside that callback returns false.
                            this.chatStatus = ChatStatus.ChatStatus_Ready;
                            showToast(String.format(this.app.getString(R.string.xmpp_04), packet.from.nickname));
                            this.mainHandler.post(new Runnable() {
                                public void run() {
                                    if (XmppChatClient.this.chatMessageListener != null) {
                                        XmppChatClient.this.chatMessageListener.onPartnerLeft(packet.from);
                                    }
                                }
                            });
                        } else if ((packet.type == PacketType.PacketType_Chat) && (packet.subType == PacketSubType.PacketSubType_Chat_Text)
                                && (this.app.userManager.uid == packet.to.uid)) {
                            // Text and images are passed on untouched and the state does not
                            // change. The sender is not compared with the current partner.
                            this.mainHandler.post(new Runnable() {
                                public void run() {
                                    if (XmppChatClient.this.chatMessageListener != null) {
                                        XmppChatClient.this.chatMessageListener.onChatText(packet.from, packet.content);
                                    }
                                }
                            });

                        } else if ((packet.type == PacketType.PacketType_Chat) && (packet.subType == PacketSubType.PacketSubType_Chat_Image)
                                && (this.app.userManager.uid == packet.to.uid)) {
                            this.mainHandler.post(new Runnable() {
                                public void run() {
                                    if (XmppChatClient.this.chatMessageListener != null) {
                                        XmppChatClient.this.chatMessageListener.onChatImage(packet.from, packet.content);
                                    }
                                }
                            });

                        }
                        break;
                }
            }
            // These blocks run after the chat switch. A packet has one type, so at most one of
            // them runs, and each requires the packet to be addressed to the local uid.
            if ((packet.type == PacketType.PacketType_Message) && (this.app.userManager.uid == packet.to.uid)) {
                this.mainHandler.post(new Runnable() {
                    public void run() {
                        // The block check runs on the main thread at delivery time, so a blocked
                        // sender's message reaches no listener. Subtypes other than text, image
                        // and emoticon reach no listener either.
                        if (!XmppChatClient.this.app.databaseHelper.isBlocked(packet.from)) {
                            for (MessageListener listener : XmppChatClient.this.messageListeners) {
                                if (packet.subType == PacketSubType.PacketSubType_Message_Text) {
                                    listener.onTextMessage(packet.from, packet.content);
                                } else if (packet.subType == PacketSubType.PacketSubType_Message_Image) {
                                    listener.onImageMessage(packet.from, packet.content);
                                } else if (packet.subType == PacketSubType.PacketSubType_Message_Emoticon) {
                                    listener.onEmoticonMessage(packet.from, packet.content);
                                }
                            }
                        }
                    }
                });
            }
            if ((packet.type == PacketType.PacketType_Video) && (this.app.userManager.uid == packet.to.uid)) {
                this.mainHandler.post(new Runnable() {
                    public void run() {
                        if (!XmppChatClient.this.app.databaseHelper.isBlocked(packet.from)) {
                            if (packet.subType == PacketSubType.PacketSubType_Video_Request) {
                                for (MessageListener listener : XmppChatClient.this.messageListeners) {
                                    // Every message listener first receives the video_03 string as
                                    // a text message from the caller, before the call is rejected
                                    // or offered.
                                    listener.onTextMessage(packet.from, XmppChatClient.this.app.getString(R.string.video_03));
                                }
                                // A busy user, or one whose alarmVideo setting is off, sends back
                                // an automatic Video_Reject with content "busy". Otherwise
                                // VideoCallRecvActivity starts, with the caller under "user" and
                                // the packet content under "room_id".
                                if ((XmppChatClient.this.inRandomChat) || (XmppChatClient.this.inVideoChat)) {
                                    XmppChatClient.this.rejectVideo(packet.from, "busy");
                                } else if (XmppChatClient.this.app.userManager.alarmVideo) {
                                    Intent intent = new Intent(XmppChatClient.this.app, VideoCallRecvActivity.class);
                                    intent.putExtra("user", packet.from);
                                    intent.putExtra("room_id", packet.content);
                                    // FLAG_ACTIVITY_NEW_TASK is required because the activity is
                                    // started from the application context rather than from an
                                    // activity.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    XmppChatClient.this.app.startActivity(intent);
                                } else {
                                    XmppChatClient.this.rejectVideo(packet.from, "busy");
                                }
                            } else if (packet.subType == PacketSubType.PacketSubType_Video_Accept) {
                                // The accept and reject callbacks go to the single
                                // videoCallListener, together with the peer's content string.
                                if (XmppChatClient.this.videoCallListener != null) {
                                    XmppChatClient.this.videoCallListener.onVideoAccepted(packet.from, packet.content);
                                }
                            } else if (packet.subType == PacketSubType.PacketSubType_Video_Reject) {
                                if (XmppChatClient.this.videoCallListener != null) {
                                    XmppChatClient.this.videoCallListener.onVideoRejected(packet.from, packet.content);
                                }
                            } else if (packet.subType == PacketSubType.PacketSubType_Video_Request_Cancel) {
                                // A cancelled request is announced as an app-wide broadcast with
                                // action "VideoRequestCanceled" and the caller's uid under
                                // "from_uid", so receivers registered for that action learn which
                                // caller cancelled.
                                Intent intent = new Intent("VideoRequestCanceled");
                                intent.putExtra("from_uid", packet.from.uid);
                                XmppChatClient.this.app.sendBroadcast(intent);
                            }
                        }
                        else if (packet.subType == PacketSubType.PacketSubType_Video_Request)
                            {
                            XmppChatClient.this.rejectVideo(packet.from, "busy");
                        }
                    }
                });
            }
            if ((packet.type == PacketType.PacketType_RandomVideo) && (this.app.userManager.uid == packet.to.uid)) {
                this.mainHandler.post(new Runnable() {
                    public void run() {
                        // Random-video packets are not checked against the block list.
                        if (packet.subType == PacketSubType.PacketSubType_RandomVideo_Request) {
                            // A request or accept that arrives during a random chat is answered
                            // with RandomVideo_Reject, echoing the received content. Otherwise the
                            // listener decides.
                            if (XmppChatClient.this.inRandomChat) {
                                XmppChatClient.this.rejectRandomVideo(packet.from, packet.content);
                            } else if (XmppChatClient.this.randomVideoListener != null) {
                                XmppChatClient.this.randomVideoListener.onRoomRequest(packet.from, packet.content);
                            }
                        } else if (packet.subType == PacketSubType.PacketSubType_RandomVideo_Accept) {
                            if (XmppChatClient.this.inRandomChat) {
                                XmppChatClient.this.rejectRandomVideo(packet.from, packet.content);
                            } else if (XmppChatClient.this.randomVideoListener != null) {
                                XmppChatClient.this.randomVideoListener.onRoomReady(packet.from, packet.content);
                            }
                        } else if (packet.subType == PacketSubType.PacketSubType_RandomVideo_Reject) {
                            // A reject reaches onRoomCancel whatever the value of inRandomChat.
                            if (XmppChatClient.this.randomVideoListener != null) {
                                XmppChatClient.this.randomVideoListener.onRoomCancel(packet.from, packet.content);
                            }
                        }
                    }
                });
            }
            if ((packet.type == PacketType.PacketType_Control) && (this.app.userManager.uid == packet.to.uid)) {
                this.mainHandler.post(new Runnable() {
                    public void run() {
                        // The subtype check sits inside the loop, so a control packet of any other
                        // subtype reaches no listener.
                        for (MessageDeliveryListener listener : XmppChatClient.this.deleteListeners) {
                            if (packet.subType == PacketSubType.PacketSubType_Control_DeleteMessage) {
                                listener.onMessageDelivered(packet.from, packet.content);
                            }
                        }
                    }
                });
            }
            if ((packet.type == PacketType.PacketType_Gift) && (this.app.userManager.uid == packet.to.uid)) {
                this.mainHandler.post(new Runnable() {
                    public void run() {
                        if (packet.subType == PacketSubType.PacketSubType_Gift) {
                            // content is "<count>#<cash>"; any other content is dropped
                            String[] paras = packet.content.split("#");
                            int count, cash;
                            try {
                                count = Integer.parseInt(paras[0]);
                                cash = Integer.parseInt(paras[1]);
                            } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                                return;
                            }
                            if (XmppChatClient.this.giftListener != null) {
                                XmppChatClient.this.giftListener.onGiftReceived(packet.from, count, cash);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Toasts need a looper thread, but handlePacket calls this from the reader thread, so the
     * toast is posted to mainHandler.
     */
    private void showToast(final String str) {
        this.mainHandler.post(new Runnable() {
            public void run() {
                Toast.makeText(XmppChatClient.this.app, str, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Returns true once the connection accepts the message for sending, which does not confirm
     * delivery. Returns false only when Smack reports that the connection is not open.
     */
    private boolean sendVideoPacket(User to, PacketSubType type, String content) {
        XmppPacket packet = new XmppPacket(PacketType.PacketType_Video, type, this.app.userManager, to, content);
        Message message = new Message();
        message.setType(Message.Type.chat);
        message.setTo(toJid(to));
        message.setBody(packet.encode());
        try {
            this.connection.sendPacket(message);
            return true;
        } catch (NotConnectedException e) {
        }
        return false;
    }

    // JID is "<uid>@<host of the first configured server address>"
    private String toJid(User user) {
        // Example: uid 7 with configured host h gives "7@h". The host comes from the configuration
        // built in the constructor, so every address names that one server.
        return String.format("%d@%s", user.uid, this.config.getHostAddresses().get(0).getFQDN());
    }

    /**
     * Same as sendVideoPacket, except that it uses the RandomVideo packet type.
     */
    private boolean sendRandomVideoPacket(User to, PacketSubType type, String content) {
        XmppPacket packet = new XmppPacket(PacketType.PacketType_RandomVideo, type, this.app.userManager, to, content);
        Message message = new Message();
        message.setType(Message.Type.chat);
        message.setTo(toJid(to));
        message.setBody(packet.encode());
        try {
            this.connection.sendPacket(message);
            return true;
        } catch (NotConnectedException e) {
        }
        return false;
    }

    /**
     * Inserts at a position, so this listener can be called before those already registered. index
     * must lie between 0 and the current size, or ArrayList throws.
     */
    public void addMessageListener(int index, MessageListener l) {
        this.messageListeners.add(index, l);
    }

    /**
     * Replaces any previous chat listener; null stops chat events, since every callback site
     * checks for null first.
     */
    public void setChatMessageListener(ChatMessageListener l) {
        this.chatMessageListener = l;
    }

    public void addDeleteListener(MessageDeliveryListener l) {
        this.deleteListeners.add(l);
    }

    /**
     * Appends, so this listener is called after all earlier ones. A listener added twice is called
     * twice for each message.
     */
    public void addMessageListener(MessageListener l) {
        this.messageListeners.add(l);
    }

    /**
     * Each of these setters holds one listener and replaces the previous one; handlePacket checks
     * for null before calling it.
     */
    public void setGiftListener(GiftListener l) {
        this.giftListener = l;
    }

    public void setRandomVideoListener(RandomVideoListener l) {
        this.randomVideoListener = l;
    }

    public void setStatusListener(StatusListener l) {
        this.statusListener = l;
    }

    public void setVideoCallListener(VideoCallListener l) {
        this.videoCallListener = l;
    }

    /**
     * Stores the flag and the partner together. getRandomPartner returns this partner until the
     * next call.
     */
    public void setRandomMode(boolean mode, User partner) {
        this.randomMode = mode;
        this.randomPartner = partner;
    }

    public boolean isRandomMode() {
        return this.randomMode;
    }

    /**
     * A room chat screen is open with its partner: chat text and images flow both ways until
     * either side ends the chat.
     */
    public void startChat() {
        // Sets Chatting directly and skips the request and accept handshake. sendChatText,
        // sendChatImage and endChat require this state before they send anything.
        this.chatStatus = ChatStatus.ChatStatus_Chatting;
    }

    /**
     * Outside Chatting, nothing is sent and the method returns false. The state turns Ready before
     * the send, so even when sending fails the chat is over locally and a second call returns
     * false.
     */
    public boolean endChat(User to) {
        if (this.chatStatus == ChatStatus.ChatStatus_Chatting) {
            this.chatStatus = ChatStatus.ChatStatus_Ready;
            XmppPacket packet = new XmppPacket(PacketType.PacketType_Chat, PacketSubType.PacketSubType_Chat_End, this.app.userManager, to);
            Message message = new Message();
            message.setType(Message.Type.chat);
            message.setTo(toJid(to));
            message.setBody(packet.encode());
            try {
                this.connection.sendPacket(message);
                return true;
            } catch (NotConnectedException e) {
            }
        }
        return false;
    }

    public boolean sendChatText(User to, String content) {
        // Sends only while Chatting; in any other state it returns false and nothing goes out.
        if (this.chatStatus == ChatStatus.ChatStatus_Chatting) {
            XmppPacket packet = new XmppPacket(PacketType.PacketType_Chat, PacketSubType.PacketSubType_Chat_Text, this.app.userManager, to, content);
            Message message = new Message();
            message.setType(Message.Type.chat);
            message.setTo(toJid(to));
            message.setBody(packet.encode());
            try {
                this.connection.sendPacket(message);
                return true;
            } catch (NotConnectedException e) {
            }
        }
        return false;
    }

    /**
     * Each call builds a new connection from config and blocks until connect and login finish. A
     * Thread can start only once, so a second successful call on the same instance reaches start()
     * again; the resulting IllegalThreadStateException is caught, and the call returns false.
     */
    public boolean connect(String userName, String password) {
        this.userName = userName;
        this.password = password;
        this.connection = new XMPPTCPConnection(this.config);
        try {
            this.connection.addConnectionListener(new ConnectionListener() {
                public void authenticated(XMPPConnection arg0) {
                }

                // Logs in as soon as the connection is established
                public void connected(XMPPConnection connection) {
                    try {
                        // Exceptions are printed and swallowed inside the listener. The caller
                        // learns of a failure only through isAuthenticated once connect() returns.
                        connection.login(XmppChatClient.this.userName, XmppChatClient.this.password);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                public void connectionClosed() {
                }

                public void connectionClosedOnError(Exception arg0) {
                }

                public void reconnectingIn(int arg0) {
                }

                public void reconnectionFailed(Exception arg0) {
                }

                public void reconnectionSuccessful() {
                }
            });
            // Blocks until the TCP and XMPP setup completes or throws. Any exception falls to the
            // catch below and the method returns false.
            this.connection.connect();
            // The listener above logs in during connect(); a refused login is a failed connect.
            if (!this.connection.isAuthenticated()) {
                // Closes the unauthenticated connection, so no reader thread is ever started on
                // it.
                this.connection.disconnect();
                return false;
            }
            // Starts run() on this thread object. Its packet collector is created there, so it
            // sees only messages processed from then on.
            start();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public User getRandomPartner() {
        return this.randomPartner;
    }

    public void removeDeleteListener(MessageDeliveryListener l) {
        // Removal uses equals, and a listener that is not registered is ignored.
        this.deleteListeners.remove(l);
    }

    public void removeMessageListener(MessageListener l) {
        // ArrayList.remove(Object) removes only the first matching entry, so a listener added
        // twice stays registered once.
        this.messageListeners.remove(l);
    }

    public boolean sendChatImage(User to, String content) {
        if (this.chatStatus == ChatStatus.ChatStatus_Chatting) {
            XmppPacket packet = new XmppPacket(PacketType.PacketType_Chat, PacketSubType.PacketSubType_Chat_Image, this.app.userManager, to, content);
            Message message = new Message();
            message.setType(Message.Type.chat);
            message.setTo(toJid(to));
            message.setBody(packet.encode());
            try {
                this.connection.sendPacket(message);
                return true;
            } catch (NotConnectedException e) {
            }
        }
        return false;
    }

    public void notifyChatEnded() {
        // Sends the literal text "ChatEnded" to the room. Send errors are printed and not reported
        // to the caller.
        if (this.chatRoom != null) {
            try {
                this.chatRoom.sendMessage("ChatEnded");
            } catch (XMPPException e) {
                e.printStackTrace();
            } catch (NotConnectedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Unlike sendChatText, direct messages need no chat state; the receiving client filters them
     * through its block list.
     */
    public boolean sendMessageText(User to, String content) {
        XmppPacket packet = new XmppPacket(PacketType.PacketType_Message, PacketSubType.PacketSubType_Message_Text, this.app.userManager, to, content);
        Message message = new Message();
        message.setType(Message.Type.chat);
        message.setTo(toJid(to));
        message.setBody(packet.encode());
        try {
            this.connection.sendPacket(message);
            return true;
        } catch (NotConnectedException e) {
        }
        return false;
    }

    public boolean isConnected() {
        // False before connect() and after the connection closes. It reflects the transport, not
        // whether login succeeded.
        return (this.connection != null) && (this.connection.isConnected());
    }

    public boolean sendMessageImage(User to, String content) {
        XmppPacket packet = new XmppPacket(PacketType.PacketType_Message, PacketSubType.PacketSubType_Message_Image, this.app.userManager, to, content);
        Message message = new Message();
        message.setType(Message.Type.chat);
        message.setTo(toJid(to));
        message.setBody(packet.encode());
        try {
            this.connection.sendPacket(message);
            return true;
        } catch (NotConnectedException e) {
        }
        return false;
    }

    public void disconnect() {
        // Only an open connection is closed. The thread is then interrupted, which ends run() at
        // its next sleep.
        if ((this.connection != null) && (this.connection.isConnected())) {
            try {
                this.connection.disconnect();
            } catch (NotConnectedException e) {
                return;
            }
        }
        interrupt();
    }

    public boolean sendMessageEmoticon(User to, String content) {
        XmppPacket packet = new XmppPacket(PacketType.PacketType_Message, PacketSubType.PacketSubType_Message_Emoticon, this.app.userManager, to, content);
        Message message = new Message();
        message.setType(Message.Type.chat);
        message.setTo(toJid(to));
        message.setBody(packet.encode());
        try {
            this.connection.sendPacket(message);
            return true;
        } catch (NotConnectedException e) {
        }
        return false;
    }

    /**
     * The content is passed unchecked; a receiving client reads it as a count and a cash amount,
     * for example "2#10".
     */
    public boolean sendGift(User to, String content) {
        XmppPacket packet = new XmppPacket(PacketType.PacketType_Gift, PacketSubType.PacketSubType_Gift, this.app.userManager, to, content);
        Message message = new Message();
        message.setType(Message.Type.chat);
        message.setTo(toJid(to));
        message.setBody(packet.encode());
        try {
            this.connection.sendPacket(message);
            return true;
        } catch (NotConnectedException e) {
        }
        return false;
    }

    /**
     * The content travels as the room id: the receiving side passes it to VideoCallRecvActivity
     * under "room_id".
     */
    public boolean requestVideo(User to, String content) {
        return sendVideoPacket(to, PacketSubType.PacketSubType_Video_Request, content);
    }

    public boolean acceptVideo(User to, String content) {
        return sendVideoPacket(to, PacketSubType.PacketSubType_Video_Accept, content);
    }

    /**
     * handlePacket also calls this with content "busy" to refuse calls automatically.
     */
    public boolean rejectVideo(User to, String content) {
        return sendVideoPacket(to, PacketSubType.PacketSubType_Video_Reject, content);
    }

    public boolean cancelVideoRequest(User to, String content) {
        return sendVideoPacket(to, PacketSubType.PacketSubType_Video_Request_Cancel, content);
    }

    /**
     * On the receiving side, request content goes to onRoomRequest, and accept content goes to
     * onRoomReady.
     */
    public boolean requestRandomVideo(User to, String content) {
        return sendRandomVideoPacket(to, PacketSubType.PacketSubType_RandomVideo_Request, content);
    }

    public boolean acceptRandomVideo(User to, String content) {
        return sendRandomVideoPacket(to, PacketSubType.PacketSubType_RandomVideo_Accept, content);
    }

    /**
     * handlePacket also sends this, echoing the received content, when a request or accept arrives
     * during a random chat.
     */
    public boolean rejectRandomVideo(User to, String content) {
        return sendRandomVideoPacket(to, PacketSubType.PacketSubType_RandomVideo_Reject, content);
    }

    public void run() {
        // An AndFilter around a single filter matches exactly what that filter matches: every
        // Message packet, of any message type.
        PacketFilter filter = new AndFilter(new PacketTypeFilter(Message.class));
        PacketCollector collector = this.connection.createPacketCollector(filter);
        while (true) {
            Packet packet;
            try {
                // Blocks until the next message arrives. Any exception while waiting is skipped,
                // and the loop waits again.
                packet = collector.nextResult();
            } catch (Exception e) {
                continue;
            }
            if ((packet != null) && ((packet instanceof Message))) {
                Message message = (Message) packet;
                if ((message != null) && (message.getBody() != null)) {
                    // Logs every body before decoding, including bodies that then fail to decode.
                    System.out.println("Received message from " + packet.getFrom() + " : " + message.getBody());
                    if (message.getBody() != null) {
                        // A body that XmppPacket cannot decode yields null and is ignored.
                        XmppPacket xmppPacket = XmppPacket.decode(message.getBody());
                        if (xmppPacket != null) {
                            // handlePacket runs on this reader thread. It changes chatStatus and
                            // the requester lists here, and posts the callbacks to the main
                            // thread.
                            handlePacket(xmppPacket);
                        }
                    }
                }
            }
            try {
                // The short pause is also where disconnect()'s interrupt takes effect: sleep
                // throws InterruptedException and run() returns.
                sleep(10L);
            } catch (InterruptedException e) {
                e.printStackTrace();
                return;
            }
        }
    }

    /**
     * States of the one-to-one chat handshake held in chatStatus. None ignores chat packets, Ready
     * queues incoming requests, and Sender_WaitAcept waits on invitees' accept, busy or refuse
     * answers. WaitAccept holds received requests, WaitStart waits for Chat_Start, and Chatting
     * carries text and images until Chat_End.
     */
    public static enum ChatStatus {

        ChatStatus_None, ChatStatus_Ready, ChatStatus_Sender_WaitAcept, ChatStatus_WaitAccept, ChatStatus_WaitStart, ChatStatus_Chatting
    }
}
