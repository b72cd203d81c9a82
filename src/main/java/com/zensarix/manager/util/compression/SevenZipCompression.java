/*
 * Reads, lists and builds 7z archives through Commons Compress, reporting progress to a
 * ProgressListener and, in background mode, to notifications. Extraction and compression first
 * count the selected files and bytes, signal onExit(2), then process entries, signalling onExit(0)
 * on success or onExit(3) then onExit(4) after a stop. Another thread stops the work by setting
 * isRunning to false, which every copy loop checks before each buffer. Counters and the last file
 * name and path live in fields that the notification code reads, and they are never reset, so they
 * keep adding up across calls on one instance.
 */
package com.zensarix.manager.util.compression;

import android.content.Context;
import android.util.Log;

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
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.apache.commons.compress.utils.IOUtils;

public class SevenZipCompression {
	private ProgressListener mCallback;
	/**
	 * Compared with the ChooseDialog modes when an extracted file already exists; -1 means no
	 * choice was made and leads to renaming.
	 */
	private int mode = -1;
	private int totalCount = 0;
	private int progressCount = 0;
	/**
	 * Set to the selected byte total, then lowered by each chunk copied, so during copying it
	 * holds the bytes still to go, which feeds the ETA.
	 */
	private long totalSize = 0;
	private String folderPath;
	private String progressName;
	private String progressPath;
	/**
	 * Volatile because it is set from another thread to stop the work at the next buffer.
	 */
	private volatile boolean isRunning = true;
	private volatile boolean isBackGround = false;

	public void setBackGround(boolean isBackGround) {
		this.isBackGround = isBackGround;
	}

	/**
	 * Returns the entry names under the selected entries, with the selection's parent path
	 * removed. E.g. selecting "a/b" turns "a/b/c.txt" into "b/c.txt". A selected file is dropped
	 * from tmp once its own entry is met.
	 */
	public ArrayList<String> getInnerList(String path, ArrayList<String> entry)
			throws IOException {
		SevenZFile sevenZFile = new SevenZFile(new File(path));
		SevenZArchiveEntry ze;
		String name;
		ArrayList<String> tmp = new ArrayList<String>();
		ArrayList<String> result = new ArrayList<String>();
		tmp.addAll(entry);
		while (true) {
			ze = sevenZFile.getNextEntry();
			if (ze != null) {
				name = ze.getName();
				// A leading and a trailing slash are stripped so names compare against plain paths
				// such as "a/b".
				if (name.charAt(0) == '/') {
					name = name.substring(1);
				}

				if (name.charAt(name.length() - 1) == '/') {
					name = name.substring(0, name.length() - 1);
				}
				
				// Selected folders are never removed from tmp, so this early stop happens only
				// when every selection is a file and all have been found.
				if(tmp.isEmpty()){
					break;
				}

				for (int i = 0; i < tmp.size(); i++) {
					// An exact match on a file is a selected file; removing it means no later
					// entry is checked against it.
					if (name.equals(tmp.get(i)) && !ze.isDirectory()) {
						if (tmp.get(i).contains("/")) {
							name = name.substring(tmp.get(i).lastIndexOf("/") + 1);
						}
						result.add(name);
						tmp.remove(i);
						break;
					} else if (name.equals(tmp.get(i)) || name.startsWith(tmp.get(i) + "/")) {
						if (tmp.get(i).contains("/")) {
							name = name.substring(tmp.get(i).lastIndexOf("/") + 1);
						}
						result.add(name);
						break;
					}

				}

			} else {
				break;
			}

		}
		sevenZFile.close();

		return result;
	}

