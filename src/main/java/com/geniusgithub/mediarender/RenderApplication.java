/*
 * Keeps the running Application in a static field and runs one LocalProxyServer for the app's
 * lifetime. The server is started in onCreate without blocking it and is stopped in onTerminate.
 */
package com.geniusgithub.mediarender;

import android.app.Application;

import com.dianping.movieheaven.utils.LocalProxyServer;

public class RenderApplication extends Application {
    private static RenderApplication instance;

    private LocalProxyServer proxyServer;

    /**
     * Null until onCreate has run.
     */
    public static RenderApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        proxyServer = new LocalProxyServer();
        proxyServer.asyncStart();
    }

    @Override
    public void onTerminate() {
        proxyServer.stop();
        super.onTerminate();
    }
}
