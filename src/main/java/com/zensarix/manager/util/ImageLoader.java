package com.zensarix.manager.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import com.zensarix.manager.listener.ImageListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.compress.utils.IOUtils;

/*
 * get Icon, Thumbnail by file extension
 * 
 */

public abstract class ImageLoader implements Runnable, ImageListener {
	private Context context;
	private File path;
	private InputStream inputStream;
	private File tmpFile;
	private Drawable drawable;
	private Handler mHandler;

	/**
	 * The Handler is bound to the thread that builds this loader, so getImage later runs on that
	 * thread, which must have a Looper.
	 */
	public ImageLoader(Context context, File path) {
		this.context = context;
		this.path = path;
		mHandler = new Handler();
	}

	public ImageLoader(Context context, File path, InputStream inputStream) {
		this.context = context;
		this.path = path;
		this.inputStream = inputStream;
		mHandler = new Handler();

	}

	@Override
	public void run() {
		if (inputStream != null) {
			String mType = Util.getFileMimeType(path);
			// Only these types are copied out of the stream; for any other type, or with no
			// stream, the icon comes from path alone, and the stream is closed unread.
			if (mType.startsWith("application/vnd.android.package-archive")|| mType.startsWith("image/") 
					|| mType.startsWith("video/") || mType.startsWith("audio/")) {
				// copy the stream to a temporary file so an icon can be made from it
				OutputStream outputStream = null;
				try {
					if (inputStream != null) {
						// The temp copy keeps the extension of path, so it is named with the same
						// file type as the original.
						tmpFile = File.createTempFile( "tmp", "." + Util.getFileExtension(path.getName()));
						tmpFile.deleteOnExit();
						outputStream = new FileOutputStream(tmpFile);
						IOUtils.copy(inputStream, outputStream);
					}
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					IOUtils.closeQuietly(inputStream);
					IOUtils.closeQuietly(outputStream);
				}

				// tmpFile stays null if creating it failed; the copy is deleted as soon as the
				// icon has been made.
				if (tmpFile != null) {
					drawable = Util.getFileIcon(context, tmpFile);
					tmpFile.delete();
				}
			} else {
				IOUtils.closeQuietly(inputStream);
				drawable = Util.getFileIcon(context, path);
			}

		} else {
			drawable = Util.getFileIcon(context, path);
		}

		// getImage is called only when an icon was made, and it is posted to the Handler's thread
		// rather than called from run().
		if (drawable != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					getImage(drawable);
				}
			});

		}

	}

	@Override
	public abstract void getImage(Drawable drawable);

}
