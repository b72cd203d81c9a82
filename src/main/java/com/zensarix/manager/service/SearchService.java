/*
 * Builds and keeps a file index (name, path, MIME type, extension, size, hash) in a database
 * through DBHelper, then filters that index against the query delivered by a start intent and
 * reports matching files to a listener. A start intent first stores the query fields. A client
 * then binds, gets the service from the binder, sets a listener and calls startSearch, which runs
 * run() on a daemon thread. That thread loads the stored index, rescans folders that are missing
 * or whose folder hash changed, writes the index back when anything was scanned, builds resultList
 * in putInFileList and hands it to onSearchedList. The static volatile flags isSearching and
 * isRunning are shared between the caller's thread and the worker: clearing isSearching ends the
 * scan loops early, and clearing isRunning stops all listener callbacks.
 */
package com.zensarix.manager.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.zensarix.manager.R;
import com.zensarix.manager.abstraction.FileListInfo;
import com.zensarix.manager.abstraction.SearchData;
import com.zensarix.manager.fragment.menuFragments.SearchFragment;
import com.zensarix.manager.util.Util;
import com.zensarix.manager.util.db.DBHelper;
import com.zensarix.manager.util.notification.NotificationUtil;

import java.io.File;
import java.util.ArrayList;

public class SearchService extends Service implements Runnable {

    // Binder given to clients
    private final IBinder mBinder = new SearchServiceBinder();

    /**
     * True while a search is in progress. startSearch returns early while it is set, and every
     * scan loop breaks as soon as it turns false.
     */
    public static volatile boolean isSearching = false;
    /**
     * Gates every listener callback. It is cleared by ACTION_CLOSE, onTaskRemoved and onDestroy,
     * so a worker that is still finishing reports nothing.
     */
    public static volatile boolean isRunning = false;

    /**
     * May be null, so every callback site checks it first. It is written by setListener and read
     * from the worker thread.
     */
    private SearchFragment.SearchListener mCallback;

    private Thread searchThread;
    private DBHelper dbHelper;

    /**
     * MIME prefixes from the query, matched with startsWith, so an item such as "image/" accepts
     * any image type.
     */
    private ArrayList<String> mimeType;
    /**
     * Extensions from the query, matched by exact equality.
     */
    private ArrayList<String> extension;
    /**
     * In-memory copy of the index, loaded from the database in updateIndex, changed by
     * addSearchIndex and written back by run.
     */
    private ArrayList<SearchData> searchData;
    /**
     * Output list. It is cleared at the start of each updateIndex and filled only by
     * addResultList.
     */
    private ArrayList<FileListInfo> resultList;

