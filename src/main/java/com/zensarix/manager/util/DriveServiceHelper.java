/*
 * Wraps a Drive client so that each operation runs on one private single-thread executor and
 * reports back through a Play services Task. Most methods create a TaskCompletionSource and queue
 * a Runnable. The Runnable returns early if the task is already complete, makes the blocking Drive
 * call, then sets either the result or the IOException. With one worker thread, queued requests
 * run one at a time in the order they were submitted. The two listing methods page through
 * files().list, turn each File into a GoogleDriveFileHolder and set the shared isLoading flag
 * while they run.
 */
package com.zensarix.manager.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.IOUtils;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.zensarix.manager.R;
import com.zensarix.manager.abstraction.GoogleDriveFileHolder;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A utility for performing operations on Drive files via the REST API.
 */
public class DriveServiceHelper {
    /**
     * One worker per helper: calls on the same instance never overlap, and a slow request delays
     * every request queued after it.
     */
    private final Executor mExecutor = Executors.newSingleThreadExecutor();
    private final Drive mDriveService;
    /**
     * Volatile so that a thread polling isLoading() sees writes made on the worker thread; both
     * listing methods write it.
     */
    private volatile boolean isLoading=false;

    public DriveServiceHelper(Drive driveService) {
        mDriveService = driveService;
    }

    /**
     * Root URL of the Drive server: the system property drive.rootUrl, or Google's address.
     */
    public static String rootUrl() {
        return System.getProperty("drive.rootUrl", Drive.DEFAULT_ROOT_URL);
    }

