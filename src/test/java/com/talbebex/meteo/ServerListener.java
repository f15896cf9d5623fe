package com.talbebex.meteo;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import weatherserver.WeatherServer;

/**
 * Starts the server stand-in before Robolectric sets up its sandbox, while the JDK's own security
 * providers still come first for the server's TLS.
 */
public class ServerListener extends RunListener {

    @Override
    public void testRunStarted(Description description) throws Exception {
        WeatherServer.start();
    }
}