	/**
	 * Extracts only the selected entries, and whatever lies under selected folders, into target,
	 * dropping each selection's parent path from the output path. The first pass only counts, and
	 * the second pass writes. Selected files are removed from the caller's children list as they
	 * are extracted.
	 */
	public void unSeven(Context context, String source, String target,
			ArrayList<String> children) throws IOException {

		SevenZFile sevenZFile = new SevenZFile(new File(source));

		byte[] buffer = new byte[8192];
		SevenZArchiveEntry ze;
		String name;
		Boolean isOK = false;
		ArrayList<String> tmp = new ArrayList<String>();
		tmp.addAll(children);

		// first pass: count the selected entries and their total size
		while (true) {
			ze = sevenZFile.getNextEntry();
			if (ze != null) {
				name = ze.getName();

				if (name.charAt(0) == '/') {
					name = name.substring(1);
				}

				if (name.charAt(name.length() - 1) == '/') {
					name = name.substring(0, name.length() - 1);
				}

				if(tmp.isEmpty()){
					break;
				}

				// Uses the same matching as getInnerList, so totalCount and totalSize cover
				// exactly the entries that the second pass extracts.
				for (int i = 0; i < tmp.size(); i++) {
					if (name.equals(tmp.get(i)) && !ze.isDirectory()) {
						totalCount++;
						totalSize += ze.getSize();
						tmp.remove(i);
						break;
					} else if (name.equals(tmp.get(i)) || name.startsWith(tmp.get(i) + "/")) {
						totalCount++;
						totalSize += ze.getSize();
						break;
					}
				}

			} else {
				break;
			}

		}
		sevenZFile.close();
		// The first pass moved the reader forward, so the archive is opened again to start from
		// its first entry.
		sevenZFile = new SevenZFile(new File(source));
		if (mCallback != null) {
			mCallback.onExit(2);
		}
		File outFile = null;
		File partialFile = null;
		try {
		while (isRunning == true) {
			ze = sevenZFile.getNextEntry();
			if (ze != null) {
				name = ze.getName();

				// Reset below for every matched entry; entries that match nothing are skipped
				// before this value is used.
				outFile = new File(target, name);

				if (name.charAt(0) == '/') {
					name = name.substring(1);
				}

				if (name.charAt(name.length() - 1) == '/') {
					name = name.substring(0, name.length() - 1);
				}

				isOK = false;
				for (int i = 0; i < children.size(); i++) {
					if (name.equals(children.get(i)) && !ze.isDirectory()) {
						if (children.get(i).contains("/")) {
							name = name.substring(children.get(i).lastIndexOf("/") + 1);
						}
						outFile = new File(target, name);
						isOK = true;
						children.remove(i);
						break;
					} else if (name.equals(children.get(i)) || name.startsWith(children.get(i) + "/")) {
						if (children.get(i).contains("/")) {
							name = name.substring(children.get(i).lastIndexOf(
									"/") + 1);
						}
						outFile = new File(target, name);
						isOK = true;
						break;
					}
				}
				if (isOK == false) {
					continue;
				}
				// Canonical paths resolve ".." parts, so an entry whose output would land outside
				// target is skipped.
				if (!isInsideFolder(new File(target), outFile)) {
					continue;
				}

				FileOutputStream outputStream;
				// Folders are created but not counted, so progressCount counts only files.
				if (ze.isDirectory()) {
					Util.ensureDestDir(context, outFile);
					continue;
				} else {

					String originalName = progressName = outFile.getName();
					progressPath = target;

					if (mCallback != null) {
						mCallback.refreshProgress(originalName, progressCount,
								totalCount);

					}

					if (isBackGround) {
						NotificationUtil.addAction(1,
								progressPath);
						NotificationUtil.progressNotification(progressName,
								progressCount, totalCount);
					}

					final String targetFolder = Util.ensureDestDir(context,
							new File(outFile.getParent()));

					final File targetFile = new File(targetFolder,
							outFile.getName());
					outFile = targetFile;
					if (targetFile.exists() == true) {
						// When a file already exists: skip leaves it and writes nothing, rename
						// and the unset mode pick a free name through getValidateFileName, and
						// overwrite deletes an existing file, through the document API on an SD
						// card path, but renames when the existing item is a folder.
						if (mode == ChooseDialog.SKIP_MODE) {
							continue;
						} else if (mode == ChooseDialog.RENAME_MODE) {
							String deFaultName = Util.getFileNmae(targetFile.getName());

							String fixedName = Util.getValidateFileName(
									targetFile.getName(), deFaultName,
									Util.getFileExtension(targetFile),
									new File(targetFile.getParent()), 1);
							outFile = new File(targetFile.getParent(), fixedName);

						} else if (mode == ChooseDialog.OVERWRITE_MODE) {
							if (targetFile.isFile()) {
								if (Util.isSdPath(target)) {
									Util.getDocumentFromFilePath(context,targetFile.getPath()).delete();
								} else {
									targetFile.delete();
								}
							} else {
								String fixedName = Util.getValidateFileName(targetFile.getName(),
										Util.getFileNmae(targetFile.getName()),
										Util.getFileExtension(targetFile),
										new File(targetFile.getParent()), 1);
								outFile = new File(targetFile.getParent(), fixedName);
							}

						} else if (mode == -1) {
							String fixedName = Util.getValidateFileName(targetFile.getName(),
									Util.getFileNmae(targetFile.getName()),
									Util.getFileExtension(targetFile),
									new File(targetFile.getParent()), 1);
							outFile = new File(targetFile.getParent(), fixedName);
						}

					}

					if (Util.isSdPath(target)) {
						outputStream = (FileOutputStream) Util
								.getOutputStreamFromDocument(context, name,
										outFile.getPath());
					} else {
						outputStream = new FileOutputStream(outFile);
					}

					BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(
							outputStream);
					// Marks the file being written; it is cleared only when the entry is read to
					// its end, so after a stop it still names the unfinished file.
					partialFile = outFile;
					int count;
					try {

					long before = System.currentTimeMillis();
					long progressSize = 0;
					while (isRunning == true) {
						count = sevenZFile.read(buffer);
						if (count < 0) {
							partialFile = null;
							break;
						}
						bufferedOutputStream.write(buffer, 0, count);
						progressSize += count;
						totalSize -= count;
						long after = System.currentTimeMillis();
						long time = after - before;
						// No speed or ETA is reported until at least one millisecond has passed
						// since this entry started.
						if (time != 0) {
							float speed = Util.getMBps(progressSize, time);
							String eTime = Util.getETA(progressSize, totalSize, time);

							if (mCallback != null) {
								mCallback.refreshProgressFile(progressSize,
										ze.getSize(), speed, eTime);
							}

						}

					}

					} finally {
						bufferedOutputStream.close();
					}
					progressCount++;

				}
			} else {
				break;
			}
		}

		} finally {
			sevenZFile.close();
		}
		// Still running here means the loop ran out of entries instead of being stopped.
		if (isRunning == true) {
			if (mCallback != null) {
				mCallback.onExit(0);
			}

			if(isBackGround){
				NotificationUtil.onFinished(R.string.operation_completed);
			}

		} else {

			if (mCallback != null) {
				mCallback.onExit(3);
			}

			// partialFile is the entry still being written when the stop came, so its partial
			// output is removed.
			if (partialFile != null && partialFile.exists()) {
				partialFile.delete();
			}
			
			if (mCallback != null) {
				mCallback.onExit(4);
			}
			if(isBackGround){
				NotificationUtil.onFinished(R.string.operation_caceled);
			}
		}
	}

