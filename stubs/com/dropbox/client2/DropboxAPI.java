/*
 * Stand-in for the Dropbox core SDK's DropboxAPI. The "server" is the folder named by the
 * environment variable DROPBOX_ROOT (Dropbox path "/" is that folder). A file's rev is derived
 * from its length and a CRC32 of its bytes, so a changed file gets a new rev.
 */
package com.dropbox.client2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dropbox.client2.exception.DropboxException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.zip.CRC32;

/**
 * Each call normalizes its Dropbox path, maps it to a local file under the environment root and
 * acts on that file at once. Unlike the real SDK, whose calls go to the Dropbox servers, no
 * request, session check or network error ever takes place.
 */
public class DropboxAPI<SESS_T> {

	public enum ThumbSize {
		BESTFIT_320x240(320, 240);

		final int width;
		final int height;

		ThumbSize(int width, int height) {
			this.width = width;
			this.height = height;
		}
	}

	public enum ThumbFormat {
		JPEG(Bitmap.CompressFormat.JPEG);

		final Bitmap.CompressFormat format;

		ThumbFormat(Bitmap.CompressFormat format) {
			this.format = format;
		}
	}

	public static class Entry {
		public boolean isDir;
		public long bytes;
		public String size;
		public String rev;
		public List<Entry> contents = new ArrayList<Entry>();

		private final String path;

		Entry(File file, String path) throws IOException {
			this.path = path;
			isDir = file.isDirectory();
			if (!isDir) {
				bytes = file.length();
				rev = revOf(file);
			}
			size = readableSize(bytes);
		}

		public String fileName() {
			return path.substring(path.lastIndexOf('/') + 1);
		}

		public String parentPath() {
			int index = path.lastIndexOf('/');
			return index <= 0 ? "/" : path.substring(0, index);
		}
	}

	public static class DropboxFileInfo {
		private final Entry mMetadata;

		DropboxFileInfo(Entry metadata) {
			mMetadata = metadata;
		}

		public long getFileSize() {
			return mMetadata.bytes;
		}

		public Entry getMetadata() {
			return mMetadata;
		}
	}

	public static class DropboxInputStream extends FilterInputStream {
		private final DropboxFileInfo mFileInfo;

		DropboxInputStream(InputStream in, DropboxFileInfo fileInfo) {
			super(in);
			mFileInfo = fileInfo;
		}

		public DropboxFileInfo getFileInfo() {
			return mFileInfo;
		}
	}

	private final SESS_T mSession;

	public DropboxAPI(SESS_T session) {
		mSession = session;
	}

	public SESS_T getSession() {
		return mSession;
	}

