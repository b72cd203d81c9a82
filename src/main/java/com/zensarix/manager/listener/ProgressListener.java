package com.zensarix.manager.listener;

/**
 * ArchiveService passes this callback to every compression helper it starts.
 */
public interface ProgressListener  {
    void refreshProgress(String path, int tar, int index);
    void onExit(int status);
    void refreshProgressFile(long current, long total,float percent,String path);
}
