/*
 * Lists, extracts and creates tar archives with Apache Commons Compress, reporting progress to a
 * ProgressListener and, when in background, to NotificationUtil. getInnerList and untar match
 * normalized entry names against selected archive paths: a selected file ends its own search,
 * while a selected folder also takes in every entry under it. untar reads the archive twice, once
 * to total the matching entries and once to write them out, and tar likewise totals its sources
 * before _tar writes them recursively. getFileList fills one level of a TreeNode from entry paths.
 * The counters and the volatile isRunning flag are shared instance state that no method here
 * resets, so listener, mode and background flag are set before a run and one instance serves one
 * operation.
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
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

public class TarCompression {
    /**
     * Read in every copy loop, so setRunning(false) from another thread stops work after the
     * current buffer; the run then takes its cancel branch and deletes partial output.
     */
    private volatile boolean isRunning = true;
    /**
     * When true, each file start is also pushed to NotificationUtil and the final result is posted
     * there.
     */
    private volatile boolean isBackGround = false;
    /**
     * Conflict policy for untar, compared with the ChooseDialog mode constants; -1 means none was
     * chosen and is handled like a rename.
     */
    private int mode = -1;
    /**
     * totalCount is filled by the counting pass; progressCount grows by one as each file's copy
     * loop ends, and both go into refreshProgress.
     */
    private int totalCount = 0;
    private int progressCount = 0;
    /**
     * Grows during counting and shrinks by every byte copied, so during copying it holds the bytes
     * still to go, which getETA uses.
     */
    private long totalSize = 0;
    private ProgressListener mCallback;
    private String progressName;
    private String progressPath;
    /**
     * Set by tar to the destination archive path and shown as the progress path.
     */
    private String folderPath;

    /**
     * Returns the short names of entries belonging to the selected archive paths and closes the
     * stream. E.g. selections "docs/a.txt" and "docs/img" with entries "docs/a.txt" and
     * "docs/img/b.png" give "a.txt" and "img/b.png", since the text before the selection's last
     * '/' is cut off.
     */
    public ArrayList<String> getInnerList(TarArchiveInputStream inputStream, ArrayList<String> list) throws IOException {
        ArrayList<String> fileList = new ArrayList<>();
        ArrayList<String> entries = new ArrayList<>();
        // A copy, so removing found files leaves the caller's list unchanged.
        entries.addAll(list);
        TarArchiveEntry entry;
        while((entry = inputStream.getNextTarEntry()) != null) {
            String name = entry.getName();
            // Leading and trailing slashes are dropped so "/docs/img/" compares equal to the
            // selection "docs/img".
            if (name.charAt(0) == '/')
                name = name.substring(1);
            if (name.charAt(name.length()-1) == '/')
                name = name.substring(0, name.length()-1);
            // Only selections found as file entries are removed, so this early stop happens only
            // once every selection has been matched by a file entry; a selected folder keeps the
            // scan going to the end.
            if (entries.isEmpty()) {
                break;
            } else {
                for (int i = 0; i < entries.size(); i++) {
                    // A file entry equal to a selected path is that item itself; it is removed so
                    // the scan can end once all are found. A folder entry and longer names
                    // starting with it keep it in the list.
                    if (name.equals(entries.get(i)) && !entry.isDirectory()) {
                        if (entries.get(i).contains("/")) {
                            name = name.substring(entries.get(i).lastIndexOf("/")+1);
                        }
                        fileList.add(name);
                        entries.remove(i);
                        break;
                    } else {
                        if (name.equals(entries.get(i)) || name.startsWith(entries.get(i) + "/")) {
                            if (entries.get(i).contains("/")) {
                                name = name.substring(entries.get(i).lastIndexOf("/")+1);
                            }
                            fileList.add(name);
                            break;
                        }
                    }
                }
            }
        }
        inputStream.close();
        return fileList;
    }

    /**
     * countArchive and inputStream are two separate streams over the same archive: the first is
     * only read to total sizes, the second is extracted. Matched file selections are removed from
     * the caller's fileList during extraction.
     */
    public void untar(Context context, TarArchiveInputStream countArchive, TarArchiveInputStream inputStream, String destFolderPath, ArrayList<String> fileList) throws IOException {
        TarArchiveEntry entry;
        byte[] buff = new byte[8192];
        int n;
        File destFolder = null;

        // The counting pass works on a copy because it removes items, and fileList must stay whole
        // for the extraction pass.
        ArrayList<String> list = new ArrayList<String>();
        list.addAll(fileList);

        while((entry = countArchive.getNextTarEntry()) != null) {
            String name = entry.getName();
            if (name.charAt(0) == '/')
                name = name.substring(1);
            if (name.charAt(name.length()-1) == '/')
                name = name.substring(0, name.length()-1);
            if (list.isEmpty()) {
                break;
            } else {
                for (int i = 0; i < list.size(); i++) {
                    if (name.equals(list.get(i)) && !entry.isDirectory()) {
                        // Each matching entry adds one to totalCount and its size to totalSize,
                        // giving the totals for progress before any bytes are written.
                        totalCount++;
                        totalSize = totalSize + entry.getSize();
                        list.remove(i);
                        break;
                    } else {
                        if (name.equals(list.get(i)) || name.startsWith(list.get(i) + "/")) {
                            totalCount++;
                            totalSize = totalSize + entry.getSize();
                            break;
                        }
                    }
                }
            }
        }
        countArchive.close();

        // onExit(2) is sent once the totals are known and before extraction starts; onExit(0), or
        // onExit(3) and onExit(4), follow at the end.
        if (mCallback != null) {
            mCallback.onExit(2);
        }

        // Checking isRunning before each entry lets a cancel stop the loop between entries as well
        // as inside a copy.
        while(isRunning && (entry = inputStream.getNextTarEntry()) != null) {
            String name = entry.getName();
            // Cleared for each entry; it is set below only when the entry is extracted.
            destFolder = null;
            if (name.charAt(0) == '/')
                name = name.substring(1);
            if (name.charAt(name.length()-1) == '/')
                name = name.substring(0, name.length()-1);
            if (fileList.isEmpty()) {
                break;
            } else {
                Boolean isContain = false;
                for (int i = 0; i < fileList.size(); i++) {
                    if (name.equals(fileList.get(i)) && !entry.isDirectory()) {
                        if (fileList.get(i).contains("/")) {
                            // The output name becomes relative to the selection's parent:
                            // selection "docs/img" and entry "docs/img/b.png" give "img/b.png",
                            // written to destFolderPath/img/b.png.
                            name = name.substring(fileList.get(i).lastIndexOf("/")+1);
                        }
                        destFolder = new File(destFolderPath, name);
                        isContain = true;
                        fileList.remove(i);
                        break;
                    } else {
                        if (name.equals(fileList.get(i)) || name.startsWith(fileList.get(i) + "/")) {
                            if (fileList.get(i).contains("/")) {
                                name = name.substring(fileList.get(i).lastIndexOf("/")+1);
                            }
                            destFolder = new File(destFolderPath, name);
                            isContain = true;
                            break;
                        }
                    }
                }
                // An entry whose resolved target falls outside destFolderPath, for example through
                // "../" parts, is skipped without writing.
                if (isContain && !isInsideFolder(new File(destFolderPath, ""), destFolder)) {
                    destFolder = null;
                    continue;
                }
                if (isContain) {
                    // Directory entries only create the folder; no bytes or progress are counted
                    // for them.
                    if (entry.isDirectory()) {
                        Util.ensureDestDir(context, destFolder);
                    } else {
                        progressName = destFolder.getName();
                        progressPath = destFolderPath;
                        if(mCallback != null)
                            mCallback.refreshProgress(progressName, progressCount, totalCount);
                        if(isBackGround) {
                            NotificationUtil.addAction(1, progressPath);
                            NotificationUtil.progressNotification(progressName, progressCount, totalCount);
                        }

                        // The parent folders are created first, and the target is rebuilt on the
                        // folder that ensureDestDir returns.
                        destFolder = new File(Util.ensureDestDir(context, new File(destFolder.getParent())), destFolder.getName());
                        // An existing target follows mode: skip leaves the entry unwritten and
                        // uncounted; rename picks a free name in the same folder; overwrite
                        // deletes an existing file but renames when a folder holds the name; -1
                        // renames; any other value keeps the name, so the stream opens the
                        // existing path.
                        if(destFolder.exists()) {
                            if(mode == ChooseDialog.SKIP_MODE) {
                                destFolder = null;
                                continue;
                            } else if(mode == ChooseDialog.RENAME_MODE) {
                                String fileName = Util.getValidateFileName(destFolder.getName(), Util.getFileNmae(destFolder.getName()), Util.getFileExtension(destFolder), new File(destFolder.getParent()), 1);
                                destFolder = new File(destFolder.getParent(), fileName);
                            } else if(mode == ChooseDialog.OVERWRITE_MODE) {
                                if(destFolder.isFile()) {
                                    if(Util.isSdPath(destFolderPath))
                                        Util.getDocumentFromFilePath(context, destFolder.getPath()).delete();
                                    else
                                        destFolder.delete();
                                } else {
                                    String fileName = Util.getValidateFileName(destFolder.getName(), Util.getFileNmae(destFolder.getName()), Util.getFileExtension(destFolder), new File(destFolder.getParent()), 1);
                                    destFolder = new File(destFolder.getParent(), fileName);
                                }
                            } else {
                                if(mode == -1) {
                                    String fileName = Util.getValidateFileName(destFolder.getName(), Util.getFileNmae(destFolder.getName()), Util.getFileExtension(destFolder), new File(destFolder.getParent()), 1);
                                    destFolder = new File(destFolder.getParent(), fileName);
                                }
                            }
                        }

                        // On SD-card paths the stream comes from the document API and is cast to
                        // FileOutputStream; elsewhere the file is opened directly.
                        final FileOutputStream outputStream = Util.isSdPath(destFolderPath) ? (FileOutputStream) Util.getOutputStreamFromDocument(context, name, destFolder.getPath()) : new FileOutputStream(destFolder);
                        final BufferedOutputStream bos = new BufferedOutputStream(outputStream);

                        try {
                            if(inputStream != null) {
                                long totalReadByte = 0;
                                long startTime = System.currentTimeMillis();
                                // The tar stream reports end of stream at the end of the current
                                // entry, so this loop copies one entry's data only.
                                while ((isRunning) && (n = inputStream.read(buff)) >= 0) {
                                    bos.write(buff, 0, n);

                                    totalReadByte = totalReadByte + n;
                                    totalSize = totalSize - n;
                                    long finishTime = System.currentTimeMillis();
                                    // The rate and ETA are skipped while elapsed time is still 0
                                    // ms, so no rate is worked out over zero time.
                                    if(finishTime - startTime != 0) {
                                        float mbPerSeconds = Util.getMBps(totalReadByte, (finishTime - startTime));
                                        String eta = Util.getETA(totalReadByte, totalSize, (finishTime - startTime));
                                        if(mCallback != null)
                                            mCallback.refreshProgressFile(totalReadByte, entry.getSize(), mbPerSeconds, eta);
                                    }
                                }
                            }
                        } finally {
                            // Closing in finally flushes the buffer and releases the file even
                            // when reading or writing throws.
                            bos.close();
                        }
                        progressCount++;
                    }
                }
            }
        }
        inputStream.close();

        // isRunning still true means the loop ended at the archive's end or once all selections
        // were handled, not by cancel.
        if(isRunning) {
            if(mCallback != null)
                mCallback.onExit(0);
            if(isBackGround)
                NotificationUtil.onFinished(R.string.operation_completed);
        } else {
            if(mCallback != null)
                mCallback.onExit(3);
            // destFolder still holds the last target set in the loop, so on cancel the entry being
            // written when the stop was seen is removed.
            if(destFolder != null && destFolder.exists())
                destFolder.delete();
            if(mCallback != null)
                mCallback.onExit(4);
            if(isBackGround)
                NotificationUtil.onFinished(R.string.operation_caceled);
        }
    }

    /**
     * Canonical paths resolve "." and ".." parts. The separator is added to the prefix so
     * "/data/outer" is not counted as inside "/data/out"; an equal path counts as inside.
     */
    private static boolean isInsideFolder(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.equals(basePath) || targetPath.startsWith(prefix);
    }

    /**
     * Adds one level of children to treeNode from a full scan, closes the stream and marks the
     * node loaded. depth is the 1-based level: with entry "a/b/c.txt", depth 2 and node path "a",
     * the child is "b" with path "a/b", and it becomes a folder since deeper parts follow.
     */
    public void getFileList(Context context, TarArchiveInputStream inputStream, TreeNode treeNode, int depth) throws IOException {
        TarArchiveEntry entry;
        while((entry = inputStream.getNextTarEntry()) != null) {
            Boolean isContain = false;
            Boolean isParent = false;

            String entryName = entry.getName();
            if (entryName.charAt(0) == '/')
                entryName = entryName.substring(1);
            // Leading slashes are stripped before splitting, so index 0 is the top-level name.
            String[] entryList = entryName.split("/");
            if (entry.isDirectory()) {
                // A directory entry is a folder outright; a file entry becomes a folder node only
                // when the level shown is not its last part.
                isParent = true;
            }
            // depth is 1-based: index depth-1 is the name at this level and depth-2 is its parent
            // folder. The entry path is compared with the node's full path.
            if (depth - 1 < entryList.length) {
                FileListInfo fileListInfo = new FileListInfo();
                fileListInfo.setName(entryList[depth - 1]);
                if (depth - 2 >= 0) {
                    // Below the top level, entries outside the node's path belong to another
                    // branch and are skipped.
                    if (!entryName.startsWith(treeNode.getData().getPath() + File.separator)) {
                        continue;
                    }
                }
                if (treeNode.getParent() != null)
                    fileListInfo.setPath(treeNode.getData().getPath() + File.separator + fileListInfo.getName());
                else
                    fileListInfo.setPath(fileListInfo.getName());

                if (treeNode != null) {
                    List<TreeNode> childList = treeNode.getChildList();
                    // Many entries share one folder prefix, so a child whose name is already
                    // listed is not added again.
                    for (int i = 0; i < childList.size(); i++) {
                        if (childList.get(i).getData().getName().equals(fileListInfo.getName()))
                            isContain = true;
                    }
                    if (isContain) continue;

                    if (depth < entryList.length)
                        isParent = true;

                    if (isParent) {
                        // Folders get a folder icon and a type line of the folder label and date;
                        // only file nodes keep the tar entry and size.
                        fileListInfo.setIcon(Util.getCenterFolder(context, 1000, null));
                        fileListInfo.setType(context.getString(R.string.folder) + " / " + Util.getDate(entry.getLastModifiedDate().getTime()));
                        fileListInfo.setDirectory(true);
                    } else {
                        fileListInfo.setTarEntry(entry);
                        fileListInfo.setSize(entry.getSize());
                        fileListInfo.setType(Util.getFileSize(entry.getSize()) + " / " + Util.getDate(entry.getLastModifiedDate().getTime()));
                    }
                    treeNode.addChild(fileListInfo);
                }
            }
        }
        inputStream.close();
        treeNode.setLoaded(true);
    }

    /**
     * Totals all sources, writes them through _tar with top-level items named by file name only,
     * closes tarOut and reports the result. An IOException deletes the unfinished archive; it is
     * rethrown while running, and after a cancel it falls through to the cancel branch.
     */
    public void tar(String destFilePath, String parentPath, ArrayList<String> fileList, TarArchiveOutputStream tarOut) throws IOException {
        folderPath = destFilePath;
        for(int i = 0; i < fileList.size(); i++) {
            File file = new File(fileList.get(i));
            // Folders are totalled recursively by Util; paths that are neither file nor folder add
            // nothing.
            if (file.isDirectory()) {
                totalCount = totalCount + Util.countFilesIn(file);
                totalSize = totalSize + Util.getSizeFoldersIn(file);
            } else {
                if (file.isFile()) {
                    totalCount++;
                    totalSize = totalSize + file.length();
                }
            }
        }

        if (mCallback != null) {
            mCallback.onExit(2);
        }

        try {
            // An empty list writes no entries, yet the archive is still closed and completion
            // reported.
            if (fileList.size() > 0)
                _tar(null, parentPath, fileList, tarOut);
        } catch (IOException e) {
            File file = new File(destFilePath);
            if (file.exists())
                file.delete();
            // tarOut is closed before rethrowing because the later close is skipped once the
            // exception leaves.
            if (isRunning) {
                tarOut.close();
                throw e;
            }
        }
        tarOut.close();

        if(isRunning) {
            if(mCallback != null)
                mCallback.onExit(0);
            if(isBackGround)
                NotificationUtil.onFinished(R.string.operation_completed);
        } else {
            if(mCallback != null)
                mCallback.onExit(3);

            File file = new File(destFilePath);
            if(file.exists())
                file.delete();

            if(mCallback != null)
                mCallback.onExit(4);
            if(isBackGround)
                NotificationUtil.onFinished(R.string.operation_caceled);
        }
    }

    /**
     * Writes each path into tarOut, recursing into folders. paretFolderPath is the entry prefix
     * for the items in fileList, null at top level. For a folder the prefix is its path with
     * parentPath cut off: parentPath "/sdcard/x" and "/sdcard/x/docs" give "/docs", so child
     * "a.txt" is stored as "/docs/a.txt", whose leading slash the readers above strip.
     */
    public void _tar(String paretFolderPath, String parentPath, ArrayList<String> fileList, TarArchiveOutputStream tarOut) throws IOException {
        if(!isRunning) {
            return;
        }
        if (fileList == null)
            return;
        byte[] buff = new byte[8192];
        int row = 0;

        for (int i = 0; i < fileList.size(); i++) {
            File file = new File(fileList.get(i));
            if (file.isFile()) {
                TarArchiveEntry tarEntry;
                if (paretFolderPath == null) {
                    tarEntry = new TarArchiveEntry(file.getName());
                } else {
                    tarEntry = new TarArchiveEntry(paretFolderPath + File.separator + file.getName());
                }
                // The tar header records the size and is written by putArchiveEntry, so the size
                // must be set first.
                tarEntry.setSize(file.length());
                tarOut.putArchiveEntry(tarEntry);
                FileInputStream fis = new FileInputStream(fileList.get(i));
                try {
                    progressName = file.getName();
                    progressPath = folderPath;
                    if(mCallback != null)
                        mCallback.refreshProgress(progressName, progressCount, totalCount);
                    if(isBackGround) {
                        NotificationUtil.addAction(1, progressPath);
                        NotificationUtil.progressNotification(progressName, progressCount, totalCount);
                    }
                    long totalReadByte = 0;
                    long startTime = System.currentTimeMillis();
                    // read returns -1 at end of file, ending the loop; a cancel ends it early as
                    // well.
                    while (isRunning && (row = fis.read(buff, 0, buff.length)) >= 0) {
                        tarOut.write(buff, 0, row);

                        totalReadByte = totalReadByte + row;
                        totalSize = totalSize - row;
                        long finishTime = System.currentTimeMillis();
                        if(finishTime - startTime != 0) {
                            float mbPerSeconds = Util.getMBps(totalReadByte, (finishTime - startTime));
                            String eta = Util.getETA(totalReadByte, totalSize, (finishTime - startTime));
                            if(mCallback != null)
                                mCallback.refreshProgressFile(totalReadByte, file.length(), mbPerSeconds, eta);
                        }
                    }
                    progressCount++;
                    tarOut.flush();
                    // If a cancel stopped the copy short of the declared size, closeArchiveEntry
                    // throws an IOException, which tar then handles as a cancelled run.
                    tarOut.closeArchiveEntry();
                } finally {
                    fis.close();
                }
            } else {
                if (file.isDirectory()) {
                    File[] foderFiles = file.listFiles();
                    // listFiles can return null, for example when a folder can't be read, and that
                    // case counts as empty.
                    int foderSize = foderFiles == null ? 0 : foderFiles.length;
                    if (foderSize > 0) {
                        ArrayList<String> foderList = new ArrayList<String>();
                        for (int n = 0; n < foderFiles.length; n++) {
                            File currentFile = foderFiles[n];
                            foderList.add(currentFile.getPath());
                        }
                        if (paretFolderPath == null) {
                            // Both branches cut parentPath from the folder's full path, so nesting
                            // comes from the path itself and not from paretFolderPath.
                            String path = file.getPath().substring(parentPath.length());
                            _tar(path, parentPath, foderList, tarOut);
                        } else {
                            String path = file.getPath().substring(parentPath.length());
                            _tar(path, parentPath, foderList, tarOut);
                        }
                    } else {
                        // Empty folders are stored as a bare directory entry
                        TarArchiveEntry tarEntry;
                        if (paretFolderPath == null)
                            tarEntry = new TarArchiveEntry(file.getName() + File.separator);
                        else
                            tarEntry = new TarArchiveEntry(paretFolderPath + File.separator + file.getName() + File.separator);

                        // A directory entry carries no data, so it is closed right after being
                        // put.
                        tarOut.putArchiveEntry(tarEntry);
                        tarOut.flush();
                        tarOut.closeArchiveEntry();
                    }
                }
            }
        }
    }

    /**
     * Can be switched during a run; it takes effect at the next file and at the finish.
     */
    public void setBackGround(boolean isBackGround) {
        this.isBackGround = isBackGround;
    }

    public boolean isRunning() {
        return isRunning;
    }

    /**
     * Passing false cancels a running tar or untar; the copy loops check this flag between
     * buffers.
     */
    public void setRunning(boolean isRunning) {
        this.isRunning = isRunning;
    }

    /**
     * A null listener is allowed; every callback call checks for it.
     */
    public void setListener(ProgressListener callback) {
        this.mCallback = callback;
    }

    /**
     * Posts the current file and counts to the notification, for example when a running task moves
     * to the background.
     */
    public void initNotification() {
        NotificationUtil.addAction(1, progressPath);
        NotificationUtil.progressNotification(progressName, progressCount, totalCount);
    }

    /**
     * Takes a ChooseDialog mode constant; read only by untar when a target already exists.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }
}
