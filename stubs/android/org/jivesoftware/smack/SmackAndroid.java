/*
 * Stand-in for aSmack's SmackAndroid, which Maven Central does not serve. Smack 4.0.7 from Maven
 * Central runs on the JVM as it is, so there is nothing to set up for Android: init only hands
 * back an instance.
 */
package org.jivesoftware.smack;

import android.content.Context;

public class SmackAndroid {

    private SmackAndroid() {
    }

    public static SmackAndroid init(Context context) {
        return new SmackAndroid();
    }
}
