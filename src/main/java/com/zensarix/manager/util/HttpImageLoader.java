/*
 * Builds a preview icon for one Drive entry on whatever thread runs it, then passes the icon to
 * getImage through a Handler. For images and videos, it downloads the thumbnail link through the
 * Drive request factory into a temp file, and Util.getFileIcon turns that file into a drawable.
 * Any other entry gets its icon from a File built from the entry's name.
 */
package com.zensarix.manager.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.services.drive.Drive;
import com.zensarix.manager.abstraction.GoogleDriveFileHolder;
import com.zensarix.manager.listener.ImageListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public abstract class HttpImageLoader implements Runnable , ImageListener {
    private Handler mHandler;
    private Context context;
    private GoogleDriveFileHolder holder;
    private File tmpFile;
    private Drive driveService;
    private Drawable drawable;

    public HttpImageLoader(Context context, Drive driveService, GoogleDriveFileHolder holder) {
        this.context = context;
        this.holder = holder;
        this.driveService = driveService;
        // Created without a looper argument, so it binds to the constructing thread's looper, and
        // that thread must have one; getImage runs there.
        mHandler = new Handler();
    }
    @Override
    public void run() {

        String mime = holder.getMimeType();
        if (mime.startsWith("image/") || mime.startsWith("video/")) {
            try {
                // With no thumbnail link or no Drive service, this file stays empty but is still
                // passed to getFileIcon. A download error is only logged.
                tmpFile = File.createTempFile("tmp", ".jpg");
                tmpFile.deleteOnExit();
                OutputStream outputStream = new FileOutputStream(tmpFile);
                try {
                if (holder.getThumbNailLink() != null && driveService != null) {
                    HttpResponse resp =
                            driveService.getRequestFactory().buildGetRequest(new GenericUrl(holder.getThumbNailLink()))
                                    .execute();
                    if (resp != null) {
                        resp.download(outputStream);
                    }
                }
                } finally {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (tmpFile != null) {
                drawable = Util.getFileIcon(context, tmpFile);
                tmpFile.delete();
            }
        }else{

            // Builds a File from the entry's name alone and passes it to getFileIcon.
            tmpFile = new File(holder.getName());
            if (tmpFile != null) {
                drawable = Util.getFileIcon(context, tmpFile);
                tmpFile.delete();
            }
        }

        // Nothing is posted when no drawable was produced, so getImage never receives null.
        if(drawable!=null)
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    getImage(drawable);
                }
            });

    }
}