	/**
	 * Fills treeNode with one level of the archive: for each entry the path part at the 1-based
	 * position depth becomes a child, once per distinct name. Example: entry "a/b/c.txt" at depth
	 * 2 under node path "a" gives child "b" with path "a/b", marked as a folder because deeper
	 * parts follow. At depth 1 the root gets "a" with path "a".
	 */
	public void getFileList(Context context, String innerPath, TreeNode treeNode,
			int depth) throws IOException {
		SevenZFile sevenZFile = new SevenZFile(new File(innerPath));
		SevenZArchiveEntry ze;
		String name;
		Boolean isOk = false;
		while (true) {
			ze = sevenZFile.getNextEntry();
			if (ze != null) {
				name = ze.getName();
				isOk = false;
				if (name.charAt(0) == '/') {
					name = name.substring(1);
				}

				String[] nameSplit = name.split("/");

				if (ze.isDirectory() == true) {
					isOk = true;
				} else {
					isOk = false;
				}

				// Entries with too few path parts have nothing at this level and are skipped.
				if (depth - 1 < nameSplit.length) {
					FileListInfo data = new FileListInfo();
					data.setName(nameSplit[depth - 1]);
					// From depth 2 on, only entries under this node's path count; at depth 1 every
					// entry does.
					if (depth - 2 >= 0) {
						// The entry must lie under this node's full path.
						if (!name.startsWith(treeNode.getData().getPath() + File.separator)) {
							continue;
						}
					}

					// A node with no parent is the root, so its children's paths are just their
					// names.
					if (treeNode.getParent() != null) {
						data.setPath(treeNode.getData().getPath()
								+ File.separator + data.getName());
					} else {
						data.setPath(data.getName());
					}

					if (treeNode != null) {
						Boolean isRedundant = false;
						List<TreeNode> tmp = treeNode.getChildList();
						// The first entry giving a name decides its fields, so a folder known only
						// from a file path takes its date from that file.
						for (int i = 0; i < tmp.size(); i++) {
							TreeNode treeTmp = tmp.get(i);
							if (treeTmp.getData().getName()
									.equals(data.getName())) {
								isRedundant = true;
							}
						}
						if (!isRedundant) {
							// deeper path parts mean this name is a folder
							if (depth < nameSplit.length) {
								isOk = true;
							}
							if (isOk == true) {
								data.setIcon(Util.getCenterFolder(context,
										1000, null));
								data.setType(context.getString(R.string.folder) + " / "
										+ Util.getDate(ze.getLastModifiedDate().getTime()));
								data.setDirectory(true);

							} else {
								data.setSevenEntry(ze);
								data.setSize(ze.getSize());
								data.setType(Util.getFileSize(ze.getSize())
										+ " / "
										+ Util.getDate(ze.getLastModifiedDate().getTime()));
							}

							treeNode.addChild(data);
						}

					}
				}

			} else {
				break;
			}

		}
		sevenZFile.close();
		// Marks the level as read, so callers can tell filled nodes from unfilled ones.
		treeNode.setLoaded(true);
	}

