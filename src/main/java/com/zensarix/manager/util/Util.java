/*
 * Gathers static helpers used across the app, plus four path fields that other code reads
 * directly. rootPath and neuronPath are set when the class loads; apkPath is set only by
 * initBackupPath and busyboxPath only by initBusyBox, so those must run before anything reads
 * them. Writes and folder creation on the removable card go through the document tree stored under
 * key_treeuri, while other paths use java.io. Package details flow from the PackageManager through
 * toAppInfo into AppInfo. Backup metadata lives in Properties ini files, and Drive totals come
 * from a paged, recursive walk.
 */
package com.zensarix.manager.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;
import androidx.preference.PreferenceManager;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;
import com.zensarix.manager.R;
import com.zensarix.manager.abstraction.AppInfo;
import com.zensarix.manager.abstraction.ExtractInfo;
import com.zensarix.manager.abstraction.FileListInfo;
import com.zensarix.manager.activity.ApkInfoActivity;
import com.zensarix.manager.activity.ArchiveExplorerActivity;
import com.zensarix.manager.activity.ImageViewerActivity;
import com.zensarix.manager.activity.PathSelectActivity;
import com.zensarix.manager.activity.TextViewerActivity;
import com.zensarix.manager.dialog.BackupDialog;
import com.zensarix.manager.dialog.MusicDialog;
import com.zensarix.manager.dialog.ProgressDialog;
import com.zensarix.manager.util.compression.SevenZInputStream;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.utils.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

/**
 * Static helpers shared by the whole app: preferences, paths, files, the SD card through the
 * stored tree URI, icons, launchers, packages, app backups and system information.
 */
public final class Util {
    /** Shared-storage root, without a trailing separator. */
    public static String rootPath;
    /** Default app-backup folder, used while key_backuppath is empty. */
    public static String neuronPath;
    /** App-backup root, ending with a separator; set by initBackupPath. */
    public static String apkPath;
    /** The busybox binary the app installs; set by initBusyBox. */
    public static String busyboxPath;
    /** MIME type prefixes that count as documents. */
    public static String[] mimeTypes = {"text/", "application/pdf", "application/msword",
            "application/vnd.ms-", "application/vnd.openxmlformats-officedocument",
            "application/vnd.oasis.opendocument"};

    /**
     * The standard MIME type of .apk files. It is used to recognise APKs by extension and as the
     * type of install intents.
     */
    private static final String APK_MIME = "application/vnd.android.package-archive";
    /**
     * Serves as both the keystore password and the key entry's password in initTLScert; anything
     * that opens that keystore needs the same value.
     */
    private static final String KEYSTORE_PASSWORD = "neuronkey";

    static {
        // Runs once when the class loads, so both fields are ready before any method runs. The
        // default backup folder sits under the shared-storage root.
        rootPath = Environment.getExternalStorageDirectory().getPath();
        neuronPath = rootPath + "/Neuron/Backup";
    }

    // ---------------------------------------------------------------- preferences

    /**
     * All preferences live in the default store, shared with the settings screen.
     */
    private static SharedPreferences prefs(Context context) {
        // Every getter and setter below goes through this, so they all share one store.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Gives "" when the key is unset.
     */
    public static String getStringPreferences(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    public static void setStringPreferences(Context context, String key, String value) {
        // commit writes synchronously and waits until the value is stored, so a read straight
        // after sees it. The other setters behave the same way.
        prefs(context).edit().putString(key, value).commit();
    }

    /**
     * Gives null when the key was never set.
     */
    public static Boolean getBooleanPreferences(Context context, String key) {
        SharedPreferences p = prefs(context);
        // contains is checked first because getBoolean cannot tell an unset key from a stored
        // false. Callers can compare with Boolean.TRUE to treat unset as off.
        return p.contains(key) ? p.getBoolean(key, false) : null;
    }

    public static void setBooleanPreferences(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).commit();
    }

    /**
     * Gives -1 when the key is unset.
     */
    public static int getIntegerPreferences(Context context, String key) {
        // -1 doubles as "unset", so a stored -1 cannot be told apart from a missing key.
        return prefs(context).getInt(key, -1);
    }

    public static void setIntegerPreferences(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).commit();
    }

    // ---------------------------------------------------------------- storage

    /**
     * Root of the removable SD card, e.g. "/storage/1234-ABCD", or null when there is none.
     */
    public static String getSdPath() {
        // A null listing, such as an unreadable folder, gives null just like having no card.
        File[] volumes = storageDirectory().listFiles();
        if (volumes != null) {
            for (File volume : volumes) {
                try {
                    // Returns the first removable volume in listing order, so only one card is
                    // ever reported.
                    if (Environment.isExternalStorageRemovable(volume)) return volume.getPath();
                } catch (IllegalArgumentException ignored) {
                    // not a storage volume, e.g. /storage/self
                }
            }
        }
        return null;
    }

    /**
     * The folder that holds the storage volumes, "/storage" on a device.
     */
    private static File storageDirectory() {
        // Environment.getStorageDirectory exists only from API 30 (R); older versions fall back to
        // the fixed folder.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? Environment.getStorageDirectory() : new File("/storage");
    }

    public static boolean isSdPath(String path) {
        String sd = getSdPath();
        // Both sides get a trailing slash, so the card root itself matches but a sibling whose
        // name merely starts the same does not. With sd "/storage/AB", the paths "/storage/AB" and
        // "/storage/AB/x" match, but "/storage/ABC" does not.
        return sd != null && (path + "/").startsWith(sd + "/");
    }

    /**
     * File-system path of an external-storage tree URI, in the form getSdPath gives.
     */
    public static String getFullPathFromTreeUri(Uri treeUri, Context context) {
        // Tree document ids have the form volume:relative, and the limit of 2 keeps any later
        // colons in the relative part. For example, "primary:Download" gives rootPath plus
        // "/Download", and "1234-ABCD:" gives "/storage/1234-ABCD" because the relative part is
        // empty.
        String[] id = DocumentsContract.getTreeDocumentId(treeUri).split(":", 2);
        String path = id[0].equals("primary") ? rootPath : new File(storageDirectory(), id[0]).getPath();
        return id.length > 1 && !id[1].isEmpty() ? path + File.separator + id[1] : path;
    }

    // ---------------------------------------------------------------- names, types, sizes, dates

