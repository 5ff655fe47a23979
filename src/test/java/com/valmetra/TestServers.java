package com.valmetra;

import com.valmetra.api.ApiClient;
import com.valmetra.stub.ApiServer;

import java.io.IOException;
import java.net.URI;

/**
 * The replacement API server on the port that ApiClient's admin URL names (valmetra.adminUrl,
 * set by the build), started once for the test run.
 */
public final class TestServers {

    private static ApiServer api;

    private TestServers() {
    }

    public static synchronized ApiServer api() throws IOException {
        if (api == null) {
            api = new ApiServer(URI.create(ApiClient.adminUrl).getPort(), null);
        }
        return api;
    }
}