	/**
	 * Builds a 7z archive of the paths in inputEntry, storing them relative to source. On an SD
	 * card path the archive is built in a temporary file under Util.rootPath, named with the
	 * current time, and copied into outputStream afterwards; otherwise it is written straight to
	 * target and outputStream is only closed.
	 */
	public void sevenZip(String target, String source, ArrayList<String> inputEntry,
			FileOutputStream outputStream) throws IOException {
		File zipFile;
		String sdcardPath = "";
		Boolean isSdcard = false;

		// on the sd card the archive is built in a temporary file and copied afterwards
		if (Util.isSdPath(target)) {
			isSdcard = true;
			sdcardPath = Util.rootPath
					+ File.separator
					+ ".tmp"
					+ System.currentTimeMillis()
					+ ".7z";
			zipFile = new File(sdcardPath);
		} else {
			zipFile = new File(target);
		}
		folderPath = isSdcard ? sdcardPath : target;

		SevenZOutputFile sevenz = new SevenZOutputFile(zipFile);

		int length = inputEntry.size();

		// Folders add their file count and byte size and files add one and their length; paths
		// that are neither add nothing.
		for (int i = 0; i < length; i++) {
			File file = new File(inputEntry.get(i));
			if (file.isDirectory()) {
				totalCount += Util.countFilesIn(file);
				totalSize += Util.getSizeFoldersIn(file);
			} else if (file.isFile()) {
				totalCount += 1;
				totalSize += file.length();
			}
		}
		if (mCallback != null) {
			mCallback.onExit(2);
		}
		try {
			if (inputEntry.size() > 0) {
				// A null path prefix stores each top-level item under its own name.
				sevenZip(null, source, inputEntry, sevenz);
			}
		} finally {
			sevenz.close();
			// On an SD card path the stream is still needed for the copy below, so it stays open
			// here.
			if (!isSdcard) {
				outputStream.close();
			}
		}

		if (isRunning == true) {
			if (isSdcard) {
				File insideFile = new File(sdcardPath);
				copyFile(insideFile, outputStream);
				if (insideFile.exists()) {
					insideFile.delete();
				}
			}
			if (mCallback != null) {
				mCallback.onExit(0);
			}
			if(isBackGround){
				NotificationUtil.onFinished(R.string.operation_completed);
			}
		} else {
			Log.e("asfdsf", "들어옴");
			if (mCallback != null) {
				mCallback.onExit(3);
			}
			// After a stop the unfinished archive is deleted, and on an SD card path so is the
			// target file the stream was opened on.
			if (zipFile.exists() == true) {
				zipFile.delete();
			}
			if (isSdcard == true) {
				outputStream.close();
				File sdcardTmp = new File(target);
				if (sdcardTmp.exists() == true) {
					sdcardTmp.delete();
				}
			}
			if (mCallback != null) {
				mCallback.onExit(4);
			}
			if(isBackGround){
				NotificationUtil.onFinished(R.string.operation_caceled);
			}
		}

	}

