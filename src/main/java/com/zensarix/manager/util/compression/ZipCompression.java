/*
 * Lists, extracts and builds ZIP archives, reporting progress to an optional ProgressListener and,
 * in background mode, to a notification. getInnerList and unzip match archive entries against a
 * list of selected entry paths. unzip first counts the matches and sums their sizes, then copies
 * each match into the destination folder, resolving name clashes by the mode given to setMode.
 * getFileList adds one level of entries as children of a tree node. The public zip totals its
 * inputs and hands off to the recursive zip overload, which writes files and empty folders as
 * entries. Both directions share the counters, the progress fields and the volatile running flag,
 * so setRunning(false) from another thread stops either copy loop.
 */
package com.zensarix.manager.util.compression;

import android.content.Context;

import com.zensarix.manager.R;
import com.zensarix.manager.abstraction.FileListInfo;
import com.zensarix.manager.dialog.ChooseDialog;
import com.zensarix.manager.listener.ProgressListener;
import com.zensarix.manager.util.TreeNode;
import com.zensarix.manager.util.Util;
import com.zensarix.manager.util.notification.NotificationUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

public class ZipCompression {

    /**
     * Set to the zip source by the public zip and shown as the progress path for every file
     * written.
     */
    private String folderPath;
    private ProgressListener mCallback;
    /**
     * Deflate level passed to ZipArchiveOutputStream; 8 unless setLevel changes it before zip
     * starts.
     */
    private int COMPRESSION_LEVEL = 8;
    /**
     * Holds the stream for the entry unzip is currently writing; it is replaced for each file.
     */
    private FileOutputStream fileOutputStream;
    /**
     * Volatile so that a stop from another thread is seen by the copy loops; isBackGround switches
     * notification updates on.
     */
    private volatile boolean isRunning = true, isBackGround = false;
    /**
     * progressName and progressPath keep the last file reported, so initNotification can rebuild
     * the notification.
     */
    private String progressName;
    private String progressPath;
    /**
     * A ChooseDialog mode for targets that already exist; -1, the unset value, renames just as
     * RENAME_MODE does.
     */
    private int mode = -1;
    /**
     * totalCount and totalSize are filled before copying starts. progressCount counts finished
     * files, and totalSize shrinks by every copied chunk, so during a run it holds the bytes still
     * left.
     */
    private int totalCount = 0;
    private int progressCount = 0;
    private long totalSize = 0;

    /**
     * Returns each matching entry name relative to the parent of its selected path. Selecting
     * "a/b" with entries "a/b/" and "a/b/c.txt" gives "b" and "b/c.txt"; selecting the root file
     * "x.txt" gives "x.txt".
     */
    public ArrayList<String> getInnerList(String path, ArrayList<String> pathList) throws IOException {
        ZipFile zFile = new ZipFile(path);
        Enumeration e = zFile.entries();
        ArrayList<String> getList = new ArrayList<>();
        ArrayList<String> pList = new ArrayList<>();
        // Works on a copy, so removing matched selections leaves the caller's list intact.
        pList.addAll(pathList);
        while (e.hasMoreElements()) {
            ZipEntry ze = (ZipEntry) e.nextElement();
            String name = ze.getName();
            // Strips a leading and a trailing slash, so the folder entry "a/b/" compares as "a/b".
            if (name.charAt(0) == '/')
                name = name.substring(1);
            if (name.charAt(name.length() - 1) == '/')
                name = name.substring(0, name.length() - 1);
            // Only file selections are removed when matched, so a selection that includes any
            // folder keeps scanning to the last entry.
            if (pList.isEmpty()) {
                break;
            }
            for (int i = 0; i < pList.size(); i++) {
                if (name.equals(pList.get(i)) && !ze.isDirectory()) {
                    if (pList.get(i).contains("/")) {
                        name = name.substring(pList.get(i).lastIndexOf("/") + 1);
                    }
                    getList.add(name);
                    pList.remove(i);
                    break;
                } else if (name.equals(pList.get(i)) || name.startsWith(pList.get(i) + "/")) {
                    if (pList.get(i).contains("/")) {
                        name = name.substring(pList.get(i).lastIndexOf("/") + 1);
                    }
                    getList.add(name);
                    break;
                }
            }
        }
        zFile.close();

        return getList;

    }

