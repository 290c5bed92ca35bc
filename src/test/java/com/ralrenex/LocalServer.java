/*
 * Starts one ApiServer lazily on port 0, so the system picks a free port, and publishes its base
 * URL as the ralrenex.server property. get() throws unless NetworkUtilities.SERVER_URL equals that
 * URL, so it has to run before anything loads NetworkUtilities.
 */
package com.ralrenex;

import com.ralrenex.data.sync.NetworkUtilities;

import java.io.IOException;

import server.ApiServer;

/**
 * One API server stand-in for the whole test run, on a free port of 127.0.0.1; the app's server
 * setting points at it before NetworkUtilities is first loaded.
 */
public final class LocalServer {
    private static ApiServer server;

    private LocalServer() {
    }

    public static synchronized ApiServer get() {
        if (server == null) {
            try {
                server = ApiServer.start(0, null);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("ralrenex.server", server.baseUrl());
        }
        if (!NetworkUtilities.SERVER_URL.equals(server.baseUrl())) {
            throw new IllegalStateException("NetworkUtilities was loaded before the server started");
        }
        return server;
    }
}
