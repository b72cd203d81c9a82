/*
 * Offers static shell helpers that all run on one shared root shell, building command lines for
 * busybox file tools, pm, mount, chcon and stat. Paths, permissions, owners and package names go
 * through quote so each reaches the shell as one word. getSU creates the shared RootHelper lazily
 * and replaces it whenever it is closed or denied, so a failed shell is retried on the next call.
 * Most helpers discard the output; the getters return runCommand's trimmed text, or null on
 * failure.
 */
package com.zensarix.manager.util.root;

import android.util.Log;

import com.zensarix.manager.util.Util;

public class RootUtil {
    private static RootHelper sInstance;

    /**
     * Reports root as granted unless the shell was marked denied; a refused su ends the first
     * command while firstTry is still true, and that sets denied.
     */
    public static boolean rootAccess() {
        RootHelper root = getSU();
        root.runCommand(String.format("chmod 755 %s", Util.busyboxPath));
        root.runCommand("echo /testRoot/");
        return !root.denied;
    }


    public static void mount(boolean rw, String partition) {
        mount(rw, partition, getSU());
    }

    public static void chmod(String filename, String perm) {
        chmod(filename, perm, getSU());
    }

    public static void mkdirs(String path) {
        getSU().runCommand(Util.busyboxPath + " mkdir " + quote(path));
    }

    public static void rm(String filename) {
        getSU().runCommand(Util.busyboxPath + " rm -rf " + quote(filename));
        Log.e("Asdfasfd", Util.busyboxPath + " rm -rf '" + filename + "'");
    }

    public static void mv(String source, String dest) {
        getSU().runCommand(Util.busyboxPath + " mv -f " + quote(source) + " " + quote(dest));
    }

    public static void clearData(String packageName) {
        getSU().runCommand("pm clear " + quote(packageName));
    }

    public static void pkgDisable(String packageName) {
        getSU().runCommand("pm disable " + quote(packageName));
    }

    public static void pkgEnable(String packageName) {
        getSU().runCommand("pm enable " + quote(packageName));
    }

    public static void cp(String source, String dest) {
        getSU().runCommand(Util.busyboxPath + " cp -af " + quote(source) + " " + quote(dest));
    }

    /**
     * Callers that hold their own RootHelper can run chmod on it instead of on the shared shell.
     */
    public static void chmod(String filename, String perm, RootHelper root) {
        root.runCommand(Util.busyboxPath + " chmod " + quote(perm) + " " + quote(filename));
    }

    public static void tarCompress(String outputFile, String dir) {
        // Builds, for example, tar -cpf 'out.tar' .'/data', which the shell joins into the single
        // word ./data.
        getSU().runCommand(Util.busyboxPath + " tar -cpf " + quote(outputFile) + " ." + quote(dir));
    }

    public static void tarCompress(String outputFile, String dir, String exclude) {
        getSU().runCommand(Util.busyboxPath + " tar -cpf " + quote(outputFile) + " ." + quote(dir)
                + " --exclude " + quote(exclude));
    }

    public static String getSelinux(String file) {
        // ls -d lists the entry itself rather than its contents, -Z adds the SELinux context, and
        // awk keeps only the first field.
        return getSU().runCommand("ls -dZ " + quote(file) + " | awk '{print $1}'");
    }

    public static void chcon(String file, String seLinux) {
        getSU().runCommand("chcon -R " + quote(seLinux) + " " + quote(file));
    }

    public static void tarDecompress(String file, String destination) {
        getSU().runCommand(Util.busyboxPath + " tar -pxf " + quote(file) + " -C " + quote(destination));
    }

    public static void chown(String user, String group, String file) {
        getSU().runCommand(Util.busyboxPath + " chown " + quote(user + ":" + group) + " " + quote(file));
    }

    public static void chownAll(String user, String group, String file) {
        getSU().runCommand(Util.busyboxPath + " chown -R " + quote(user + ":" + group) + " " + quote(file));
    }

    public static void mount(boolean rw, String path, RootHelper su) {
        String p = quote(path);
        // Three remount syntaxes are sent in turn and none of their outputs are checked, so
        // whichever one the device's mount accepts can apply.
        su.runCommand(String.format("mount -o remount,%s %s %s", rw ? "rw" : "ro", p, p));
        su.runCommand(String.format("mount -o remount,%s %s", rw ? "rw" : "ro", p));
        su.runCommand(String.format("mount -o %s,remount %s", !rw ? "ro" : "rw", p));
    }

    private static String quote(String s) {
        // Wraps the text in single quotes and turns each ' into '\'' (close the quote, escaped
        // quote, reopen), so it's becomes 'it'\''s'.
        return "'" + String.valueOf(s).replace("'", "'\\''") + "'";
    }

    public static String runCommand(String command) {
        return getSU().runCommand(command);
    }

    public static String getChown(String path) {
        // %u prints the numeric owner id, giving a result such as "1000", or null if the command
        // failed.
        return getSU().runCommand("stat -c %u " + quote(path));
    }

    public static String getGropChown(String path) {
        // %g prints the numeric group id in the same way.
        return getSU().runCommand("stat -c %g " + quote(path));
    }

    public static RootHelper getSU() {
        // A shell that is denied but not yet closed is closed first, so its process ends before
        // the replacement starts.
        if (sInstance == null || sInstance.closed || sInstance.denied) {
            if (sInstance != null && !sInstance.closed) sInstance.close();
            sInstance = new RootHelper();
        }
        return sInstance;
    }
}