    /**
     * Extracts in two passes over the same archive: the first counts matching entries and sums
     * their sizes, the second copies them. Each match lands under destFolder with its selection's
     * parent removed, so selecting "a/b" puts "a/b/c.txt" at destFolder/b/c.txt. The caller's
     * pathList is consumed, because file selections are removed from it as they are extracted.
     */
    public void unzip(Context context, String zipFile, String destFolder, ArrayList<String> pathList) throws IOException {
        byte[] buffer = new byte[8192];

        // get the zip file content
        ZipFile zFile = new ZipFile(zipFile);
        Enumeration e = zFile.entries();
        ArrayList<String> pList = new ArrayList<>();
        // The counting pass uses a copy so that pathList is still whole for the extraction pass.
        pList.addAll(pathList);
        while (e.hasMoreElements()) {
            ZipEntry ze = (ZipEntry) e.nextElement();
            String name = ze.getName();
            if (name.charAt(0) == '/')
                name = name.substring(1);
            if (name.charAt(name.length() - 1) == '/')
                name = name.substring(0, name.length() - 1);
            // Once every selected file has been matched by its own entry, scanning stops.
            if (pList.isEmpty()) {
                break;
            }
            for (int i = 0; i < pList.size(); i++) {
                // A file entry equal to the selected path is that path itself, and the path is
                // removed from the list; a folder entry or a longer entry starting with it leaves
                // the path in place.
                if (name.equals(pList.get(i)) && !ze.isDirectory()) {
                    totalCount++;
                    totalSize += ze.getSize();
                    pList.remove(i);
                    break;
                } else if (name.equals(pList.get(i)) || name.startsWith(pList.get(i) + "/")) {
                    totalCount++;
                    totalSize += ze.getSize();
                    break;
                }
            }
        }


        // A fresh enumeration starts the extraction pass again from the first entry.
        Enumeration e2 = zFile.entries();
        if (mCallback != null) mCallback.onExit(2);
        File dir = null;
        File written = null;
        // isRunning is checked before each entry, so a stop leaves the remaining entries unread.
        while (isRunning && e2.hasMoreElements()) {
            ZipEntry ze = (ZipEntry) e2.nextElement();
            String name = ze.getName();
            // Resolved from the raw name at first; every match replaces it with a target relative
            // to the selection's parent.
            dir = new File(destFolder, name);

            if (name.charAt(0) == '/')
                name = name.substring(1);
            if (name.charAt(name.length() - 1) == '/')
                name = name.substring(0, name.length() - 1);

            if (pathList.isEmpty()) {
                break;
            }

            // Uses the same matching rule as the counting pass, also rewriting name relative to
            // the selection's parent.
            Boolean isContains = false;
            for (int i = 0; i < pathList.size(); i++) {
                if (name.equals(pathList.get(i)) && !ze.isDirectory()) {
                    if (pathList.get(i).contains("/")) {
                        name = name.substring(pathList.get(i).lastIndexOf("/") + 1);
                    }
                    dir = new File(destFolder, name);
                    isContains = true;
                    pathList.remove(i);
                    break;
                } else if (name.equals(pathList.get(i)) || name.startsWith(pathList.get(i) + "/")) {
                    if (pathList.get(i).contains("/")) {
                        name = name.substring(pathList.get(i).lastIndexOf("/") + 1);
                    }
                    dir = new File(destFolder, name);
                    isContains = true;
                    break;
                }
            }

            if (!isContains) {
                continue;
            }
            // Canonical paths are compared, so an entry whose name resolves outside destFolder,
            // for example through "..", is skipped.
            if (!isInsideFolder(new File(destFolder, ""), dir)) {
                continue;
            }
            // A folder entry only creates the folder and does not count toward progressCount.
            if (ze.isDirectory()) {

                Util.ensureDestDir(context, dir);
                continue;
            }
            // we have to get the file name because now we have name with full path
            String fileName = dir.getName();
            progressName = fileName;
            progressPath = destFolder;
            if (mCallback != null)
                mCallback.refreshProgress(fileName, progressCount, totalCount);
            if (isBackGround) {
                NotificationUtil.addAction(1, progressPath);
                NotificationUtil.progressNotification(progressName, progressCount, totalCount);
            }
            // open the zip content as stream
            InputStream in = zFile.getInputStream(ze);
            // Creates the parent folder if needed, then rebuilds the target on the path that
            // ensureDestDir returns.
            String destDir = Util.ensureDestDir(context, new File(dir.getParent()));

            dir = new File(destDir, dir.getName());
            if (dir.exists()) {
                // SKIP_MODE keeps the existing file and moves on without writing anything.
                if (mode == ChooseDialog.SKIP_MODE) {
                    continue;
                } else if (mode == ChooseDialog.RENAME_MODE) {
                    // Util.getValidateFileName supplies another name in the same folder, built
                    // from the base name and the extension.
                    String newFileName = Util.getValidateFileName(dir.getName(), Util.getFileNmae(dir.getName()), Util.getFileExtension(dir), new File(dir.getParent()), 1);
                    dir = new File(dir.getParent(), newFileName);
                } else if (mode == ChooseDialog.OVERWRITE_MODE) {
                    if (dir.isFile()) {
                        if (Util.isSdPath(destFolder)) {
                            Util.getDocumentFromFilePath(context, dir.getPath()).delete();
                        } else {
                            dir.delete();
                        }
                    } else {
                        String newFileName = Util.getValidateFileName(dir.getName(), Util.getFileNmae(dir.getName()), Util.getFileExtension(dir), new File(dir.getParent()), 1);
                        dir = new File(dir.getParent(), newFileName);
                    }
                } else if (mode == -1) {
                    String newFileName = Util.getValidateFileName(dir.getName(), Util.getFileNmae(dir.getName()), Util.getFileExtension(dir), new File(dir.getParent()), 1);
                    dir = new File(dir.getParent(), newFileName);
                }
            }
            // Remembers the last target so that a stopped run can delete the partly written file.
            written = dir;
            BufferedOutputStream out = null;
            boolean finished = false;
            try {
                // SD card paths get their stream through the document API; other paths use a plain
                // FileOutputStream.
                if (Util.isSdPath(destFolder)) {
                    fileOutputStream = (FileOutputStream) Util.getOutputStreamFromDocument(context, name, dir.getPath());
                } else {
                    fileOutputStream = new FileOutputStream(dir);
                }
                out = new BufferedOutputStream(fileOutputStream);
                if (in != null) {
                    int count1 = 0;
                    long start = System.currentTimeMillis();
                    long processedSize = 0;
                    // Stops mid-file once isRunning turns false. Speed and ETA are reported only
                    // after at least 1 ms has elapsed, and the ETA uses the remaining totalSize.
                    while (isRunning && (count1 = in.read(buffer)) >= 0) {
                        out.write(buffer, 0, count1);
                        processedSize = processedSize + count1;
                        totalSize = totalSize - count1;
                        long processedTime = System.currentTimeMillis() - start;
                        if (processedTime != 0) {
                            float speed = Util.getMBps(processedSize, processedTime);
                            String eta = Util.getETA(processedSize, totalSize, processedTime);
                            if (mCallback != null)
                                mCallback.refreshProgressFile(processedSize, ze.getSize(), speed, eta);
                        }
                    }
                    in.close();
                }
                // Set only when the copy ends without an exception; otherwise the finally block
                // also closes the archive before the exception propagates.
                finished = true;
            } finally {
                // we must always close the output file
                if (out != null) out.close();
                if (!finished) zFile.close();
            }
            progressCount++;
        }
        zFile.close();

        // A completed run reports onExit(0). A stopped run deletes only the last written target
        // and reports onExit(3) and then onExit(4).
        if (isRunning) {
            if (mCallback != null) mCallback.onExit(0);
            if (isBackGround) NotificationUtil.onFinished(R.string.operation_completed);
        } else { // delete file when stop operation
            if (mCallback != null) mCallback.onExit(3);
            if (written != null && written.exists()) {
                written.delete();
            }
            if (mCallback != null) mCallback.onExit(4);
            if (isBackGround) NotificationUtil.onFinished(R.string.operation_caceled);
        }
    }