	/**
	 * Writes each path into sevenz, recursing into folders. Every path must start with source,
	 * since a folder's prefix is its path minus the source part. Example: with source "/s", folder
	 * "/s/docs" becomes prefix "/docs" and its file a.txt is stored as "/docs/a.txt"; such names
	 * begin with a separator, which the reading methods strip.
	 */
	public void sevenZip(String targetPath, String source, ArrayList<String> inputEntry,
			SevenZOutputFile sevenz) throws IOException {

		File zipTarget;
		SevenZArchiveEntry entry;
		byte[] buffer = new byte[8192];
		// Returning at once after a stop also ends each pending recursion level.
		if (isRunning == false || inputEntry == null) {
			return;
		}
		int length = inputEntry.size();

		for (int i = 0; i < length; i++) {
			int count;
			zipTarget = new File(inputEntry.get(i));
			if (zipTarget.isFile()) {
				if (targetPath == null) {
					entry = sevenz.createArchiveEntry(zipTarget, zipTarget.getName());
				} else {
					entry = sevenz.createArchiveEntry(zipTarget, targetPath
							+ File.separator + zipTarget.getName());
				}

				sevenz.putArchiveEntry(entry);
				FileInputStream fi = new FileInputStream(inputEntry.get(i));
				try {
				progressPath = folderPath;
				String originalName = progressName = zipTarget.getName();

				if (mCallback != null) {
					mCallback.refreshProgress(originalName, progressCount,
							totalCount);

				}

				if (isBackGround) {
					NotificationUtil.addAction(1,
							progressPath);
					NotificationUtil.progressNotification(progressName,
							progressCount, totalCount);
				}

				long before = System.currentTimeMillis();
				long progressSize = 0;
				// After a stop the loop ends early, and the entry is still closed holding the
				// bytes read so far; the caller then deletes the archive.
				while (isRunning == true) {
					count = fi.read(buffer, 0, 8192);
					if (count < 0) {
						break;
					}

					sevenz.write(buffer, 0, count);
					progressSize += count;
					totalSize -= count;
					long after = System.currentTimeMillis();
					long time = after - before;
					if (time != 0) {
						float speed = Util.getMBps(progressSize, time);
						String eTime = Util.getETA(progressSize, totalSize, time);

						if (mCallback != null) {
							mCallback.refreshProgressFile(progressSize,
									zipTarget.length(), speed, eTime);
						}
					}

				}

				progressCount++;

					sevenz.closeArchiveEntry();
				} finally {
					fi.close();
				}

			} else if (zipTarget.isDirectory()) {
				File[] array = zipTarget.listFiles();
				// A null from listFiles is treated as an empty folder.
				int arrayLength = array == null ? 0 : array.length;
				if (arrayLength > 0) {
					ArrayList<String> tmp = new ArrayList<String>();
					for (int j = 0; j < arrayLength; j++) {
						tmp.add(array[j].getPath());
					}
					sevenZip(zipTarget.getPath().substring(source.length()),
							source, tmp, sevenz);
				} else {
					// empty folders get their own entry
					if (targetPath == null) {
						// The trailing separator makes the entry a folder entry, so empty folders
						// survive in the archive.
						entry = sevenz.createArchiveEntry(zipTarget,
								zipTarget.getName() + File.separator);
					} else {
						entry = sevenz.createArchiveEntry(zipTarget, targetPath
								+ File.separator + zipTarget.getName()
								+ File.separator);
					}
					sevenz.putArchiveEntry(entry);

					sevenz.closeArchiveEntry();
				}

			}

		}

	}

	/**
	 * Copies source into outputStream in 64 KiB chunks through channels, then closes both. Errors
	 * are printed and passed on, so the caller keeps source and reports no success.
	 */
	public void copyFile(File source, FileOutputStream outputStream) throws IOException {
		FileInputStream fileInputStream = null;
		try {
			fileInputStream = new FileInputStream(source);
			FileChannel src = fileInputStream.getChannel();
			FileChannel dest = outputStream.getChannel();
			ByteBuffer buff = ByteBuffer.allocateDirect(65536);

			while (src.read(buff) != -1) {
				// Flip makes the bytes just read available to write, and clear readies the buffer
				// for the next read.
				buff.flip();
				dest.write(buff);
				buff.clear();
			}
			dest.close();
			src.close();
			outputStream.close();
			fileInputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			// The streams are closed again quietly so they are also closed when copying fails;
			// closing an already closed stream does nothing.
			IOUtils.closeQuietly(fileInputStream);
			IOUtils.closeQuietly(outputStream);
		}
	}

	/**
	 * Returns true for the folder itself or anything under it. The separator in the prefix keeps
	 * "/a/bc" from counting as inside "/a/b".
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String base = folder.getCanonicalPath();
		String path = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.equals(base) || path.startsWith(prefix);
	}

	public boolean isRunning() {
		return isRunning;
	}

	/**
	 * Setting false stops extraction or compression at its next buffer, and the run then ends with
	 * the cancel callbacks.
	 */
	public void setRunning(boolean isRunning) {
		this.isRunning = isRunning;
	}

	public void setListener(ProgressListener callback) {
		this.mCallback = callback;
	}

	/**
	 * Shows the last recorded file name, path and counts, so a notification can pick up a job
	 * already in progress.
	 */
	public void initNotification() {

		NotificationUtil.addAction(1, progressPath);

		NotificationUtil.progressNotification(progressName, progressCount,
				totalCount);

	}

	public void setMode(int mode) {
		this.mode = mode;
	}

}
