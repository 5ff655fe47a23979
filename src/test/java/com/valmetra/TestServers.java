package com.valmetra;

import com.valmetra.api.ApiClient;
import com.valmetra.stub.ApiServer;

import java.io.IOException;
import java.net.URI;

/**
 * The app's servers for the test run: the replacement API server on the port that ApiClient's
 * admin URL names (valmetra.adminUrl, set by the build), and prosody (xmpp/prosody.sh), with the
 * API server creating the chat account of each user who registers.
 */
public final class TestServers {

    private static ApiServer api;

    private TestServers() {
    }

    public static synchronized ApiServer api() throws IOException, InterruptedException {
        if (api == null) {
            prosody("start");
            api = new ApiServer(URI.create(ApiClient.adminUrl).getPort(), (user, password) -> {
                try {
                    prosody("register", user, password);
                } catch (IOException | InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            });
        }
        return api;
    }

    private static void prosody(String... args) throws IOException, InterruptedException {
        String[] command = new String[args.length + 1];
        command[0] = "xmpp/prosody.sh";
        System.arraycopy(args, 0, command, 1, args.length);
        Process process = new ProcessBuilder(command).inheritIO().start();
        if (process.waitFor() != 0) {
            throw new IOException("xmpp/prosody.sh " + args[0] + " failed");
        }
    }
}