    /**
     * True when file resolves to base itself or below it. The separator is appended so that a
     * sibling such as "/out2" does not pass for "/out".
     */
    private static boolean isInsideFolder(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.equals(basePath) || filePath.startsWith(prefix);
    }

    /**
     * level is 1-based: the node's children are the entry name parts at index level-1, and the
     * parts before them must equal the node's path. For "a/b/c.txt" at level 2 under node "a",
     * the child is "b", marked as a folder.
     */
    public void getFileList(Context context, String path, TreeNode treeNode, int level) throws IOException {
        ZipFile zFile = new ZipFile(new File(path));
        Enumeration e = zFile.entries();
        while (e.hasMoreElements()) {
            ZipEntry ze = (ZipEntry) e.nextElement();
            String name = ze.getName();
            if (name.charAt(0) == '/')
                name = name.substring(1);
            Boolean isFolder = false;
            String[] split = name.split("/");
            if (ze.isDirectory()) isFolder = true;
            // Entries with fewer parts than level lie above this node and are ignored.
            if (level - 1 < split.length) {
                FileListInfo info = new FileListInfo();
                info.setName(split[level - 1]);

                // Below the first level, only entries under this node's own path belong to it.
                if (level - 2 >= 0) {
                    if (!name.startsWith(treeNode.getData().getPath() + "/")) {
                        continue;
                    }
                }
                // Children of the root node are named alone; deeper children are joined to their
                // node's path with File.separator.
                if (treeNode.getParent() != null) {
                    info.setPath(treeNode.getData().getPath() + File.separator + info.getName());
                } else {
                    info.setPath(info.getName());
                }
                if (treeNode != null) {
                    // Many entries share a part, e.g. "a/x" and "a/y" both give "a" at level 1, so
                    // a name already among the children is skipped.
                    Boolean hasName = false;
                    List<TreeNode> childList = treeNode.getChildList();
                    for (int i = 0; i < childList.size(); i++) {
                        FileListInfo data = childList.get(i).getData();
                        if (data.getName().equals(info.getName())) hasName = true;
                    }
                    if (hasName) continue;

                    // More parts than level means the child holds deeper entries, so it is a
                    // folder even if the archive has no folder entry for it.
                    if (level < split.length) isFolder = true;
                    if (isFolder) {
                        info.setIcon(Util.getCenterFolder(context, 1000, null));
                        info.setType(context.getString(R.string.folder) + " / " + Util.getDate(ze.getTime()));
                        info.setDirectory(true);
                    } else {
                        // A file child keeps its ZipEntry so it can be read from the archive
                        // later.
                        info.setZipEntry(ze);
                        info.setSize(ze.getSize());
                        info.setType(Util.getFileSize(ze.getSize()) + " / " + Util.getDate(ze.getTime()));
                    }
                    treeNode.addChild(info);
                }
            }

        }
        zFile.close();
        // Marked loaded only after every entry has been examined.
        treeNode.setLoaded(true);
    }

