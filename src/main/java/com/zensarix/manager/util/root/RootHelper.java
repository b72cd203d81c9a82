/*
 * Keeps one long-lived su or sh process open and feeds it commands through its standard input,
 * reading standard output back line by line. Each call writes the command followed by an echo of a
 * marker line, then reads until that marker. A shared lock makes commands on the same shell run
 * one at a time, so their outputs stay separate. The public closed and denied flags record whether
 * the shell can still be used and whether root seems refused. close asks the shell to exit and
 * waits for the process to end.
 */
package com.zensarix.manager.util.root;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.concurrent.locks.ReentrantLock;

public class RootHelper {
    private Process mProcess;
    private BufferedWriter mWriter;
    private BufferedReader mReader;
    /**
     * Serializes runCommand and close, because every command shares one writer and one reader, and
     * interleaved writes would mix up the markers.
     */
    private ReentrantLock mLock = new ReentrantLock();
    private final String mTag;
    /**
     * Stays true until the first command completes, so a failure while it is still true is taken
     * as root being refused rather than the shell dying later.
     */
    private boolean firstTry;
    public boolean closed;
    public boolean denied;

    public RootHelper() {
        this(true, null);
    }

    public RootHelper(boolean su, String tag) {
        mTag = tag;
        try {
            if (tag != null)
                Log.i(mTag, String.format("%s initialized", su ? "SU" : "SH"));
            firstTry = true;
            mProcess = Runtime.getRuntime().exec(su ? "su" : "sh");
            mWriter = new BufferedWriter(new OutputStreamWriter(mProcess.getOutputStream()));
            mReader = new BufferedReader(new InputStreamReader(mProcess.getInputStream()));
            // Nothing reads standard error, so the shell sends it to /dev/null; else a full pipe
            // would block the shell. It goes out with the first command.
            mWriter.write("exec 2>/dev/null\n");
        } catch (IOException e) {
            if (mTag != null)
                Log.e(mTag, su ? "Failed to run shell as su" : "Failed to run shell as sh");
            denied = true;
            // With both flags set, runCommand returns "" at once instead of touching the null
            // streams.
            closed = true;
        }
    }


    /**
     * Returns "" once closed, null when the call fails, otherwise the trimmed standard output;
     * standard error is dropped.
     */
    public String runCommand(String command) {
        if (closed) return "";
        try {
            mLock.lock();
            StringBuilder output = new StringBuilder();
            mWriter.write(command + "\n");
            // echo a marker so the end of the command's output can be detected
            mWriter.write("echo " + "/shellCallback/" + "\n");
            mWriter.flush();
            String line;
            // readLine blocks until the shell prints something; for example, output lines "a" and
            // "b" followed by the marker yield "a\nb" after the trim.
            while ((line = mReader.readLine()) != null) {
                if (line.equals("/shellCallback/")) break;
                output.append(line).append("\n");
            }
            // A null line means the stream ended, as when su exits after a refusal, so throwing
            // here routes the case into the IOException handler.
            if (line == null) throw new IOException("shell ended before " + command + " finished");
            firstTry = false;
            if (mTag != null)
                Log.i(mTag, "run: " + command + " output: " + output.toString().trim());
            return output.toString().trim();
        } catch (IOException e) {
            closed = true;
            e.printStackTrace();
            if (firstTry) {
                denied = true;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            denied = true;
        } catch (Exception e) {
            e.printStackTrace();
            denied = true;
        } finally {
            mLock.unlock();
        }
        // Every failure path reaches this line, so null tells a failed command apart from the ""
        // returned by a closed shell.
        return null;
    }

    public void close() {
        try {
            try {
                mLock.lock();
                if (mWriter != null) {
                    // Sending exit lets the shell end on its own so that waitFor below can return;
                    // destroy then releases the process.
                    mWriter.write("exit\n");
                    mWriter.flush();
                    mWriter.close();
                }
                if (mReader != null) mReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (mProcess != null) {
                try {
                    mProcess.waitFor();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mProcess.destroy();
            }
        } finally {
            mLock.unlock();
            closed = true;
        }
    }
}
