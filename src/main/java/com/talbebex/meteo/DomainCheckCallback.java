/*
 * Runs on the Handler's thread after the domain probe and starts the activity's update check only
 * when refresh is set.
 */
package com.talbebex.meteo;

class DomainCheckCallback implements Runnable {
    final DomainCheckThread thread;
    DomainCheckCallback(DomainCheckThread thread){
        this.thread = thread;
    }
    @Override
    public void run() {
        if (thread.refresh) thread.activity.checkUpdate();
    }
}