    /**
     * Totals the files and bytes under filePaths, then writes them through the recursive overload.
     * path is the prefix cut from folder paths to form entry names, and source is deleted if the
     * run is stopped.
     */
    public void zip(String source, String path, ArrayList<String> filePaths, OutputStream fOutput) throws IOException {

        ZipArchiveOutputStream zipArchiveOutputStream = new ZipArchiveOutputStream(fOutput);
        // Entry names are encoded in the platform's default charset.
        zipArchiveOutputStream.setEncoding(Charset.defaultCharset().name());
        zipArchiveOutputStream.setLevel(COMPRESSION_LEVEL);
        this.folderPath = source;

        for (int i = 0; i < filePaths.size(); i++) {
            File inputFile = new File(filePaths.get(i));
            if (inputFile.isDirectory()) {
                totalCount = totalCount + Util.countFilesIn(inputFile);
                totalSize = totalSize + Util.getSizeFoldersIn(inputFile);
            } else if (inputFile.isFile()) {
                totalCount = totalCount + 1;
                totalSize = totalSize + inputFile.length();
            }
        }
        if (mCallback != null) mCallback.onExit(2);
        // An empty list writes no entries, but the stream is still closed, finishing an archive
        // with no entries.
        if (filePaths.size() > 0) zip(null, path, filePaths, zipArchiveOutputStream);
        zipArchiveOutputStream.close();

        if (isRunning) {
            if (mCallback != null) mCallback.onExit(0);
            if (isBackGround) NotificationUtil.onFinished(R.string.operation_completed);
        } else { // delete file when stop operation
            if (mCallback != null) mCallback.onExit(3);
            File file = new File(source);
            if (file.exists()) file.delete();
            if (mCallback != null) mCallback.onExit(4);
            if (isBackGround) NotificationUtil.onFinished(R.string.operation_caceled);
        }
    }

    /**
     * Input files are read in chunks of 64 KiB.
     */
    private static final int BUFFER_SIZE = 64 * 1024;

