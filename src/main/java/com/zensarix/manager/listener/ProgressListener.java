/*
 * Receives counted progress, byte progress with speed and ETA, and an exit status.
 */
package com.zensarix.manager.listener;

public interface ProgressListener  {
    void refreshProgress(String name, int progress, int total);
    void onExit(int status);
    void refreshProgressFile(long current, long total,float mbps,String eta);
}