    public static Drive getDriveService(Context context) {
        GoogleAccountCredential credential =
                GoogleAccountCredential.usingOAuth2(
                        context, Collections.singleton(DriveScopes.DRIVE));

        // getLastSignedInAccount returns null when no account is signed in, and the chained
        // getAccount call then throws, so this must run after sign-in.
        credential.setSelectedAccount(GoogleSignIn.getLastSignedInAccount(context).getAccount());
        // Uses the Android HTTP transport and Gson for JSON, and the credential authorizes each
        // request; rootUrl() lets the drive.rootUrl property redirect every call.
        Drive googleDriveService =
                new Drive.Builder(
                        AndroidHttp.newCompatibleTransport(),new GsonFactory(), credential)
                        .setRootUrl(rootUrl())
                        .setApplicationName("Neuron")
                        .build();

        return googleDriveService;
    }
    /**
     * Creates a file in the given folder and returns the folder ID.
     */
    public Task<String> createFile(final String path, final String name,final String mime) {
        // The caller receives this task at once. It completes later on the worker thread, either
        // with path or with the IOException from the request.
        final TaskCompletionSource taskCompletionSource = new TaskCompletionSource();
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if(taskCompletionSource.getTask().isComplete()){
                    return;
                }
                // setParents takes Drive ids, so path must be a folder id such as the "root" alias
                // used by queryFiles, not a slash-separated path.
                File metadata = new File()
                        .setParents(Collections.singletonList(path))
                        .setMimeType(mime)
                        .setName(name);

                try {
                    if(taskCompletionSource.getTask()!=null && taskCompletionSource.getTask().isComplete()){
                        return;
                    }
                    // Only metadata is sent, so the new file has no content. The created File in
                    // the response is ignored.
                    mDriveService.files().create(metadata).execute();
                    taskCompletionSource.setResult(path);
                } catch (IOException e) {
                    // The guard stops a second outcome from being set, which TaskCompletionSource
                    // refuses by throwing.
                    if (!taskCompletionSource.getTask().isComplete()) {
                        taskCompletionSource.setException(e);
                        e.printStackTrace();
                    }
                }
            }
        });
        return taskCompletionSource.getTask();
    }

    /**
     * Creates a folder in the given parent folder and returns the parent folder ID.
     */
    public Task<String> createFolder(final String path, final String name) {
        final TaskCompletionSource taskCompletionSource = new TaskCompletionSource();
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if(taskCompletionSource!=null && taskCompletionSource.getTask().isComplete()){
                    return;
                }
                // The Drive folder MIME type is what makes create produce a folder rather than a
                // file.
                File metadata = new File()
                        .setParents(Collections.singletonList(path))
                        .setMimeType("application/vnd.google-apps.folder")
                        .setName(name);

                try {
                    if(taskCompletionSource!=null && taskCompletionSource.getTask().isComplete()){
                        return;
                    }
                    mDriveService.files().create(metadata).execute();
                    // Resolves with the parent id passed in; the new folder's own id is not
                    // returned.
                    taskCompletionSource.setResult(path);
                } catch (IOException e) {
                    if (!taskCompletionSource.getTask().isComplete()) {
                        taskCompletionSource.setException(e);
                        e.printStackTrace();
                    }
                }
            }
        });
        return taskCompletionSource.getTask();
    }



    /**
     * Updates the name of a file.
     */
    public Task<String> rename(final String fileId, final String fileName) {
        final TaskCompletionSource taskCompletionSource = new TaskCompletionSource();
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if(taskCompletionSource!=null && taskCompletionSource.getTask().isComplete()){
                    return;
                }
                try {
                    if(taskCompletionSource!=null && taskCompletionSource.getTask().isComplete()){
                        return;
                    }
                    // A File that holds only the name works as a patch: update changes only the
                    // fields that are set, so every other property of the entry is kept.
                    File fileMetadata = new File();
                    fileMetadata.setName(fileName);

                    mDriveService.files().update(fileId,fileMetadata).execute();
                    // Resolves with the same id the caller passed in.
                    taskCompletionSource.setResult(fileId);
                } catch (IOException e) {
                    if (!taskCompletionSource.getTask().isComplete()) {
                        taskCompletionSource.setException(e);
                        e.printStackTrace();
                    }
                }
            }
        });
        return taskCompletionSource.getTask();
    }
    /**
     * Clears the trashed flag on one entry by id and resolves with that id.
     */
    public Task<String> restore(final String fileId) {
        final TaskCompletionSource taskCompletionSource = new TaskCompletionSource();
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if(taskCompletionSource!=null && taskCompletionSource.getTask().isComplete()){
                    return;
                }
                try {
                    if(taskCompletionSource!=null && taskCompletionSource.getTask().isComplete()){
                        return;
                    }
                    File fileMetadata = new File();
                    // Only trashed is set, so the update touches no other field.
                    fileMetadata.setTrashed(false);

                    mDriveService.files().update(fileId,fileMetadata).execute();
                    taskCompletionSource.setResult(fileId);
                } catch (IOException e) {
                    if (!taskCompletionSource.getTask().isComplete()) {
                        taskCompletionSource.setException(e);
                        e.printStackTrace();
                    }
                }
            }
        });
        return taskCompletionSource.getTask();
    }

    public Task<String> restore(final ArrayList<GoogleDriveFileHolder> data) {
        final TaskCompletionSource taskCompletionSource = new TaskCompletionSource();
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if(taskCompletionSource!=null && taskCompletionSource.getTask().isComplete()){
                    return;
                }
                try {
                    if(taskCompletionSource!=null && taskCompletionSource.getTask().isComplete()){
                        return;
                    }
                    // One metadata object is reused for every request. Each entry gets its own
                    // update, in list order. If a request throws, the loop stops there: earlier
                    // entries stay restored, later ones are untouched and the task fails. An empty
                    // list resolves with "" without sending any request.
                    File fileMetadata = new File();
                    fileMetadata.setTrashed(false);
                    for (int i = 0; i < data.size(); i++) {
                        mDriveService.files().update(data.get(i).getId(),fileMetadata).execute();
                    }
                    taskCompletionSource.setResult("");
                } catch (IOException e) {
                    if (!taskCompletionSource.getTask().isComplete()) {
                        taskCompletionSource.setException(e);
                        e.printStackTrace();
                    }
                }
            }
        });
        return taskCompletionSource.getTask();
    }
    public Task<String> moveToRecycleBin(final ArrayList<GoogleDriveFileHolder> data) {
        final TaskCompletionSource taskCompletionSource = new TaskCompletionSource();
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if(taskCompletionSource!=null && taskCompletionSource.getTask().isComplete()){
                    return;
                }
                try {
                    if(taskCompletionSource!=null && taskCompletionSource.getTask().isComplete()){
                        return;
                    }
                    File fileMetadata = new File();
                    // Same loop as restore, but it sets trashed to true. A failure leaves entries
                    // before the failing one in the bin and the task fails with that exception.
                    fileMetadata.setTrashed(true);
                    for (int i = 0; i < data.size(); i++) {
                        mDriveService.files().update(data.get(i).getId(),fileMetadata).execute();
                    }
                    taskCompletionSource.setResult("");
                } catch (IOException e) {
                    if (!taskCompletionSource.getTask().isComplete()) {
                        taskCompletionSource.setException(e);
                        e.printStackTrace();
                    }
                }
            }
        });
        return taskCompletionSource.getTask();
    }
    public Task<About> getAbout() {
        // Tasks.call runs the lambda on the worker thread, and the fields mask limits the reply to
        // user and storageQuota. An IOException is only logged and the task still succeeds with
        // null, so callers must check the About for null.
        return Tasks.call(mExecutor, () -> {
            // Retrieve the user and storage quota information.
            About aboutFile = null;
            try {
                aboutFile = mDriveService.about()
                        .get()
                        .setFields("user, storageQuota")
                        .execute();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return aboutFile;
        });
    }

    public Task<Drawable> getGoogleProfile(final Context context,final GoogleAccountCredential credential) {
        // Requests the userinfo JSON from rootUrl() plus a path, with the credential's OAuth token
        // as a query parameter, and reads the picture URL. It then downloads that image to a temp
        // file and resolves with Util.getCompressedIcon for the file.
        final TaskCompletionSource taskCompletionSource = new TaskCompletionSource();
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if(taskCompletionSource!=null && taskCompletionSource.getTask().isComplete()){
                    return;
                }
                URL url = null;
                try {
                    if(taskCompletionSource!=null && taskCompletionSource.getTask().isComplete()){
                        return;
                    }
                    // getToken can block and throws GoogleAuthException when authorization fails;
                    // the outer catch turns that into the task's exception.
                    url = new URL(rootUrl() + "oauth2/v1/userinfo?access_token=" + credential.getToken());

                    try {
                        StringBuffer sb = new StringBuffer();
                        InputStream is = url.openStream();
                        try {
                            // readLine drops line breaks, and the JSON parser does not need them.
                            BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));

                            String line;
                            while ((line = br.readLine()) != null) {
                                sb.append(line);
                            }
                        } finally {
                            if (is != null) {
                                is.close();
                            }
                        }
                        // Wrapping the single response object in brackets lets it parse as a
                        // one-element JSONArray. getString throws JSONException if the element has
                        // no "picture" key.
                        String response = "[" + sb.toString() + "]";
                        JSONArray sONArry = new JSONArray(response);
                        String picture = null;

                        for (int i = 0; i < sONArry.length(); i++) {
                            JSONObject sONObjt = sONArry.getJSONObject(i);
                            picture = sONObjt.getString("picture");
                        }

                        if (picture != null) {
                            URL url_value = new URL(picture);
                            // The picture is fetched with a plain HttpURLConnection and no Drive
                            // credentials.
                            HttpURLConnection con = (HttpURLConnection) url_value.openConnection();
                            java.io.File tmpFile = null;
                            try {
                                InputStream inputStream = con.getInputStream();
                                try {
                                    // Copy the profile picture into a temporary file
                                    tmpFile=java.io.File.createTempFile("tempImage",".jpg");
                                    // deleteOnExit is a fallback; the finally block below deletes
                                    // the file as soon as the icon has been built.
                                    tmpFile.deleteOnExit();
                                    OutputStream outputStream = new FileOutputStream(tmpFile);
                                    try {
                                        IOUtils.copy(inputStream, outputStream);
                                    } finally {
                                        outputStream.close();
                                    }
                                } finally {
                                    if (inputStream != null) {
                                        inputStream.close();
                                    }
                                }
                                // This runs only after both streams are closed, so
                                // getCompressedIcon reads a fully written file.
                                if(!taskCompletionSource.getTask().isComplete()){
                                    taskCompletionSource.setResult(Util.getCompressedIcon(context,tmpFile));
                                }
                            } finally {
                                if (tmpFile != null) {
                                    tmpFile.delete();
                                }
                                con.disconnect();
                            }

                        }
                    } catch (IOException e) {
                        // Read, download and JSON errors fail the task here. The outer catches
                        // handle errors from building the URL and from getToken.
                        e.printStackTrace();
                        if (!taskCompletionSource.getTask().isComplete()) {
                            taskCompletionSource.setException(e);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (!taskCompletionSource.getTask().isComplete()) {
                            taskCompletionSource.setException(e);
                        }
                    }
                } catch (IOException e) {
                    // Reached for a malformed URL or a token IOException, before any download
                    // starts.
                    if (!taskCompletionSource.getTask().isComplete()) {
                        taskCompletionSource.setException(e);
                        e.printStackTrace();
                    }
                }catch (GoogleAuthException e){
                    e.printStackTrace();
                    if (!taskCompletionSource.getTask().isComplete()) {
                        taskCompletionSource.setException(e);
                    }
                }

            }
                });


        return taskCompletionSource.getTask();
    }
    public Task<ArrayList<GoogleDriveFileHolder>> queryTrashedFiled(final Context context, final CancellationToken token) {

        // Passing the token links this task to the caller: after cancellation the task is already
        // complete, so queued work returns early and a late result is dropped.
        final TaskCompletionSource taskCompletionSource = new TaskCompletionSource(token);
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if(taskCompletionSource!=null && taskCompletionSource.getTask().isComplete()){
                    return;
                }
                ArrayList<GoogleDriveFileHolder> datas=new ArrayList<>();
                List<File> folders = new ArrayList<File>();
                GoogleDriveFileHolder dataFile;
                String pageToken = null;



                // Matches every trashed item in the Drive, whatever its parent; String.format with
                // no arguments returns the text unchanged.
                String q = String.format("trashed=true");
                try {
                    isLoading=true;
                    // Requests pages of up to 1000 items until a reply has no nextPageToken,
                    // keeping the same query and field mask each time. For example, 2,500 matches
                    // take at least three requests.
                    do {
                        FileList result = mDriveService.files().list()
                                .setQ(q)
                                .setSpaces("drive")
                                .setPageSize(1000)
                                .setPageToken(pageToken)
                                .setFields("nextPageToken, files(id, name, size, modifiedTime, thumbnailLink, mimeType)")
                                .execute();
                        folders.addAll(result.getFiles());
                        pageToken = result.getNextPageToken();
                        if (pageToken == null) {
                            break;
                        }
                    } while (true);

                    for(int i=0; i< folders.size(); i++) {
                        dataFile = new GoogleDriveFileHolder();
                        dataFile.setName(folders.get(i).getName());
                        dataFile.setCreatedTime(folders.get(i).getCreatedTime());
                        dataFile.setModifiedTime(folders.get(i).getModifiedTime());

                        // Folders get the shared folder icon and a label made of the localized
                        // folder word and the modified date. Files get no icon here, keep their
                        // thumbnail link and get a label made of the formatted size and the date.
                        if (folders.get(i).getMimeType().equals("application/vnd.google-apps.folder")) {
                            dataFile.setDirectory(true);
                            dataFile.setFIle(false);
                            dataFile.setIcon(Util.getCenterFolder(context, 1000, null));
                            // getValue is called on modifiedTime for every entry, which works
                            // because that field is in the requested mask.
                            dataFile.setType(context.getString(R.string.folder) + " / " + Util.getDate(folders.get(i).getModifiedTime().getValue()));

                        } else {
                            dataFile.setDirectory(false);
                            dataFile.setFIle(true);
                            dataFile.setIcon(null);
                            // Entries with no reported size are stored as 0 bytes, so getFileSize
                            // always receives a number.
                            if (folders.get(i).getSize() != null) {
                                dataFile.setSize(folders.get(i).getSize());
                            }else{
                                dataFile.setSize(0L);
                            }
                            dataFile.setThumbNailLink(folders.get(i).getThumbnailLink());
                            dataFile.setType(Util.getFileSize(dataFile.getSize()) + " / " + Util.getDate(folders.get(i).getModifiedTime().getValue()));
                        }
                        dataFile.setTrashed(true);
                        dataFile.setId(folders.get(i).getId());
                        dataFile.setMimeType(folders.get(i).getMimeType());
                        datas.add(dataFile);


                    }
                    // If the token was cancelled during the listing, the task is already complete
                    // and the collected list is dropped.
                    if(!taskCompletionSource.getTask().isComplete()) {
                        taskCompletionSource.setResult(datas);
                    }
                    // Reset on both the success path and the IOException path.
                    isLoading=false;
                } catch (IOException e) {
                    if(!taskCompletionSource.getTask().isComplete()) {
                        taskCompletionSource.setException(e);

                    }
                    isLoading=false;
                    e.printStackTrace();
                }
            }
        });
        return taskCompletionSource.getTask();
    }
    public Task<ArrayList<GoogleDriveFileHolder>> queryFiles(final Context context, final String id, final CancellationToken token) {

        // Lists the non-trashed direct children of folder id, or of the Drive root when id is
        // null. Paging, conversion and cancellation work as in queryTrashedFiled.
        final TaskCompletionSource taskCompletionSource = new TaskCompletionSource(token);
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if(taskCompletionSource!=null && taskCompletionSource.getTask().isComplete()){
                    return;
                }
                ArrayList<GoogleDriveFileHolder> datas=new ArrayList<>();
                List<File> folders = new ArrayList<File>();
                GoogleDriveFileHolder dataFile;
                String pageToken = null;
                String path="root";

                if (id != null) {
                    path = id;
                }


                // The id is placed between single quotes without escaping, so it must be a plain
                // Drive id. For a null id the query reads 'root' in parents and trashed=false.
                String q = String.format("'%s' in parents and trashed=false", path);
                try {
                    isLoading=true;
                    do {
                        FileList result = mDriveService.files().list()
                                .setQ(q)
                                .setSpaces("drive")
                                .setPageSize(1000)
                                .setPageToken(pageToken)
                                .setFields("nextPageToken, files(id, name, size, modifiedTime, thumbnailLink, mimeType)")
                                .execute();
                        folders.addAll(result.getFiles());
                        pageToken = result.getNextPageToken();
                        if (pageToken == null) {
                            break;
                        }
                    } while (true);

                    for(int i=0; i< folders.size(); i++) {
                        dataFile = new GoogleDriveFileHolder();
                        dataFile.setName(folders.get(i).getName());
                        dataFile.setCreatedTime(folders.get(i).getCreatedTime());
                        dataFile.setModifiedTime(folders.get(i).getModifiedTime());

                        if (folders.get(i).getMimeType().equals("application/vnd.google-apps.folder")) {
                            dataFile.setDirectory(true);
                            dataFile.setFIle(false);
                            dataFile.setIcon(Util.getCenterFolder(context, 1000, null));
                            dataFile.setType(context.getString(R.string.folder) + " / " + Util.getDate(folders.get(i).getModifiedTime().getValue()));

                        } else {
                            dataFile.setDirectory(false);
                            dataFile.setFIle(true);
                            dataFile.setIcon(null);
                            if (folders.get(i).getSize() != null) {
                                dataFile.setSize(folders.get(i).getSize());
                            }else{
                                dataFile.setSize(0L);
                            }
                            dataFile.setThumbNailLink(folders.get(i).getThumbnailLink());
                            dataFile.setType(Util.getFileSize(dataFile.getSize()) + " / " + Util.getDate(folders.get(i).getModifiedTime().getValue()));
                        }
                        // Every entry is flagged as not trashed, which matches the query filter;
                        // queryTrashedFiled sets true instead.
                        dataFile.setTrashed(false);
                        dataFile.setId(folders.get(i).getId());
                        dataFile.setMimeType(folders.get(i).getMimeType());
                        datas.add(dataFile);


                    }
                    if(!taskCompletionSource.getTask().isComplete()) {
                        taskCompletionSource.setResult(datas);
                    }
                    isLoading=false;
                } catch (IOException e) {
                    if(!taskCompletionSource.getTask().isComplete()) {
                        taskCompletionSource.setException(e);

                    }
                    isLoading=false;
                    e.printStackTrace();
                }
            }
        });
        return taskCompletionSource.getTask();
    }





    /**
     * Both listing methods write this flag and the worker runs one task at a time. So it is true
     * from a listing's first page request until that listing finishes or fails with an
     * IOException.
     */
    public boolean isLoading() {
        return isLoading;
    }
}