    /**
     * These counters are only ever incremented, so onProgress totals keep growing across searches
     * made by the same service instance.
     */
    private int folderCount = 0, fileCount = 0;
    private String searchString = "";
    /**
     * Timestamp compared against File.lastModified. A value of 0 turns the date filter off.
     */
    private long date = 0;
    /**
     * A value of 1 keeps files modified after date, and 0 keeps files modified before it. Any
     * other value makes every date-based mode add nothing.
     */
    private int dateSort = 0;
    /**
     * Null means search the internal root plus the SD card path. Otherwise both scanning and
     * results are limited to this folder.
     */
    private String path = null;
    /**
     * Set by any _updateIndex call and read by run to decide whether to save the index. The shown
     * code never resets it.
     */
    private boolean isUpdate = false;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky service restarted by the system gets a null intent, which carries no query to
        // read.
        if (intent == null)
            return START_STICKY;
        String action = intent.getAction();
        // Any intent with an action ends here without touching the query fields. Only
        // "ACTION_CLOSE" also clears the flags and stops the service.
        if (action != null) {
            if (action.equals("ACTION_CLOSE")) {
                isSearching = false;
                isRunning = false;
                stopSelf();
                onDestroy();
            }
            return START_NOT_STICKY;
        }
        // Each start intent overwrites the whole query, and these fields are read only here, so
        // startSearch uses whatever the latest start intent carried.
        searchString = intent.getExtras().getString("SEARCH_STRING_KEY");
        mimeType = intent.getStringArrayListExtra("MIME_TYPE_KEY");
        extension = intent.getStringArrayListExtra("EXTENSION_KEY");
        date = intent.getExtras().getLong("DATE_KEY");
        dateSort = intent.getExtras().getInt("DATE_SORT_KEY");
        path = intent.getExtras().getString("PATH_KEY");
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        resultList = new ArrayList<>();
        // The index database stays open for the life of the service and is closed in onDestroy.
        dbHelper = new DBHelper(SearchService.this, null, null, 1);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Clearing both flags when the app's task is removed makes a running worker stop scanning
        // and stay silent.
        isRunning = false;
        isSearching = false;
        stopSelf();
        NotificationUtil.dismissNotification();
    }

    /**
     * Starts one worker thread per search. Any older thread is interrupted and dropped, but the
     * scan itself stops on the isSearching flag, not on interruption. The thread is a daemon, so
     * it does not keep the process's JVM alive.
     */
    public void startSearch() {
        if (isSearching) {
            return;
        }
        isSearching = true;
        isRunning = true;
        if (searchThread != null) {
            searchThread.interrupt();
            searchThread = null;
        }
        if (searchThread == null)
            searchThread = new Thread(this);
        if (searchThread != null) {
            searchThread.setDaemon(true);
            searchThread.start();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isSearching = false;
        isRunning = false;
        dbHelper.close();
        if (searchThread != null) {
            searchThread.interrupt();
            searchThread = null;
        }
    }

    @Override
    public void run() {
        isSearching = true;
        updateIndex();
        if (isUpdate)
            dbHelper.addSearchIndex(searchData);
        putInFileList();
        if (isRunning) {
            if (mCallback != null)
                mCallback.onSearchedList(resultList);
        } else {
            if (isUpdate)
                dbHelper.addSearchIndex(searchData);
        }
        isSearching = false;
    }

    /**
     * With a path, only that folder is handled. An empty index triggers a full scan, and otherwise
     * reSearchIndex scans again only if the folder's hash changed. With no path, the same is done
     * for Util.rootPath, and then the SD path, if any, goes through reSearchIndex, which scans it
     * in full when it is not yet indexed. The SD step is skipped once the search was stopped.
     */
    public void updateIndex() {
        if (resultList == null)
            resultList = new ArrayList<>();
        else
            resultList.clear();
        searchData = dbHelper.getSearchIndex();
        if (searchData == null)
            searchData = new ArrayList<>();
        if (path != null) {
            if (searchData.isEmpty()) {
                if (isRunning) {
                    if (mCallback != null)
                        mCallback.onUpdateIndex();
                }
                _updateIndex(path);
            } else {
                reSearchIndex(path);
            }
        } else {
            if (searchData.isEmpty()) {
                if (isRunning) {
                    if (mCallback != null)
                        mCallback.onUpdateIndex();
                }
                _updateIndex(Util.rootPath);
            } else {
                reSearchIndex(Util.rootPath);
            }
            if (isSearching) {
                if (Util.getSdPath() != null)
                    reSearchIndex(Util.getSdPath());
            }
        }
        if (isRunning) {
            if (mCallback != null)
                mCallback.onLoadedList();
        }
    }

    /**
     * Looks for an index entry with exactly this path. If one is found, its stored hash is
     * compared with the current Util.getFolderHash. For example, a stored 5 against a current 7
     * causes a rescan, while equal values leave the folder alone. If no entry is found, the folder
     * is scanned. A search stopped during the lookup also counts as not found, but the scan then
     * adds little, because its loops check the same flag.
     */
    private void reSearchIndex(String path) {
        Boolean isRehash = false, isFound = false;
        File f = new File(path);
        int pos = 0;
        for (int i = 0; i < searchData.size(); i++) {
            if (!isSearching)
                break;
            isFound = searchData.get(i).getPath().equals(path) ? true : false;
            if (isFound) {
                pos = i;
                break;
            }
        }
        if (isFound) {
            isRehash = searchData.get(pos).getHash() == Util.getFolderHash(f) ? false : true;
        } else {
            if (isRunning) {
                if (mCallback != null)
                    mCallback.onUpdateIndex();
            }
            _updateIndex(path);
            isRehash = false;
        }
        if (isRehash) {
            if (isRunning) {
                if (mCallback != null)
                    mCallback.onUpdateIndex();
            }
            _updateIndex(path);
        }
    }

    /**
     * Depth-first scan. It runs only after startSearch has created searchThread. Progress is
     * reported before each folder.
     */
    private void _updateIndex(String path) {
        isUpdate = true;
        File f = new File(path);
        File[] files = f.listFiles();
        if (searchThread != null) {
            if (isRunning) {
                if (mCallback != null)
                    mCallback.onProgress(folderCount, fileCount);
            }
            // The folder entry gets size 0 and its folder hash. If addSearchIndex reports the same
            // path with the same hash, the whole subtree is skipped. So when a parent is
            // rescanned, unchanged subfolders are not walked again.
            if (addSearchIndex(f.getName(), f.getPath(), Util.getFileMimeType(f), Util.getFileExtension(f), 0, Util.getFolderHash(f)))
                folderCount++;
            else
                return;
            // listFiles returns null for unreadable folders, and then only the folder's own entry
            // is added.
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    File ff = files[i];
                    if (!isSearching)
                        break;
                    if (ff.isFile()) {
                        // A file's hash is File.hashCode() plus Util.getAsciiInText of its name.
                        // fileCount counts every file visited, whether or not its entry changed.
                        fileCount++;
                        addSearchIndex(ff.getName(), ff.getPath(), Util.getFileMimeType(ff), Util.getFileExtension(ff), ff.length(), ff.hashCode() + Util.getAsciiInText(ff.getName()));
                    } else if (ff.isDirectory())
                        _updateIndex(ff.getPath());
                }
            }
        }
    }

    /**
     * Chooses one filter mode from which query parts are present, then tests every index entry in
     * scope. For example, empty text, MIME list ["image/"], no extensions and date 0 selects type
     * 4. When text, MIME list and extensions are all empty and date is 0, type stays 14 and
     * nothing is added. The whole block runs only while searchThread is alive, which holds when
     * this is called from run.
     */
    private void putInFileList() {
        String searchText = searchString.toLowerCase();
        int type = 14;
        if (searchThread != null && searchThread.isAlive()) {
            if (isRunning) {
                if (mCallback != null)
                    mCallback.onLoadedList();
            }
            /*
            0 = Only text search
            1 = text and search by mime type
            2 = text, mime type and search by date
            3 = text and search by date
            4 = only mime type
            5 = mime type and search by date
            6 = only search by date
            7 = text, mime type, extension and search by date
            8 = text, extension and search by date
            9 = mime type, extension and search by date
            10 = extension and search by date
            11 = only extension
            12 = mime type and extension, with or without text
            13 = text and search by extension
            14 = no match
            * */
            if (!searchText.isEmpty()) {
                if (!mimeType.isEmpty()) {
                    if (!extension.isEmpty()) {
                        if (date != 0)
                            type = 7;
                        else if (date == 0)
                            type = 12;
                    } else if (extension.isEmpty()) {
                        if (date != 0)
                            type = 2;
                        else if (date == 0)
                            type = 1;
                    }
                } else if (mimeType.isEmpty()) {
                    if (mimeType.isEmpty()) {
                        if (!extension.isEmpty()) {
                            if (date != 0)
                                type = 8;
                            else if (date == 0)
                                type = 13;
                        } else if (extension.isEmpty()) {
                            if (date != 0)
                                type = 3;
                            else if (date == 0)
                                type = 0;
                        }
                    }
                }
            } else if (searchText.isEmpty()) {
                if (!mimeType.isEmpty()) {
                    if (!extension.isEmpty()) {
                        if (date != 0)
                            type = 9;
                        else if (date == 0)
                            type = 12;
                    } else if (extension.isEmpty()) {
                        if (date != 0)
                            type = 5;
                        else if (date == 0)
                            type = 4;
                    }
                } else if (mimeType.isEmpty()) {
                    if (mimeType.isEmpty()) {
                        if (!extension.isEmpty()) {
                            if (date != 0)
                                type = 10;
                            else if (date == 0)
                                type = 11;
                        } else if (extension.isEmpty()) {
                            if (date != 0)
                                type = 6;
                        }
                    }
                }
            }
            // The scope test is a path-prefix match, so "/a/b" accepts "/a/b/c" but not "/a/bc".
            for (int i = 0; i < searchData.size(); i++) {
                // This local path shadows the field. this.path is the search scope, and path is
                // the entry being tested.
                String path = searchData.get(i).getPath();
                // A null scope keeps every entry.
                if (this.path == null) {

                } else if (!path.equals(this.path) && !path.startsWith(this.path.endsWith(File.separator) ? this.path : this.path + File.separator))
                    continue;
                String name = searchData.get(i).getName();
                // The mimeType and extension locals belong to the entry, while this.mimeType and
                // this.extension are the query lists.
                String mimeType = searchData.get(i).getMimeType();
                String extension = searchData.get(i).getExtension();
                File f = new File(path);
                if (type == 0) {
                    // Name and query are both lowercased, so the match ignores case.
                    if (name.toLowerCase().contains(searchText)) {
                        addResultList(path);
                    }
                } else if (type == 1) {
                    if (name.toLowerCase().contains(searchText)) {
                        // Every query item that matches adds the entry again. With MIME items
                        // "image/" and "image/png", an entry of type "image/png" is added twice.
                        for (int j = 0; j < this.mimeType.size(); j++) {
                            if (mimeType.startsWith(this.mimeType.get(j))) {
                                addResultList(path);
                            }
                        }
                    }
                } else if (type == 13) {
                    if (name.toLowerCase().contains(searchText)) {
                        for (int j = 0; j < this.extension.size(); j++) {
                            if (extension.equals(this.extension.get(j))) {
                                addResultList(path);
                            }
                        }
                    }
                } else if (type == 2) {
                    if (name.toLowerCase().contains(searchText)) {
                        for (int j = 0; j < this.mimeType.size(); j++) {
                            if (mimeType.startsWith(this.mimeType.get(j))) {
                                if (dateSort == 1) {
                                    // The comparison is strict both ways, so a file whose
                                    // lastModified equals date is never added.
                                    if (f.lastModified() > date)
                                        addResultList(path);
                                } else if (dateSort == 0) {
                                    if (f.lastModified() < date)
                                        addResultList(path);
                                }
                            }
                        }
                    }
                } else if (type == 3) {
                    if (name.toLowerCase().contains(searchText)) {
                        if (dateSort == 1) {
                            if (f.lastModified() > date)
                                addResultList(path);
                        } else if (dateSort == 0) {
                            if (f.lastModified() < date)
                                addResultList(path);
                        }
                    }
                } else if (type == 7) {
                    if (name.toLowerCase().contains(searchText)) {
                        for (int j = 0; j < this.mimeType.size(); j++) {
                            if (mimeType.startsWith(this.mimeType.get(j))) {
                                for (int k = 0; k < this.extension.size(); k++) {
                                    if (extension.equals(this.extension.get(k))) {
                                        if (dateSort == 1) {
                                            if (f.lastModified() > date)
                                                addResultList(path);
                                        } else if (dateSort == 0) {
                                            if (f.lastModified() < date)
                                                addResultList(path);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else if (type == 8) {
                    // Here the name comes from the path through File, not from the stored name.
                    if (f.getName().toLowerCase().contains(searchText)) {
                        for (int j = 0; j < this.extension.size(); j++) {
                            if (extension.equals(this.extension.get(j))) {
                                if (dateSort == 1) {
                                    if (f.lastModified() > date)
                                        addResultList(path);
                                } else if (dateSort == 0) {
                                    if (f.lastModified() < date)
                                        addResultList(path);
                                }
                            }
                        }
                    }
                } else if (type == 12) {
                    if (name.toLowerCase().contains(searchText)) {
                        for (int j = 0; j < this.mimeType.size(); j++) {
                            if (mimeType.startsWith(this.mimeType.get(j))) {
                                for (int k = 0; k < this.extension.size(); k++) {
                                    if (extension.equals(this.extension.get(k))) {
                                        addResultList(path);
                                    }
                                }
                            }
                        }
                    }
                } else if (type == 4) {
                    // MIME-only mode: any entry whose type starts with one of the query prefixes
                    // is added, once per matching prefix.
                    for (int j = 0; j < this.mimeType.size(); j++) {
                        if (mimeType.startsWith(this.mimeType.get(j))) {
                            addResultList(path);
                        }
                    }
                } else if (type == 5) {
                    for (int j = 0; j < this.mimeType.size(); j++) {
                        if (mimeType.startsWith(this.mimeType.get(j))) {
                            if (dateSort == 1) {
                                if (f.lastModified() > date)
                                    addResultList(path);
                            } else if (dateSort == 0) {
                                if (f.lastModified() < date)
                                    addResultList(path);
                            }
                        }
                    }
                } else if (type == 6) {
                    // Date-only mode needs no text, MIME or extension match. Only the modification
                    // time decides.
                    if (dateSort == 1) {
                        if (f.lastModified() > date)
                            addResultList(path);
                    } else if (dateSort == 0) {
                        if (f.lastModified() < date)
                            addResultList(path);
                    }
                } else if (type == 9) {
                    // The entry must match a MIME prefix, an extension and the date condition.
                    // Each matching pair of MIME item and extension adds it once.
                    for (int j = 0; j < this.mimeType.size(); j++) {
                        if (mimeType.startsWith(this.mimeType.get(j))) {
                            for (int k = 0; k < this.extension.size(); k++) {
                                if (extension.equals(this.extension.get(k))) {
                                    if (dateSort == 1) {
                                        if (f.lastModified() > date)
                                            addResultList(path);
                                    } else if (dateSort == 0) {
                                        if (f.lastModified() < date)
                                            addResultList(path);
                                    }
                                }
                            }
                        }
                    }
                } else if (type == 12) {
                    for (int j = 0; j < this.mimeType.size(); j++) {
                        if (mimeType.startsWith(this.mimeType.get(j))) {
                            for (int k = 0; k < this.extension.size(); k++) {
                                if (extension.equals(this.extension.get(k))) {
                                    addResultList(path);
                                }
                            }
                        }
                    }
                } else if (type == 10) {
                    // Extension plus date: each exactly equal extension then applies the date
                    // test.
                    for (int j = 0; j < this.extension.size(); j++) {
                        if (extension.equals(this.extension.get(j))) {
                            if (dateSort == 1) {
                                if (f.lastModified() > date)
                                    addResultList(path);
                            } else if (dateSort == 0) {
                                if (f.lastModified() < date)
                                    addResultList(path);
                            }
                        }
                    }
                } else if (type == 11) {
                    // Extension-only mode. An extension listed twice in the query adds the entry
                    // twice.
                    for (int j = 0; j < this.extension.size(); j++) {
                        if (extension.equals(this.extension.get(j)))
                            addResultList(path);
                    }
                }
            }
        }
    }

    /**
     * Returns false only when an entry with the same path already has the same hash. A different
     * hash replaces that entry in place, and an unknown path is appended. Both of these cases
     * return true. Example: an entry with path "/a" and hash 3 is given hash 3 again, so the
     * result is false. Given hash 4, it is replaced and the result is true. Each call scans the
     * whole list.
     */
    private boolean addSearchIndex(String name, String path, String mimeType, String extension, long size, int hashCode) {
        boolean isRehash = false;
        SearchData searchData = new SearchData();
        searchData.setName(name);
        searchData.setPath(path);
        searchData.setMimeType(mimeType);
        searchData.setExtension(extension);
        searchData.setSize(size);
        searchData.setHash(hashCode);
        for (int i = 0; i < this.searchData.size(); i++) {
            if (this.searchData.get(i).getPath().equals(path)) {
                isRehash = this.searchData.get(i).getHash() != hashCode ? true : false;
                if (isRehash) {
                    this.searchData.set(i, searchData);
                    break;
                } else {
                    return false;
                }
            }
        }
        if (!isRehash)
            this.searchData.add(searchData);
        return true;
    }

    /**
     * Index entries whose file no longer exists are dropped here, so stale entries never reach the
     * results. The type text is the path with the storage root replaced by an uppercase label.
     * contains and replace are used, so a root appearing anywhere in the path is matched and
     * replaced.
     */
    private void addResultList(String path) {
        File ff = new File(path);
        FileListInfo fileListInfo = new FileListInfo();
        if (ff.exists()) {
            fileListInfo.setName(ff.getName());
            fileListInfo.setPath(ff.getPath());
            if (ff.getPath().contains(Util.rootPath)) {
                String text = ff.getPath().replace(Util.rootPath, getString(R.string.internal_storage).toUpperCase());
                fileListInfo.setType(text);
            } else if (Util.getSdPath() != null) {
                // On the SD branch, a path that lies under neither root gets an empty type text.
                String text = ff.getPath().contains(Util.getSdPath()) ? ff.getPath().replace(Util.getSdPath(), getString(R.string.external_storage).toUpperCase()) : "";
                fileListInfo.setType(text);
            } else {
                fileListInfo.setType("");
            }
            fileListInfo.setDate(ff.lastModified());
            fileListInfo.setSize(ff.length());
            // No icon is loaded here, so results carry a null icon.
            fileListInfo.setIcon(null);
            resultList.add(fileListInfo);
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Keeps the default return value, so the service does not ask for onRebind when clients
        // bind again.
        return super.onUnbind(intent);
    }

    // Class used for the client Binder.
    public class SearchServiceBinder extends Binder {
        public SearchService getService() {
            // Return this instance so clients can call public methods
            return SearchService.this;
        }
    }

    /**
     * Must be set before startSearch for the callbacks to reach anyone. Passing null silences
     * every callback.
     */
    public void setListener(SearchFragment.SearchListener callback) {
        this.mCallback = callback;
    }
}
