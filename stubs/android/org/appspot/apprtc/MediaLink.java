/*
 * Stand-in for the WebRTC media link (camera, microphone, peer connection and video renderers),
 * which is a device and a renderer and is not rebuilt here. connect() reports the link as up on
 * the main thread at once; no media flows. disconnect() stops any report still pending.
 */
package org.appspot.apprtc;

import android.os.Handler;
import android.os.Looper;

public class MediaLink {

    public interface Events {
        void onConnected();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Events events;
    private final Runnable connected = new Runnable() {
        @Override
        public void run() {
            events.onConnected();
        }
    };

    public MediaLink(String roomUrl, String roomName, Events events) {
        this.events = events;
    }

    public void connect() {
        handler.post(connected);
    }

    public void disconnect() {
        handler.removeCallbacks(connected);
    }
}