	/** Describes a file or folder; a folder's entries are in contents when list is true. */
	public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev)
			throws DropboxException {
		String dbPath = normalize(path);
		File file = existing(dbPath);
		try {
			Entry entry = new Entry(file, dbPath);
			if (rev != null && !rev.equals(entry.rev))
				throw new DropboxException("no rev " + rev + " of " + dbPath);
			if (entry.isDir && list) {
				for (File child : children(file)) {
					// Reaching fileLimit here only cuts the listing short, and the hash argument
					// is never read. The real SDK fails with a 406 error when a folder holds more
					// entries than fileLimit, and with a 304 error when hash still matches the
					// folder.
					if (entry.contents.size() >= fileLimit)
						break;
					entry.contents.add(new Entry(child, child(dbPath, child.getName())));
				}
			}
			return entry;
		} catch (IOException e) {
			throw new DropboxException(e.getMessage(), e);
		}
	}

	public DropboxInputStream getFileStream(String path, String rev) throws DropboxException {
		String dbPath = normalize(path);
		File file = existing(dbPath);
		if (file.isDirectory())
			throw new DropboxException("not a file: " + dbPath);
		try {
			Entry entry = new Entry(file, dbPath);
			if (rev != null && !rev.equals(entry.rev))
				throw new DropboxException("no rev " + rev + " of " + dbPath);
			return new DropboxInputStream(new FileInputStream(file), new DropboxFileInfo(entry));
		} catch (IOException e) {
			throw new DropboxException(e.getMessage(), e);
		}
	}

	public Entry move(String fromPath, String toPath) throws DropboxException {
		String from = normalize(fromPath);
		String to = normalize(toPath);
		File source = existing(from);
		File target = newTarget(from, to);
		try {
			Files.move(source.toPath(), target.toPath());
			return new Entry(target, to);
		} catch (IOException e) {
			throw new DropboxException(e.getMessage(), e);
		}
	}

	public Entry copy(String fromPath, String toPath) throws DropboxException {
		String from = normalize(fromPath);
		String to = normalize(toPath);
		File source = existing(from);
		File target = newTarget(from, to);
		try {
			copyTree(source, target);
			return new Entry(target, to);
		} catch (IOException e) {
			throw new DropboxException(e.getMessage(), e);
		}
	}

	/**
	 * Uploads length bytes from the stream. An existing file is only replaced when parentRev is
	 * its current rev.
	 */
	public Entry putFile(String path, InputStream inputStream, long length, String parentRev,
			ProgressListener listener) throws DropboxException {
		String dbPath = normalize(path);
		File target = toFile(dbPath);
		try {
			// A conflicting upload fails here. The real SDK instead keeps the existing file and
			// stores the upload under a renamed path.
			if (target.exists()
					&& (target.isDirectory() || parentRev == null || !parentRev.equals(revOf(target))))
				throw new DropboxException("already exists: " + dbPath);
			makeParent(target);
			byte[] buffer = new byte[8192];
			long done = 0;
			OutputStream out = new FileOutputStream(target);
			try {
				while (done < length) {
					int read = inputStream.read(buffer, 0, (int) Math.min(buffer.length, length - done));
					if (read < 0)
						throw new DropboxException("upload ended after " + done + " of " + length + " bytes");
					out.write(buffer, 0, read);
					done += read;
					if (listener != null)
						listener.onProgress(done, length);
				}
			} finally {
				out.close();
				if (done < length)
					target.delete();
			}
			return new Entry(target, dbPath);
		} catch (IOException e) {
			throw new DropboxException(e.getMessage(), e);
		}
	}

	public Entry createFolder(String path) throws DropboxException {
		String dbPath = normalize(path);
		File folder = toFile(dbPath);
		if (folder.exists())
			throw new DropboxException("already exists: " + dbPath);
		if (!folder.mkdirs())
			throw new DropboxException("could not create " + dbPath);
		try {
			return new Entry(folder, dbPath);
		} catch (IOException e) {
			throw new DropboxException(e.getMessage(), e);
		}
	}

	public void delete(String path) throws DropboxException {
		String dbPath = normalize(path);
		File file = existing(dbPath);
		if (dbPath.equals("/"))
			throw new DropboxException("cannot delete the root");
		// The file or folder is removed from disk for good. The real SDK marks it deleted, so it
		// can still be restored.
		if (!deleteTree(file))
			throw new DropboxException("could not delete " + dbPath);
	}

	/** Entries under path, at any depth, whose names contain query ignoring case. */
	public List<Entry> search(String path, String query, int fileLimit, boolean includeDeleted)
			throws DropboxException {
		String dbPath = normalize(path);
		File folder = existing(dbPath);
		if (!folder.isDirectory())
			throw new DropboxException("not a folder: " + dbPath);
		List<Entry> found = new ArrayList<Entry>();
		try {
			// includeDeleted is ignored here, while the real SDK also returns deleted entries when
			// it is true.
			searchTree(folder, dbPath, query.toLowerCase(Locale.ROOT), fileLimit, found);
		} catch (IOException e) {
			throw new DropboxException(e.getMessage(), e);
		}
		return found;
	}

	/** Writes the picture at path, scaled down to fit size, to out in the given format. */
	public void getThumbnail(String path, OutputStream out, ThumbSize size, ThumbFormat format,
			ProgressListener listener) throws DropboxException {
		String dbPath = normalize(path);
		File file = existing(dbPath);
		Bitmap picture = BitmapFactory.decodeFile(file.getAbsolutePath());
		if (picture == null)
			throw new DropboxException("not a picture: " + dbPath);
		float scale = Math.min(1f, Math.min((float) size.width / picture.getWidth(),
				(float) size.height / picture.getHeight()));
		int width = Math.max(1, Math.round(picture.getWidth() * scale));
		int height = Math.max(1, Math.round(picture.getHeight() * scale));
		Bitmap thumb = Bitmap.createScaledBitmap(picture, width, height, true);
		try {
			if (!thumb.compress(format.format, 85, out))
				throw new DropboxException("could not encode thumbnail of " + dbPath);
			out.flush();
		} catch (IOException e) {
			throw new DropboxException(e.getMessage(), e);
		}
		// Progress is reported only once, as 1 of 1, after the whole thumbnail is written. The
		// real SDK reports byte counts as the download goes.
		if (listener != null)
			listener.onProgress(1, 1);
	}

	// Dropbox path <-> local file

	/** "/" or "/a/b"; empty and "." parts are dropped, ".." is refused. */
	private static String normalize(String path) throws DropboxException {
		StringBuilder result = new StringBuilder();
		for (String part : (path == null ? "" : path).split("/")) {
			if (part.isEmpty() || part.equals("."))
				continue;
			if (part.equals(".."))
				throw new DropboxException("invalid path: " + path);
			result.append('/').append(part);
		}
		return result.length() == 0 ? "/" : result.toString();
	}

	private static String child(String dbPath, String name) {
		return dbPath.equals("/") ? "/" + name : dbPath + "/" + name;
	}

	private static File toFile(String dbPath) throws DropboxException {
		String root = System.getenv("DROPBOX_ROOT");
		if (root == null || root.isEmpty())
			throw new DropboxException("DROPBOX_ROOT is not set");
		File rootDir = new File(root);
		if (!rootDir.isDirectory())
			throw new DropboxException("DROPBOX_ROOT is not a folder: " + root);
		return dbPath.equals("/") ? rootDir : new File(rootDir, dbPath.substring(1));
	}

	private static File existing(String dbPath) throws DropboxException {
		File file = toFile(dbPath);
		if (!file.exists())
			throw new DropboxException("not found: " + dbPath);
		return file;
	}

	/** The target of a move or copy: must not exist or lie inside the source. */
	private static File newTarget(String from, String to) throws DropboxException {
		if (from.equals("/") || to.equals(from) || to.startsWith(from + "/"))
			throw new DropboxException("cannot move or copy " + from + " to " + to);
		File target = toFile(to);
		if (target.exists())
			throw new DropboxException("already exists: " + to);
		makeParent(target);
		return target;
	}

	private static void makeParent(File file) throws DropboxException {
		File parent = file.getParentFile();
		if (!parent.isDirectory() && !parent.mkdirs())
			throw new DropboxException("could not create " + parent);
	}

	private static File[] children(File folder) {
		File[] files = folder.listFiles();
		if (files == null)
			return new File[0];
		Arrays.sort(files);
		return files;
	}

	private static void copyTree(File from, File to) throws IOException {
		if (from.isDirectory()) {
			if (!to.mkdir())
				throw new IOException("could not create " + to);
			for (File child : children(from))
				copyTree(child, new File(to, child.getName()));
		} else {
			Files.copy(from.toPath(), to.toPath());
		}
	}

	private static boolean deleteTree(File file) {
		if (file.isDirectory()) {
			for (File child : children(file))
				deleteTree(child);
		}
		return file.delete();
	}

	private static void searchTree(File folder, String dbPath, String query, int fileLimit,
			List<Entry> found) throws IOException {
		for (File child : children(folder)) {
			if (found.size() >= fileLimit)
				return;
			String childPath = child(dbPath, child.getName());
			if (child.getName().toLowerCase(Locale.ROOT).contains(query))
				found.add(new Entry(child, childPath));
			if (child.isDirectory())
				searchTree(child, childPath, query, fileLimit, found);
		}
	}

	private static String revOf(File file) throws IOException {
		CRC32 crc = new CRC32();
		byte[] buffer = new byte[8192];
		InputStream in = new FileInputStream(file);
		try {
			int read;
			while ((read = in.read(buffer)) > 0)
				crc.update(buffer, 0, read);
		} finally {
			in.close();
		}
		return String.format(Locale.US, "%x%08x", file.length(), crc.getValue());
	}

	private static String readableSize(long bytes) {
		if (bytes < 1024)
			return bytes + " bytes";
		String[] units = { "KB", "MB", "GB", "TB" };
		double value = bytes;
		int unit = -1;
		while (value >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		return String.format(Locale.US, "%.1f %s", value, units[unit]);
	}
}