    /**
     * parrentFolder is the entry name prefix and is null at the top level. With path "/sd/", the
     * folder "/sd/docs" recurses with prefix "docs", so its file a.txt becomes the entry
     * "docs/a.txt", while a top-level file keeps its bare name.
     */
    public void zip(String parrentFolder, String path, ArrayList<String> filePaths, ZipArchiveOutputStream
            zipArchiveOutputStream)
            throws IOException {
        byte[] data = new byte[BUFFER_SIZE];

        // Checked at entry and before each file, so a stop unwinds the whole recursion.
        if (!isRunning) return;
        if (filePaths == null) return;
        for (int i = 0; i < filePaths.size(); i++) {
            File inputFile = new File(filePaths.get(i));
            if (!isRunning) return;
            if (inputFile.isFile()) {
                ZipArchiveEntry zipArchiveEntry;
                if (parrentFolder == null) {
                    zipArchiveEntry = new ZipArchiveEntry(inputFile.getName());
                } else {
                    zipArchiveEntry = new ZipArchiveEntry(parrentFolder + File.separator + inputFile.getName());
                }
                // The entry must be opened before its bytes are written and closed after them.
                zipArchiveOutputStream.putArchiveEntry(zipArchiveEntry);
                FileInputStream fInput = new FileInputStream(filePaths.get(i));
                String fileName = inputFile.getName();
                progressName = fileName;
                progressPath = folderPath;
                if (mCallback != null)
                    mCallback.refreshProgress(fileName, progressCount, totalCount);
                if (isBackGround) {
                    NotificationUtil.addAction(1, progressPath);
                    NotificationUtil.progressNotification(progressName, progressCount, totalCount);
                }

                try {
                    int count;
                    long start = System.currentTimeMillis();
                    long processedSize = 0;
                    // Same chunked copy as in unzip; totalSize shrinks by each chunk so the ETA
                    // reflects the bytes left.
                    while (isRunning && (count = fInput.read(data, 0, BUFFER_SIZE)) >= 0) {
                        zipArchiveOutputStream.write(data, 0, count);
                        processedSize = processedSize + count;
                        totalSize = totalSize - count;
                        long processedTime = System.currentTimeMillis() - start;
                        if (processedTime != 0) {
                            float speed = Util.getMBps(processedSize, processedTime);
                            String eta = Util.getETA(processedSize, totalSize, processedTime);
                            if (mCallback != null)
                                mCallback.refreshProgressFile(processedSize, inputFile.length(), speed, eta);
                        }
                    }
                    progressCount++;
                    zipArchiveOutputStream.flush();
                    zipArchiveOutputStream.closeArchiveEntry();
                } finally {
                    fInput.close();
                }
            } else if (inputFile.isDirectory()) {
                // A folder that lists as empty or cannot be listed becomes an entry whose name
                // ends with the separator, so it still shows in the archive.
                File[] listFiles = inputFile.listFiles();
                if (listFiles != null && listFiles.length > 0) {
                    ArrayList<String> arrayFiles = new ArrayList<>();
                    for (int j = 0; j < listFiles.length; j++) {
                        arrayFiles.add(listFiles[j].getPath());
                    }
                    zip(inputFile.getPath().substring(path.length()), path, arrayFiles, zipArchiveOutputStream);
                } else {
                    ZipArchiveEntry zipArchiveEntry;
                    if (parrentFolder == null) {
                        zipArchiveEntry = new ZipArchiveEntry(inputFile.getName() + File.separator);
                    } else {
                        zipArchiveEntry = new ZipArchiveEntry(parrentFolder + File.separator + inputFile.getName() + File.separator);
                    }
                    zipArchiveOutputStream.putArchiveEntry(zipArchiveEntry);
                    zipArchiveOutputStream.flush();
                    zipArchiveOutputStream.closeArchiveEntry();
                }
            }
        }
    }

    /**
     * Turns notification updates on or off for the files that start afterwards.
     */
    public void setBackGround(boolean background) {
        isBackGround = background;
    }

    /**
     * Read only when the public zip opens its stream.
     */
    public void setLevel(int level) {
        COMPRESSION_LEVEL = level;
    }

    public boolean isRunning() {
        return isRunning;
    }

    /**
     * Setting false stops both copy loops at the next chunk or entry; both directions then delete
     * their output.
     */
    public void setRunning(boolean running) {
        this.isRunning = running;
    }

    public void setListener(ProgressListener callback) {
        this.mCallback = callback;
    }

    /**
     * Rebuilds the progress notification from the last reported file and counts, without waiting
     * for the next file to start.
     */
    public void initNotification() {
        NotificationUtil.addAction(1, progressPath);
        NotificationUtil.progressNotification(progressName, progressCount, totalCount);
    }

    /**
     * Takes one of the ChooseDialog modes; unzip reads it each time a target already exists.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }
}
