/*
 * Describes one file or folder: its name, parent path, lowercased extension, type, size, thumbnail
 * and owning FileManager, plus static helpers used by listing code. The constructors derive only
 * the name, path and extension, and the File constructor also sets the uri; callers fill in
 * fileType, sizes and thumbnails. getMimeType maps a name to a FileType through Android's
 * MimeTypeMap, and getResourceIdFromFileType picks the card icon. getEnumPrioValue gives the order
 * used by the type comparator. convertPathFromStringToList and convertPathToString split a path
 * into segments and join them back.
 */
package com.tallelia;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileItem {
	public enum FileType {
		FolderType, FileType, DocumentType, ExcelType, PowerpointType, EbookType, MusicType, MovieType, PdfType, PictureType, TxtType, ZipType
	}

	public String  fileName;
	public String  path;
	public String  extension;
	public long    lastModified = 0;
	public String  fileSize;
	/**
	 * Numeric size that FileItemSizeComparator sorts on.
	 */
	public long    fileSizeKb;
	public Bitmap  thumbnail;
	/**
	 * No constructor sets this, so it stays null until a caller assigns it.
	 */
	public FileType fileType;
	public Uri      uri;
	public FileItem thumbnailFileTemplate;
	public FileItem thumbnailFile;
	public FileItem cache;
	public String  hash;
	public String  relativePath;
	public FileManager fm;
	public static int defaultProgressSpeed = 50;
	
	
	/**
	 * Lower values sort earlier in FileItemTypeComparator. For example, documents (1) come before
	 * pictures (7), and folders (12) come last among differing types.
	 */
	public static int getEnumPrioValue(FileType f) {
		switch(f) {
			case DocumentType: return 1;
			case ExcelType: return 2;
			case EbookType: return 3;
			case MovieType: return 4;
			case MusicType: return 5;
			case PdfType: return 6;
			case PictureType: return 7;
			case PowerpointType: return 8;
			case TxtType: return 9;
			case ZipType: return 10;
			case FileType: return 11;
			case FolderType: return 12;
			default: return 100;
		}
	}

	FileItem (File file, FileManager nFm) {
		fileName = file.getName();
		// Cuts the name off the absolute path, so the parent keeps its trailing slash:
		// /sdcard/a.txt gives path /sdcard/.
		path = file.getAbsolutePath().substring(0, file.getAbsolutePath().length() - fileName.length());
		fm = nFm;
		extension = getExtensionFromFile(fileName);
		uri = Uri.fromFile(file);
	}

	FileItem (String totalPath) {
		// Splits at the last slash and drops it, so /sdcard/a.txt gives name a.txt and path
		// /sdcard. The input needs a slash; with none, substring(0, -1) throws.
		int index = totalPath.lastIndexOf("/");
		fileName = totalPath.substring(index + 1);
		path = totalPath.substring(0,index);
		extension = getExtensionFromFile(fileName);
	}

	/**
	 * uri stays null here, so getFileDescriptor builds its File from path and name.
	 */
	FileItem (String name, String nPath, FileManager nFm) {
		fileName = name;
		path = nPath;
		fm = nFm;
		extension = getExtensionFromFile(fileName);
	}
	
	/**
	 * Keeps the part of path after as many characters as startPath has. For example, path
	 * /sdcard/Music/ with start /sdcard gives /Music/. A null or longer start leaves relativePath
	 * unchanged.
	 */
	public void setTheRelativePath(String startPath) {
		if (startPath != null && startPath.length() <= path.length()) {
			relativePath = path.substring(startPath.length());
		}
	}
	
	public String getPathAndName() {
		// The root is special-cased so that / plus a.txt gives /a.txt rather than //a.txt.
		if (!path.equals("/")) {
			return path + "/" + fileName;
		} else {
			return path + fileName;
		}
	}

	public File getFileDescriptor() {
		// The uri, which only the File constructor sets, takes precedence over path and name.
		if (this.uri != null) {
			return new File(this.uri.getPath());
		} else {
			return new File(path + "/" + fileName);
		}
	}

	public String getFileNameWithoutExtension() {
		// For files with an extension, drops "." plus the extension, so "a.txt" gives "a" and
		// "README" stays.
		if (fileType == FileType.FolderType || extension.equals("")) {
			return fileName;
		} else {
			return fileName.substring(0, fileName.length() - extension.length() - 1);
		}
	}

	/**
	 * Removes this file through its file manager.
	 */
	public void removeFile() {
		// Items built from a single path string get no fm, so one must be assigned before this
		// call.
		fm.removeFile(this);
	}



	public boolean isTypeThatProducesThumbnails() {
		return (fileType == FileType.PictureType || fileType == FileType.MovieType); 
	}

	static public String getExtensionFromFile(String file) {
		String extension = "";
		int i = file.lastIndexOf('.');
		// Requiring i > 0 keeps a leading dot from counting, so .nomedia has no extension, while
		// archive.tar.GZ gives gz.
		if (i > 0) {
			extension = file.substring(i + 1);
		}
		return extension.toLowerCase();
	}

	static public String getAndroidMimeType(String url) {
		String type = null;
		MimeTypeMap mime = MimeTypeMap.getSingleton();
		// Returns null when MimeTypeMap knows no type for the extension.
		type = mime.getMimeTypeFromExtension(FileItem.getExtensionFromFile(url));
		return type;
	}

	static public FileType getMimeType(String url) {
		FileType mime = FileType.FileType;
		String type = getAndroidMimeType(url);
		// With no Android type, only ebook names are recognised, by a substring match anywhere in
		// the lowercased name.
		if (type == null) {
			String urlLower = url.toLowerCase();
			if (urlLower.toLowerCase().contains(".epub") || urlLower.toLowerCase().contains(".mobi") || urlLower.toLowerCase().contains(".azw") || 
					urlLower.toLowerCase().contains(".kf8") || urlLower.toLowerCase().contains(".prc")) {
				mime = FileType.EbookType;
			}
		} else {
			String tLow = type.toLowerCase();
			// Checks run in order and the first match wins, so a type containing both word and
			// spreadsheet counts as a document. pdf, zip and text/plain must match exactly, and a
			// known type that matches nothing can still fall back to the ebook name test.
			if (type.equals("application/pdf")) {
				mime = FileType.PdfType;
			} else if (type.equals("application/zip")) {
				mime = FileType.ZipType;
			} else if (tLow.contains("word")) {
				mime = FileType.DocumentType;
			} else if (tLow.contains("excel") || tLow.contains("spreadsheet")) {
				mime = FileType.ExcelType;
			} else if (tLow.contains("powerpoint") || tLow.contains("presentation")) {
				mime = FileType.PowerpointType;
			} else if (tLow.contains("audio")) {
				mime = FileType.MusicType;
			} else if (tLow.contains("video")) {
				mime = FileType.MovieType;
			} else if (type.equals("text/plain")) {
				mime = FileType.TxtType;
			} else if (tLow.contains("image")) {
				mime = FileType.PictureType;
			} else if (url.toLowerCase().contains(".epub") || url.toLowerCase().contains(".mobi") || url.toLowerCase().contains(".azw") || 
					url.toLowerCase().contains(".kf8") || url.toLowerCase().contains(".prc")) {
				mime = FileType.EbookType;
			}
		}
		return mime;
	}

	static public int getResourceIdFromFileType(FileType mimeType, boolean thumbnail) {
		// Null or unlisted types keep the generic file icon; the thumbnail flag changes the icon
		// only for movies and pictures.
		int id = R.drawable.ic_card_file;
		if (mimeType != null) {
			switch (mimeType) {
			case FolderType:
				id = R.drawable.ic_card_folder;
				break;
			case PdfType:
				id = R.drawable.ic_card_pdf;
				break;
			case DocumentType:
				id = R.drawable.ic_card_document1;
				break;
			case PowerpointType:
				id = R.drawable.ic_card_document3;
				break;
			case ExcelType:
				id = R.drawable.ic_card_document2;
				break;
			case EbookType:
				id = R.drawable.ic_card_ebook;
				break;
			case ZipType:
				id = R.drawable.ic_card_zip;
				break;
			case MusicType:
				id = R.drawable.ic_card_music;
				break;
			case MovieType:
				if (thumbnail) {
					id = R.drawable.ic_card_thumbnail_movie;
				} else {
					id = R.drawable.ic_card_movie;
				}
				break;
			case PictureType:
				if (thumbnail) {
					id = R.drawable.ic_card_thumbnail_picture;
				} else {
					id = R.drawable.ic_card_picture;
				}
				break;
			case TxtType:
				id = R.drawable.ic_card_txt;
				break;
			default:
				break;
			}
		}
		return id;
	}

	public static List<String> convertPathFromStringToList(String path, String basePath) {
		String pathWithoutBase = path;
		List<String> pathList = new ArrayList<String>();

		// The base is kept whole as the first segment only when path starts with it. For example,
		// /storage/emulated/0/Music/Rock with base /storage/emulated/0 leaves /Music/Rock and
		// gives [/storage/emulated/0, Music, Rock].
		if (path.length() >= basePath.length() && path.substring(0, basePath.length()).equals(basePath)) {
			pathWithoutBase = path.substring(basePath.length());
			pathList.add(basePath);
		}

		int prevIndex = -1;
		// Starts at 0 so the loop is entered for any remainder, even a single character.
		int index = 0;
		while (index < pathWithoutBase.length()) {
			// Each pass takes the text up to the next slash or the end, and skips empty parts from
			// leading or doubled slashes.
			index = pathWithoutBase.indexOf("/", prevIndex + 1);
			if (index < 0) {
				index = pathWithoutBase.length();
			}
			String part = pathWithoutBase.substring(prevIndex + 1, index);
			if (!(part.equals("") || part.equals("/"))) {
				pathList.add(part);
			}
			prevIndex = index;
		}
		return pathList;
	}

	public static String convertPathToString(List<String> path) {
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (String s : path) {
			// A slash goes between segments except right after a lone root /. For example, [/,
			// sdcard] gives /sdcard and [/storage/emulated/0, Music] gives
			// /storage/emulated/0/Music.
			if (!first && !(sb.toString().equals("/"))) {
				sb.append("/");
			}
			sb.append(s);
			first = false;
		}
		return sb.toString();
	}
}
