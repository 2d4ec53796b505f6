package com.renvizo.xmej;

import backend.BackendServer;

import java.io.IOException;

/** Starts the back-end stand-in once and points the app at it through the xmej.baseUrl setting. */
public final class TestBackend {

    private static BackendServer server;

    private TestBackend() {
    }

    /** Call before the app's Application is created (in @BeforeClass), as ApiFactory reads the setting then. */
    public static synchronized BackendServer start() throws IOException {
        if (server == null) {
            server = BackendServer.start(0);
            System.setProperty("xmej.baseUrl", server.url());
        }
        return server;
    }
}