    /**
     * Extension without the dot, or "" when the name has none.
     */
    public static String getFileExtension(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        // Only the last dot counts, so "a.tar.gz" gives "gz". dot <= 0 also covers names that
        // start with a dot, so ".nomedia" has no extension.
        return dot <= 0 ? "" : name.substring(dot + 1);
    }

    public static String getFileExtension(File file) {
        return getFileExtension(file.getName());
    }

    /**
     * Name without its extension.
     */
    public static String getFileNmae(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        // Strips only the last extension: "a.tar.gz" gives "a.tar". A name with only a leading dot
        // is kept whole.
        return dot <= 0 ? name : name.substring(0, dot);
    }

    /**
     * MIME type from the extension; "application/octet-stream" when unknown.
     */
    public static String getFileMimeType(String path) {
        // The extension is looked up in lower case, so "IMG.JPG" resolves like "img.jpg". A name
        // without an extension looks up an empty string and gets the default.
        String mime = MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(getFileExtension(path).toLowerCase(Locale.ROOT));
        return mime != null ? mime : "application/octet-stream";
    }

    public static String getFileMimeType(File file) {
        return getFileMimeType(file.getName());
    }

    /**
     * Size in 1024-based units from KB up, with two decimals, e.g. 0 gives "0.00 KB".
     */
    public static String getFileSize(long size) {
        String[] units = {"KB", "MB", "GB", "TB"};
        // Starts in KB and divides by 1024 until the value is below 1024 or TB is reached. For
        // example, 1536000 bytes is 1500.0 KB, then 1.46 MB, giving "1.46 MB". Anything larger
        // stays in TB.
        double value = size / 1024.0;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.2f %s", value, units[unit]);
    }

    public static String getDate(long millis) {
        // Uses the device's time zone and default locale.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(millis));
    }

