/*
 * Probes the primary host with a plain TCP connect on port 80 from a background thread, then
 * chooses either that host or the fallback mirror with its path. The choice is saved to the
 * activity's prefs under "domain" and copied to activity.domain. A DomainCheckCallback is then
 * posted to the given Handler, which calls checkUpdate only when refresh is set.
 */
package com.talbebex.meteo;

import android.content.SharedPreferences;
import android.os.Handler;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;

//потоковое соединение для проверки доступности домена
class DomainCheckThread extends Thread{
    final Handler handler;
    final MainActivity activity;
    final boolean refresh;

    DomainCheckThread(MainActivity activity,Handler handler,boolean refresh){
        this.activity = activity;
        this.handler = handler;
        this.refresh = refresh;
    }
    @Override
    public void run() {
        try {
            URL testURL = new URL("http://weather-portal.example:80/Android/post.txt");
            SocketAddress sockaddr = new InetSocketAddress(testURL.getHost(),testURL.getPort());
            Socket sock = new Socket();
            int timeoutMs = 200;
            sock.setSoTimeout(200);
            // connect throws on a 200 ms timeout or an unresolved host, and control then goes to
            // the fallback branch.
            sock.connect(sockaddr, timeoutMs);
            boolean connected = sock.isConnected();
            sock.close();
            if (connected){
                SharedPreferences.Editor editor = activity.prefs.edit();
                editor.putString("domain","weather-portal.example");
                editor.apply();
                activity.domain = "weather-portal.example";
            }
        } catch (Exception ignored){
            SharedPreferences.Editor editor = activity.prefs.edit();
            editor.putString("domain","weather-mirror.example/a");
            editor.apply();
            activity.domain = "weather-mirror.example/a";
        }
        handler.post(new DomainCheckCallback(this));
    }
}
