package com.valmetra.xmpp;

import com.valmetra.model.User;

public interface ProgressListener {

    /**
     * Reports bytes read so far against the total length to read.
     */
    void onProgressUpdate(User contact, int totalBytesRead, int lengthToRead);
}