    /**
     * The current time as a sortable name that is safe for folders, e.g. "2024-05-01_13-45-10".
     */
    public static String getDate() {
        // Locale.US keeps ASCII digits, and the fixed-width year-first pattern makes names in this
        // form sort by string comparison in time order. getLatestDate compares folder names the
        // same way.
        return new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date());
    }

    /**
     * MB per second from bytes done and milliseconds spent (not 0).
     */
    public static float getMBps(long bytes, long millis) {
        // For example, 10485760 bytes in 2000 ms gives 10 MB over 2 s, which is 5.0.
        return (bytes / 1048576f) / (millis / 1000f);
    }

    /**
     * Time left as "hh:mm:ss", from bytes done, bytes still to go and milliseconds spent.
     */
    public static String getETA(long done, long remaining, long millis) {
        if (done <= 0) return "--:--:--";
        // The product is taken in double so that remaining times millis cannot overflow a long.
        // For example, 50 MB done and 150 MB left after 10000 ms gives 150 × 10000 / 50 / 1000 =
        // 30 s, shown as "00:00:30".
        long seconds = (long) ((double) remaining * millis / done / 1000);
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /**
     * name when it is free in dir, otherwise the first free "base (n).extension" from n = start.
     */
    public static String getValidateFileName(String name, String base, String extension, File dir, int start) {
        String candidate = name;
        String suffix = extension == null || extension.isEmpty() ? "" : "." + extension;
        // Tries name first, then numbered candidates upward from start. For example, with "a.txt"
        // taken in dir, base "a", extension "txt" and start 1, it tries "a (1).txt", then "a
        // (2).txt", and so on, returning the first that does not exist.
        for (int i = start; new File(dir, candidate).exists(); i++) {
            candidate = base + " (" + i + ")" + suffix;
        }
        return candidate;
    }

    public static String getValidateFileName(String name, String base, File dir, int start) {
        // With an empty extension the numbered candidates have no suffix at all, as in "base (1)".
        return getValidateFileName(name, base, "", dir, start);
    }

    // ---------------------------------------------------------------- directory walking

    public static int countFilesIn(File dir) {
        int count = 0;
        File[] files = dir.listFiles();
        if (files != null) {
            // Counts files only. Folders are descended into but not counted, and an unreadable
            // folder (a null listing) adds 0.
            for (File f : files) count += f.isDirectory() ? countFilesIn(f) : 1;
        }
        return count;
    }

    /**
     * Sub-folders at any depth, not counting dir itself.
     */
    public static int countFoldersIn(File dir) {
        int count = 0;
        File[] files = dir.listFiles();
        if (files != null) {
            // Each subfolder adds itself plus everything below it.
            for (File f : files) if (f.isDirectory()) count += 1 + countFoldersIn(f);
        }
        return count;
    }

    public static long getSizeFoldersIn(File dir) {
        long size = 0;
        File[] files = dir.listFiles();
        if (files != null) {
            // Sums the lengths of all files below dir; folder entries add nothing themselves.
            for (File f : files) size += f.isDirectory() ? getSizeFoldersIn(f) : f.length();
        }
        return size;
    }

    /**
     * Changes whenever anything below the folder is added, removed, renamed or modified.
     */
    public static int getFolderHash(File dir) {
        // Starts from the folder's own time, cut to an int, then folds in each child's name, time
        // and length in listing order. It recurses into subfolders, and int overflow simply wraps.
        int hash = (int) dir.lastModified();
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                hash = 31 * hash + f.getName().hashCode() + (int) f.lastModified() + (int) f.length()
                        + (f.isDirectory() ? getFolderHash(f) : 0);
            }
        }
        return hash;
    }

    /**
     * Sum of the character codes of text.
     */
    public static int getAsciiInText(String text) {
        int sum = 0;
        // For example, "ab" gives 97 + 98 = 195.
        for (int i = 0; i < text.length(); i++) sum += text.charAt(i);
        return sum;
    }

    /**
     * Files of a media category (3 images, 5 videos, 7 audio, 6 documents) on the internal
     * storage and the SD card; hidden ones only when hideOption is true.
     */
    public static ArrayList<FileListInfo> findMediaFiles(Context context, int storage, boolean hideOption) {
        // Any storage value other than 3, 5 or 7 falls through to the document prefixes in
        // mimeTypes.
        String[] prefixes = storage == 3 ? new String[]{"image/"} : storage == 5 ? new String[]{"video/"}
                : storage == 7 ? new String[]{"audio/"} : mimeTypes;
        ArrayList<FileListInfo> list = new ArrayList<>();
        findFiles(new File(rootPath), prefixes, hideOption, list);
        // The card is searched after internal storage, so its files come later in the list.
        if (getSdPath() != null) findFiles(new File(getSdPath()), prefixes, hideOption, list);
        return list;
    }

    /**
     * Every .apk file under root; hidden ones only when key_showhide is on.
     */
    public static ArrayList<FileListInfo> getApkList(Context context, String root) {
        ArrayList<FileListInfo> list = new ArrayList<>();
        // Boolean.TRUE.equals treats a key that was never set (null) as off.
        findFiles(new File(root), new String[]{APK_MIME},
                Boolean.TRUE.equals(getBooleanPreferences(context, "key_showhide")), list);
        return list;
    }

    private static void findFiles(File dir, String[] prefixes, boolean hidden, ArrayList<FileListInfo> list) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            // Skipping a hidden folder here also skips everything inside it.
            if (!hidden && f.getName().startsWith(".")) continue;
            if (f.isDirectory()) {
                findFiles(f, prefixes, hidden, list);
                continue;
            }
            String mime = getFileMimeType(f);
            for (String prefix : prefixes) {
                // The break adds the file only once even when several prefixes match its type.
                if (mime.startsWith(prefix)) {
                    FileListInfo info = new FileListInfo();
                    info.setName(f.getName());
                    info.setPath(f.getAbsolutePath());
                    // The icon is left null. The row gets only its name, path, a "size / date"
                    // subtitle, date and size.
                    info.setIcon(null);
                    info.setType(getFileSize(f.length()) + " / " + getDate(f.lastModified()));
                    info.setDate(f.lastModified());
                    info.setSize(f.length());
                    info.setDirectory(false);
                    list.add(info);
                    break;
                }
            }
        }
    }

    // ---------------------------------------------------------------- file content, archives

    /**
     * Whole text of a file with its line breaks, or null when it cannot be read.
     */
    public static String readText(File file) {
        try (InputStream in = new FileInputStream(file)) {
            // Reads the whole file into memory and decodes it as UTF-8.
            return new String(IOUtils.toByteArray(in), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Trimmed text of a (system) file, or null when it cannot be read.
     */
    public static String readText(String path) {
        String text = readText(new File(path));
        // Trimming drops surrounding whitespace such as a trailing newline.
        return text == null ? null : text.trim();
    }

    public static void saveFile(Context context, String filePath, String text) {
        // openOutput picks the tree URI for card paths. Any IOException is printed and swallowed,
        // so the caller gets no signal of failure.
        try (OutputStream out = openOutput(context, filePath)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * True when a file of that name is in parentDir.
     */
    public static boolean isExistFile(String filePath, String parentDir) {
        // Only the last name part of filePath counts; its own folder is ignored.
        return new File(parentDir, new File(filePath).getName()).exists();
    }

    /**
     * Moves the reader onto entry and returns it to read that entry, or null when it is absent.
     */
    public static InputStream findSevenEntry(SevenZInputStream in, SevenZArchiveEntry entry) throws IOException {
        SevenZArchiveEntry e;
        // Reads forward from the stream's current position and matches names exactly. Entries
        // already passed are not revisited, so finding an earlier entry needs a newly opened
        // stream.
        while ((e = in.getNextEntry()) != null) {
            if (e.getName().equals(entry.getName())) return in;
        }
        return null;
    }

    /**
     * Moves the reader onto entry and returns it to read that entry, or null when it is absent.
     */
    public static InputStream findTarEntry(TarArchiveInputStream in, TarArchiveEntry entry) throws IOException {
        TarArchiveEntry e;
        // Same forward-only, exact-name rule as findSevenEntry.
        while ((e = in.getNextTarEntry()) != null) {
            if (e.getName().equals(entry.getName())) return in;
        }
        return null;
    }

    // ---------------------------------------------------------------- SD card through the tree URI

    /**
     * Document of an SD-card path under the tree URI in key_treeuri (granted on the card's root).
     */
    public static DocumentFile getDocumentFromFilePath(Context context, String path) {
        // The path must lie on the card, because getSdPath must be non-null and a prefix of path.
        // The stored tree must be granted on the card root, whose document id ends in the colon.
        // For example, id "1234-ABCD:" and path "/storage/1234-ABCD/DCIM/a.jpg" give the document
        // id "1234-ABCD:DCIM/a.jpg".
        Uri tree = Uri.parse(getStringPreferences(context, "key_treeuri"));
        String relative = path.substring(getSdPath().length());
        if (relative.startsWith("/")) relative = relative.substring(1);
        String id = DocumentsContract.getTreeDocumentId(tree) + relative;
        // The URI is built without checking that the document exists; getOutputStreamFromDocument
        // checks exists() itself.
        return DocumentFile.fromTreeUri(context, DocumentsContract.buildDocumentUriUsingTree(tree, id));
    }

    /**
     * Stream that writes the SD-card file at targetFilePath, creating it with fileName's type.
     */
    public static FileOutputStream getOutputStreamFromDocument(Context context, String fileName, String targetFilePath)
            throws FileNotFoundException {
        DocumentFile file = getDocumentFromFilePath(context, targetFilePath);
        // A missing file is created in its parent folder, which must already exist. Its MIME type
        // comes from fileName's extension.
        if (!file.exists()) {
            File target = new File(targetFilePath);
            file = getDocumentFromFilePath(context, target.getParent())
                    .createFile(getFileMimeType(fileName), target.getName());
        }
        // Mode "wt" opens for writing and truncates, so an existing file is overwritten rather
        // than appended to. AutoCloseOutputStream closes the descriptor when the stream is closed.
        ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(file.getUri(), "wt");
        return new ParcelFileDescriptor.AutoCloseOutputStream(pfd);
    }

    private static FileOutputStream openOutput(Context context, String path) throws FileNotFoundException {
        // Card paths go through the tree URI; all other paths use a plain FileOutputStream, which
        // does not create missing parent folders.
        return isSdPath(path) ? getOutputStreamFromDocument(context, new File(path).getName(), path)
                : new FileOutputStream(path);
    }

    /**
     * Creates dir and its parents, on the SD card through the tree URI, and returns its path.
     */
    public static String ensureDestDir(Context context, File dir) {
        // The result of mkdirs is not checked; the path is returned either way.
        if (isSdPath(dir.getPath())) mkdirsFromtreeUri(context, dir.getPath());
        else dir.mkdirs();
        return dir.getPath();
    }

    public static void mkFileFromtreeUri(Context context, String mimeType, String path) {
        File file = new File(path);
        // The parent folder must already exist on the card.
        getDocumentFromFilePath(context, file.getParent()).createFile(mimeType, file.getName());
    }

    public static void mkdirFromtreeUri(Context context, String path) {
        File dir = new File(path);
        getDocumentFromFilePath(context, dir.getParent()).createDirectory(dir.getName());
    }

    public static void mkdirsFromtreeUri(Context context, String path) {
        File dir = new File(path);
        // Climbs until it reaches a folder that exists, checked through java.io, or the root. On
        // the way back it creates each missing level from the top down, so every parent exists
        // before its child is created.
        if (dir.exists() || dir.getParent() == null) return;
        mkdirsFromtreeUri(context, dir.getParent());
        mkdirFromtreeUri(context, path);
    }

    /**
     * Renames the file at path to newName (a name only).
     */
    public static void renameFromtreeUri(Context context, String path, String newName) {
        // newName replaces only the last path part; the file stays in its folder.
        getDocumentFromFilePath(context, path).renameTo(newName);
    }

    public static void rmFromtreeUri(Context context, String path) {
        getDocumentFromFilePath(context, path).delete();
    }

    // ---------------------------------------------------------------- icons, bitmaps

    private static boolean isArchive(String path) {
        String p = path.toLowerCase(Locale.ROOT);
        // Matches by suffix, ignoring case; the compound tar suffixes are covered as well.
        return p.endsWith(".zip") || p.endsWith(".tar") || p.endsWith(".7z") || p.endsWith(".tar.gz")
                || p.endsWith(".tar.bz2") || p.endsWith(".tar.xz");
    }

    /**
     * Type icon by extension; the generic document icon for null.
     */
    public static Drawable getCenterFile(Context context, File file) {
        int id = R.drawable.ic_document_button;
        if (file != null) {
            String mime = getFileMimeType(file);
            // The first match wins, in this order: image, video, audio, APK, archive. Anything
            // else keeps the document icon.
            if (mime.startsWith("image/")) id = R.drawable.ic_image_button;
            else if (mime.startsWith("video/")) id = R.drawable.ic_video_button;
            else if (mime.startsWith("audio/")) id = R.drawable.ic_music_button;
            else if (mime.equals(APK_MIME)) id = R.drawable.ic_app;
            else if (isArchive(file.getPath())) id = R.drawable.ic_archive_black_24dp;
        }
        return ContextCompat.getDrawable(context, id);
    }

    /**
     * Folder icon; the storage roots get their storage icons.
     */
    public static Drawable getCenterFolder(Context context, int storage, String path) {
        int id = R.drawable.ic_folder_black_24dp;
        // The paths are compared as exact strings, so a storage root given with a trailing slash
        // gets the plain folder icon.
        if (rootPath.equals(path)) id = R.drawable.ic_internal_storage_android_black_24dp;
        else if (path != null && path.equals(getSdPath())) id = R.drawable.ic_sd_storage_black_24dp;
        return ContextCompat.getDrawable(context, id);
    }

    public static Drawable getCenterDrawable(Context context, Bitmap bitmap) {
        return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
    }

    public static Drawable getCenterDrawable(Context context, Drawable drawable) {
        // Returns the drawable it was given, unchanged.
        return drawable;
    }

    /**
     * Preview for images, videos, audio covers and APKs, otherwise the type icon.
     */
    public static Drawable getFileIcon(Context context, File file) {
        String mime = getFileMimeType(file);
        // Any exception, such as an unreadable or unparsable file, ends in the type icon below. So
        // does a preview that comes back null.
        try {
            if (mime.startsWith("image/")) {
                Drawable d = getCompressedIcon(context, file);
                if (d != null) return d;
            } else if (mime.startsWith("video/")) {
                Bitmap b = ThumbnailUtils.createVideoThumbnail(file.getPath(), MediaStore.Images.Thumbnails.MINI_KIND);
                if (b != null) return new BitmapDrawable(context.getResources(), b);
            } else if (mime.startsWith("audio/")) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                byte[] art;
                try {
                    retriever.setDataSource(file.getPath());
                    art = retriever.getEmbeddedPicture();
                } finally {
                    // The release is in finally, so the retriever is freed even when setDataSource
                    // throws.
                    retriever.release();
                }
                if (art != null) {
                    return new BitmapDrawable(context.getResources(), BitmapFactory.decodeByteArray(art, 0, art.length));
                }
            } else if (mime.equals(APK_MIME)) {
                PackageManager pm = context.getPackageManager();
                PackageInfo pi = pm.getPackageArchiveInfo(file.getPath(), 0);
                if (pi != null) {
                    // Pointing both source paths at the file lets loadIcon read the icon from this
                    // APK file.
                    pi.applicationInfo.sourceDir = file.getPath();
                    pi.applicationInfo.publicSourceDir = file.getPath();
                    return pi.applicationInfo.loadIcon(pm);
                }
            }
        } catch (Exception e) {
            // unreadable or missing file: fall back to the type icon
        }
        return getCenterFile(context, file);
    }

    /**
     * The image file decoded at a reduced size (about 160 px), or null.
     */
    public static Drawable getCompressedIcon(Context context, File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // The bounds-only pass fills outWidth and outHeight without decoding any pixels.
        BitmapFactory.decodeFile(file.getPath(), options);
        options.inSampleSize = 1;
        // Doubles the sample size while both sides, halved once more, would still be at least 160
        // px. For example, 4000×3000 stops at 16, giving 250×187. An unreadable file leaves the
        // bounds at -1, so the loop is skipped, the decode gives null and the result is null.
        while (options.outWidth / (options.inSampleSize * 2) >= 160
                && options.outHeight / (options.inSampleSize * 2) >= 160) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return getCenterDrawable(context, BitmapFactory.decodeFile(file.getPath(), options));
    }

    public static Bitmap getBitmapFromDrawable(Drawable drawable) {
        // A BitmapDrawable that already holds a bitmap is returned as is, with no copy.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Other drawables are drawn onto a new ARGB canvas at their intrinsic size. A size of -1,
        // which a drawable reports when it has none, becomes 1 px so that createBitmap accepts it.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
                Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public static Drawable getDrawableFromBitmap(Context context, Bitmap bitmap) {
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Base64 of the bitmap as PNG.
     */
    public static String encodeToBase64(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        // NO_WRAP keeps the whole text on one line.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    public static Bitmap decodeBase64(String input) {
        // DEFAULT decoding accepts text with or without line breaks, so it reads what
        // encodeToBase64 writes.
        byte[] bytes = Base64.decode(input, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * The icon stored in a backup ini file, or null.
     */
    public static Bitmap getBitmapFromByteArray(String iniPath) {
        String icon = readIni(iniPath, "icon");
        // Null when the ini cannot be read or has no icon key.
        return icon == null ? null : decodeBase64(icon);
    }

    public static Drawable getPackageIcon(Context context, String pkgName) {
        try {
            // Null when no installed package has that name.
            return context.getPackageManager().getApplicationIcon(pkgName);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Black on light colours, white on dark ones.
     */
    public static int getTextColor(int color) {
        // Weighted brightness from 0 to 255. For example, red 255, green 200, blue 0 gives (76245
        // + 117400) / 1000 = 193, which is above 128, so the result is black.
        int luminance = (299 * Color.red(color) + 587 * Color.green(color) + 114 * Color.blue(color)) / 1000;
        return luminance > 128 ? Color.BLACK : Color.WHITE;
    }

    // ---------------------------------------------------------------- UI

    /**
     * Grid columns for a width in px and an item size in dp; at least 1. Fragments tearing down
     * after they were detached pass a null context.
     */
    public static int calculateSpanCount(Context context, int width, int itemDp) {
        // For example, a width of 1080 px with 120 dp items at density 3 means 360 px per item,
        // giving 3 columns. Narrower widths still get 1.
        return context == null ? 1 : Math.max(1, width / convertToPx(context, itemDp));
    }

    public static int convertToPx(Context context, int dp) {
        // Rounds to the nearest pixel.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    // ---------------------------------------------------------------- intents

    /**
     * Starts intent, as a new task when context is not an Activity.
     */
    private static void start(Context context, Intent intent) {
        // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK, and every
        // start helper below relies on this.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * APKs and archives open in the app's own screens, text, images and audio in its viewers,
     * anything else in another app.
     */
    public static void openFileFromMime(Context context, File file) {
        String path = file.getPath();
        String mime = getFileMimeType(file);
        String ext = getFileExtension(file).toLowerCase(Locale.ROOT);
        Intent intent;
        // The checks run in order and the first match decides; APKs go to the app's own info
        // screen.
        if (mime.equals(APK_MIME)) {
            intent = new Intent(context, ApkInfoActivity.class).putExtra("apkPath", path);
        } else if (isArchive(path)) {
            intent = new Intent(context, ArchiveExplorerActivity.class).putExtra("archivePath", path);
        } else if (mime.startsWith("text/") || ext.equals("log") || ext.equals("ini") || ext.equals("prop")) {
            intent = new Intent(context, TextViewerActivity.class).putExtra("filePath", path);
        } else if (mime.startsWith("image/")) {
            // Images and audio get a FileProvider content URI, not a file path.
            intent = new Intent(context, ImageViewerActivity.class).setData(getUri(context, path));
        } else if (mime.startsWith("audio/")) {
            intent = new Intent(context, MusicDialog.class).setData(getUri(context, path));
        } else {
            // Another app can read the file only through the read grant on the content URI.
            intent = new Intent(Intent.ACTION_VIEW).setDataAndType(getUri(context, path), mime)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        try {
            start(context, intent);
        } catch (ActivityNotFoundException e) {
            // Reached when no activity accepts the intent.
            showToast(context, context.getString(R.string.notsupportedfile));
        }
    }

    /**
     * content:// URI of the app's FileProvider for path.
     */
    public static Uri getUri(Context context, String path) {
        // The authority must match the FileProvider the app declares, and path must fall under one
        // of its configured roots, or getUriForFile throws IllegalArgumentException.
        return FileProvider.getUriForFile(context, "com.zensarix.manager.provider", new File(path));
    }

    public static void shareFile(Context context, String path) {
        shareFile(context, getUri(context, path));
    }

    public static void shareFile(Context context, Uri uri) {
        String type = context.getContentResolver().getType(uri);
        Intent intent = new Intent(Intent.ACTION_SEND).setType(type != null ? type : "*/*")
                .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The chooser lets the user pick the target app each time.
        start(context, Intent.createChooser(intent, null));
    }

    public static void shareMultipleFile(Context context, ArrayList<String> paths) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (String path : paths) uris.add(getUri(context, path));
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        start(context, Intent.createChooser(intent, null));
    }

    public static void startBackupDialog(Context context, String title, String pkgName, String backupPath) {
        start(context, new Intent(context, BackupDialog.class).putExtra("title", title)
                .putExtra("pkgName", pkgName).putExtra("backupPath", backupPath));
    }

    public static void startPathSelectActivity(Context context, ArrayList<ExtractInfo> extractList) {
        start(context, new Intent(context, PathSelectActivity.class)
                .putExtra("action", PathSelectActivity.EXTRACT_APP)
                .putParcelableArrayListExtra("extractList", extractList));
    }

    public static void startExtractApp(Context context, ArrayList<ExtractInfo> extractList, String targetPath) {
        // Action 7 is the code this helper sends for extraction, and ProgressDialog must handle
        // the same number.
        start(context, new Intent(context, ProgressDialog.class).putExtra("action", 7)
                .putParcelableArrayListExtra("extractList", extractList).putExtra("targetPath", targetPath));
    }

    public static void startProgressDialog(Context context, int titleId, int action, ArrayList<String> paths) {
        start(context, new Intent(context, ProgressDialog.class).putExtra("titleId", titleId)
                .putExtra("action", action).putStringArrayListExtra("multiSelected", paths));
    }

    /**
     * Sets the packages to nextState through ProgressDialog (EtcService: true enables, false disables).
     */
    public static void startServiceDisalber(Context context, ArrayList<String> pkgNames, boolean nextState) {
        // Action 4 together with nextState makes up the request that ProgressDialog receives for
        // enabling or disabling.
        start(context, new Intent(context, ProgressDialog.class).putExtra("action", 4)
                .putStringArrayListExtra("multiSelected", pkgNames).putExtra("nextState", nextState));
    }

    // ---------------------------------------------------------------- packages

    /**
     * withSize fills the size (the base APK's length).
     */
    private static AppInfo toAppInfo(Context context, PackageInfo pi, boolean withSize) {
        PackageManager pm = context.getPackageManager();
        ApplicationInfo ai = pi.applicationInfo;
        AppInfo info = new AppInfo();
        info.setAppName(ai.loadLabel(pm).toString());
        info.setPackageName(pi.packageName);
        // Picks the localized system or user label from FLAG_SYSTEM.
        info.setPackageType(context.getString((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0
                ? R.string.systempkg : R.string.userpkg));
        info.setVersion(pi.versionName);
        info.setVersionCode(String.valueOf(pi.versionCode));
        // ApplicationInfo.minSdkVersion exists only from API 24, so older versions leave it null.
        info.setMinSdk(Build.VERSION.SDK_INT >= 24 ? String.valueOf(ai.minSdkVersion) : null);
        info.setTargetSdk(String.valueOf(ai.targetSdkVersion));
        String installer = null;
        try {
            // Throws IllegalArgumentException for a package that is not installed, such as an APK
            // file, which then gets the marker text.
            installer = pm.getInstallerPackageName(pi.packageName);
        } catch (IllegalArgumentException e) {
            // not installed (an APK file)
        }
        info.setInstaller(installer != null ? installer : "Unable to Verify");
        StringBuilder features = new StringBuilder();
        if (pi.reqFeatures != null) {
            // Features with a null name are skipped, and each kept name ends with a newline.
            for (FeatureInfo f : pi.reqFeatures) if (f.name != null) features.append(f.name).append('\n');
        }
        // The trim removes the last newline and gives an empty string when there are no features.
        info.setFeatures(features.toString().trim());
        // One permission per line, or an empty string when there are none.
        info.setPermissions(pi.requestedPermissions == null ? "" : TextUtils.join("\n", pi.requestedPermissions));
        info.setInstallPath(ai.sourceDir);
        info.setDataPath(ai.dataDir);
        info.setStatus(context.getString(ai.enabled ? R.string.enabled : R.string.disabled));
        // Only the base APK's length is counted.
        if (withSize) info.setSize(new File(ai.sourceDir).length());
        info.setFirstInstalled(pi.firstInstallTime);
        info.setLastUpdated(pi.lastUpdateTime);
        info.setDrawableIcon(ai.loadIcon(pm));
        return info;
    }

    /**
     * The installed package, or null when it is not installed; getData also fills the size.
     */
    public static AppInfo getPackage(Context context, String pkgName, boolean getData) {
        try {
            // GET_PERMISSIONS fills requestedPermissions and GET_CONFIGURATIONS fills reqFeatures,
            // which toAppInfo both reads.
            PackageInfo pi = context.getPackageManager().getPackageInfo(pkgName,
                    PackageManager.GET_PERMISSIONS | PackageManager.GET_CONFIGURATIONS);
            return toAppInfo(context, pi, getData);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Every installed package except this app, which isChanged counts as the "+1".
     */
    public static ArrayList<AppInfo> getPackageList(Context context) {
        ArrayList<AppInfo> list = new ArrayList<>();
        for (PackageInfo pi : context.getPackageManager().getInstalledPackages(0)) {
            // This app is left out, so the installed count is always the list size plus one.
            if (pi.packageName.equals(context.getPackageName())) continue;
            // Looks the package up again with flags and size. A package removed since the listing
            // gives null and is skipped.
            AppInfo info = getPackage(context, pi.packageName, true);
            if (info != null) list.add(info);
        }
        return list;
    }

    /**
     * The APK file's details, or null when it cannot be parsed.
     */
    public static AppInfo getApk(Context context, String apkPath) {
        PackageInfo pi = context.getPackageManager().getPackageArchiveInfo(apkPath,
                PackageManager.GET_PERMISSIONS | PackageManager.GET_CONFIGURATIONS);
        if (pi == null) return null;
        // Pointing the source paths at the file makes the label, icon and size come from this APK.
        pi.applicationInfo.sourceDir = apkPath;
        pi.applicationInfo.publicSourceDir = apkPath;
        return toAppInfo(context, pi, true);
    }

    public static boolean isExistApp(Context context, String pkgName) {
        try {
            context.getPackageManager().getPackageInfo(pkgName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * True when the number of installed packages is no longer count (the list size plus this app).
     */
    public static boolean isChanged(Context context, int count) {
        // Compares the full installed count, this app included. For example, a list of 120 rows
        // means passing 121.
        return context.getPackageManager().getInstalledPackages(0).size() != count;
    }

    public static void installPackage(Context context, String apkPath) {
        start(context, new Intent(Intent.ACTION_VIEW).setDataAndType(getUri(context, apkPath), APK_MIME)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
    }

    public static void installPackageMultiple(Context context, ArrayList<String> apkPaths) {
        // Starts one install intent per APK, in list order.
        for (String path : apkPaths) installPackage(context, path);
    }

    public static void unInstallPacakage(Context context, String pkgName) {
        // The package name goes into a "package:" URI, which the uninstall intent needs.
        start(context, new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + pkgName)));
    }

    public static void uninstallPackageMultiple(Context context, ArrayList<String> pkgNames) {
        for (String pkgName : pkgNames) unInstallPacakage(context, pkgName);
    }

    // ---------------------------------------------------------------- app backup ini files

    /**
     * Sets apkPath from key_backuppath (neuronPath when empty) and creates the folder.
     */
    public static void initBackupPath(Context context) {
        String path = getStringPreferences(context, "key_backuppath");
        // For example, an empty preference makes apkPath rootPath plus "/Neuron/Backup/".
        if (path.isEmpty()) path = neuronPath;
        // The trailing separator lets callers append names directly, as initBackupIni does.
        apkPath = path.endsWith(File.separator) ? path : path + File.separator;
        // Creates the folder, through the tree URI when it is on the card.
        ensureDestDir(context, new File(path));
    }

    private static String readIni(String iniPath, String key) {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(iniPath)) {
            // Any read failure gives null, the same result as a missing key.
            properties.load(in);
        } catch (IOException e) {
            return null;
        }
        return properties.getProperty(key);
    }

    /**
     * Writes apkPath/pkgName/pkgName.ini with the app name, package name, icon and backup date.
     */
    public static void initBackupIni(Context context, String appName, String pkgName, String icon, String date) {
        Properties properties = new Properties();
        // setProperty rejects null values, so all four arguments must be non-null.
        properties.setProperty("appName", appName);
        properties.setProperty("pkgName", pkgName);
        properties.setProperty("icon", icon);
        properties.setProperty("date", date);
        // Needs initBackupPath to have set apkPath and the pkgName folder to exist. Errors are
        // printed, not thrown.
        try (OutputStream out = openOutput(context, apkPath + pkgName + File.separator + pkgName + ".ini")) {
            properties.store(out, null);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Path of the first .ini file in dir, or null.
     */
    public static String findIniFile(String dir) {
        File[] files = new File(dir).listFiles();
        if (files != null) {
            // Returns the first name containing ".ini", in listing order.
            for (File f : files) if (f.getName().contains(".ini")) return f.getPath();
        }
        return null;
    }

    public static String getAppNameFromIni(String iniPath) {
        return readIni(iniPath, "appName");
    }

    public static String getPkgNameFromIni(String iniPath) {
        return readIni(iniPath, "pkgName");
    }

    /**
     * Newest backup folder beside the ini (names sort by date); the ini's date when there is none.
     */
    public static String getLatestDate(String iniPath) {
        String latest = null;
        // Looks in the folder that holds the ini.
        File[] files = new File(iniPath).getParentFile().listFiles();
        if (files != null) {
            for (File f : files) {
                // Compares names as strings; names in getDate()'s form sort in time order. The ini
                // itself is a file, so it is skipped.
                if (f.isDirectory() && (latest == null || f.getName().compareTo(latest) > 0)) latest = f.getName();
            }
        }
        // Falls back to the date stored in the ini when there is no backup folder.
        return latest != null ? latest : readIni(iniPath, "date");
    }

    /**
     * Records in files/install.ini a new APK name for the system-app folder dirName, one that
     * differs from the APK already there.
     */
    public static void initInstallIni(Context context, String dirName) {
        File ini = new File(context.getFilesDir(), "install.ini");
        Properties properties = new Properties();
        try {
            // Loads the existing file first, so other folders' entries are kept when it is
            // rewritten.
            if (ini.exists()) {
                try (InputStream in = new FileInputStream(ini)) {
                    properties.load(in);
                }
            }
            // Adding the current milliseconds makes the name differ from any earlier one. For
            // example, dirName "Foo" becomes "Foo_" followed by the millis and ".apk".
            properties.setProperty(dirName, dirName + "_" + System.currentTimeMillis() + ".apk");
            try (OutputStream out = new FileOutputStream(ini)) {
                properties.store(out, null);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The APK name initInstallIni recorded for dirName.
     */
    public static String getAppNameFromIni(Context context, String dirName) {
        // Null when nothing was recorded for dirName or the file is missing.
        return readIni(new File(context.getFilesDir(), "install.ini").getPath(), dirName);
    }

    // ---------------------------------------------------------------- root, system information

    private static boolean inPath(String command) {
        String path = System.getenv("PATH");
        if (path != null) {
            // Checks that a file of that name exists in any PATH folder; it is not run.
            for (String dir : path.split(":")) if (new File(dir, command).exists()) return true;
        }
        return false;
    }

    public static boolean devicesRooted() {
        return inPath("su");
    }

    public static boolean busyboxInstalled() {
        return inPath("busybox");
    }

    /**
     * Copies busybox (the "busybox" asset, else the host's /bin/busybox) into the files dir once
     * and sets busyboxPath to it.
     */
    public static void initBusyBox(Context context) {
        File bin = new File(context.getFilesDir(), "busybox");
        busyboxPath = bin.getPath();
        // length() is 0 for a missing file as well as an empty one, so the copy happens only until
        // a non-empty binary is in place.
        if (bin.length() == 0) {
            InputStream in = null;
            try {
                // Uses the bundled asset first and falls back to the host binary only when the
                // asset cannot be opened.
                try {
                    in = context.getAssets().open("busybox");
                } catch (IOException e) {
                    in = new FileInputStream("/bin/busybox");
                }
                try (OutputStream out = new FileOutputStream(bin)) {
                    IOUtils.copy(in, out);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Closes the input, whichever source it came from.
                IOUtils.closeQuietly(in);
            }
        }
        // Runs on every call, making the file executable for all users, not just the owner.
        bin.setExecutable(true, false);
    }

    /**
     * Path of the FTPS keystore (default type, password "neuronkey") in the files dir, made once
     * with a new RSA key and a self-signed certificate.
     */
    public static String initTLScert(Context context) {
        File keystore = new File(context.getFilesDir(), "ftps.keystore");
        // Made only once; later calls return the existing path.
        if (!keystore.exists()) {
            char[] password = KEYSTORE_PASSWORD.toCharArray();
            try (OutputStream out = new FileOutputStream(keystore)) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                // Generates a 2048-bit RSA key pair.
                generator.initialize(2048);
                KeyPair pair = generator.generateKeyPair();
                KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
                // Loading with a null stream creates an empty keystore to fill.
                store.load(null, password);
                // The entry's chain holds only the self-signed certificate, and the key uses the
                // same password as the store.
                store.setKeyEntry("ftp", pair.getPrivate(), password, new Certificate[]{selfSigned(pair)});
                store.store(out, password);
            } catch (Exception e) {
                e.printStackTrace();
                // Deleting the partial file makes the next call try again instead of finding a
                // file that exists.
                keystore.delete();
            }
        }
        return keystore.getPath();
    }

    /**
     * X.509 v3 certificate for CN=FTP, valid for ten years, signed with SHA256withRSA by its own
     * key, encoded by hand in DER.
     */
    private static Certificate selfSigned(KeyPair pair) throws Exception {
        // The signature algorithm identifier appears both inside the signed part and after it; the
        // X.509 format requires the two to match.
        byte[] algorithm = der(0x30, new byte[]{6, 9, 0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 1, 1, 0x0B, 5, 0});
        // A SEQUENCE of a SET holding a SEQUENCE of the attribute type and the UTF8String "FTP".
        // It is used as both issuer and subject, which makes the certificate self-signed.
        byte[] name = der(0x30, der(0x31, der(0x30, new byte[]{6, 3, 0x55, 4, 3}, der(0x0C, "FTP".getBytes(StandardCharsets.US_ASCII)))));
        // UTCTime format, with a two-digit year and a Z suffix, formatted in UTC.
        SimpleDateFormat utc = new SimpleDateFormat("yyMMddHHmmss'Z'", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        long now = System.currentTimeMillis();
        // Valid from now until 3650 days later.
        byte[] validity = der(0x30, der(0x17, utc.format(new Date(now)).getBytes(StandardCharsets.US_ASCII)),
                der(0x17, utc.format(new Date(now + 3650L * 24 * 3600 * 1000)).getBytes(StandardCharsets.US_ASCII)));
        // The signed part in X.509 order: the explicit [0] version holding 2 (which marks v3), the
        // serial made from the current millis, the algorithm, issuer, validity, subject, and then
        // the public key's own SubjectPublicKeyInfo encoding.
        byte[] tbs = der(0x30, der(0xA0, der(2, new byte[]{2})), der(2, BigInteger.valueOf(now).toByteArray()),
                algorithm, name, validity, name, pair.getPublic().getEncoded());
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(pair.getPrivate());
        signature.update(tbs);
        // The signature goes in a BIT STRING, whose leading 0 byte says no bits are unused.
        byte[] certificate = der(0x30, tbs, algorithm, der(3, new byte[]{0}, signature.sign()));
        // Parsing the bytes through CertificateFactory checks the hand-built encoding; a malformed
        // one throws and initTLScert deletes the file.
        return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(certificate));
    }

    /**
     * One DER element: tag, length, then the parts.
     */
    private static byte[] der(int tag, byte[]... parts) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The body is collected first so its total length is known before the header is written.
        for (byte[] part : parts) body.write(part, 0, part.length);
        int length = body.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        // Lengths below 128 take one byte; 128 to 255 take 0x81 and one byte; from 256 they take
        // 0x82 and two bytes. write(int) keeps only the low 8 bits. For example, 300 becomes 82 01
        // 2C, 200 becomes 81 C8 and 50 becomes 32.
        if (length >= 256) {
            out.write(0x82);
            out.write(length >> 8);
        } else if (length >= 128) {
            out.write(0x81);
        }
        out.write(length);
        out.write(body.toByteArray(), 0, length);
        return out.toByteArray();
    }

    /**
     * A system property, or null when it is missing or empty.
     */
    public static String BuildParser(String key) {
        try {
            // Calls the hidden SystemProperties.get through reflection; any failure gives null.
            String value = (String) Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class).invoke(null, key);
            return value == null || value.isEmpty() ? null : value;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Design capacity in mAh from the hidden PowerProfile, or 0 when it is not available.
     */
    public static double getBatteryCapacity(Context context) {
        try {
            // Builds the hidden PowerProfile through reflection; any failure, including a missing
            // class or method, gives 0.
            Object profile = Class.forName("com.android.internal.os.PowerProfile")
                    .getConstructor(Context.class).newInstance(context);
            return (Double) profile.getClass().getMethod("getBatteryCapacity").invoke(profile);
        } catch (Exception e) {
            return 0;
        }
    }

    private static DisplayMetrics realMetrics(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        // Real metrics cover the whole display, including the areas the system bars use.
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        return metrics;
    }

    /**
     * Diagonal in inches, e.g. "6.1 inch".
     */
    public static String getDisplaySize(Activity activity) {
        DisplayMetrics m = realMetrics(activity);
        // Pixels divided by dpi give inches per side, and hypot gives the diagonal. For example,
        // 1080×2280 at 400 dpi gives 2.7 and 5.7 inches, shown as "6.3 inch".
        return String.format(Locale.US, "%.1f inch", Math.hypot(m.widthPixels / m.xdpi, m.heightPixels / m.ydpi));
    }

    /**
     * e.g. "1080 x 2280".
     */
    public static String getDisplayResolution(Activity activity) {
        DisplayMetrics m = realMetrics(activity);
        // Raw pixel counts in the current orientation.
        return m.widthPixels + " x " + m.heightPixels;
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        // False when there is no active network.
        return network != null && network.isConnected();
    }

    // ---------------------------------------------------------------- Google Drive

    /**
     * {bytes, files, folders} under a Drive folder, at any depth; what was counted before an
     * error.
     */
    private static long[] driveTotals(Context context, String folderId) {
        long[] totals = new long[3];
        try {
            // Builds the Drive service on every call. A failure keeps whatever was counted up to
            // that point.
            driveWalk(DriveServiceHelper.getDriveService(context).files(), folderId, totals);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return totals;
    }

    private static void driveWalk(Drive.Files files, String folderId, long[] totals) throws IOException {
        String pageToken = null;
        do {
            // Lists the folder's direct children that are not in the trash, up to 1000 per page.
            // Only the id, size, type and next-page token are requested.
            FileList result = files.list()
                    .setQ(String.format("'%s' in parents and trashed=false", folderId))
                    .setSpaces("drive")
                    .setPageSize(1000)
                    .setPageToken(pageToken)
                    .setFields("nextPageToken, files(id, size, mimeType)")
                    .execute();
            for (com.google.api.services.drive.model.File f : result.getFiles()) {
                // Folders are counted and then walked recursively, so the totals cover every
                // depth.
                if ("application/vnd.google-apps.folder".equals(f.getMimeType())) {
                    totals[2]++;
                    driveWalk(files, f.getId(), totals);
                } else {
                    totals[1]++;
                    // Files with no stored size add nothing to the byte total.
                    if (f.getSize() != null) totals[0] += f.getSize();
                }
            }
            // Keeps paging until Drive returns no next-page token.
            pageToken = result.getNextPageToken();
        } while (pageToken != null);
    }

    public static long getFileSizeinGdrive(Context context, String folderId) {
        // Each of the three getters runs its own full walk.
        return driveTotals(context, folderId)[0];
    }

    public static int getFileCountinGdrive(Context context, String folderId) {
        return (int) driveTotals(context, folderId)[1];
    }

    public static int getFolderCountinGdrive(Context context, String folderId) {
        return (int) driveTotals(context, folderId)[2];
    }
}
