package com.renvizo.xmej;

import backend.BackendServer;

import androidx.core.content.FileProvider;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;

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

    /** FileProvider keeps the roots it read in a static cache, but each Robolectric test has other folders. */
    public static void forgetFileProviderRoots() throws ReflectiveOperationException {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }
}
