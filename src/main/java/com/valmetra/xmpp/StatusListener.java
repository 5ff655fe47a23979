package com.valmetra.xmpp;

/**
 * Marker interface for status listeners.
 */
public interface StatusListener {
}
